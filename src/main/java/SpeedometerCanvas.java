/*
 * Shows the speed from the NMEA field array as large digit images, averaged over a user-chosen
 * number of one-second samples. The constructor loads the ten digit images and starts a worker.
 * Each second the worker puts the speed field into a ring buffer, rounds the average into speedKmh and
 * requests a repaint. paint draws speedKmh centred, with the raw speed as text. The Average
 * command opens a list whose choice sets and stores the window size, and Back stops the worker.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** 
 * Displays the current speed in large digits, optionally averaged.
**/
public final class SpeedometerCanvas extends Canvas implements Runnable, CommandListener {

    /** The parent MIDlet. */
    public GeoVTag midlet;

	/** NMEA sentence fields. */
	public String[] fields;	
	
	/** Command for returning to the previous screen. */
	public Command backCommand;	

	/** Command for showing the averaging list. */
	public Command averageCommand;	
	
	/** List for choosing the averaging length. */
	public List averageList;
	
	/** Labels of averaging lengths */
    public final String[] averageLabels = {
		"No average",
		"Every 2 values",
		"Every 3 values",
		"Every 5 values",
		"Every 7 values",
		"Every 10 values",
		"Every 15 values",
		"Every 20 values"
	};

	/** Values of averaging lengths */
	public final int[] averageSizes = {
		1, 2, 3, 5, 7, 10, 15, 20
	};
	
	/** Command for returning from the averaging list. */
	public Command listBackCommand;		

	/** Screen to return to when form is closed. */
	public Displayable previous;

	/** Determines whether worker threads is stopped */
	public boolean stopped;

	/** Array holding samples */
	public double[] samples = new double[20];
	
	/** The currently displayed speed value. */
	public int speedKmh;
	
	/** True when the GPS time has not changed for more than three samples. */
	public boolean stale;
	
	/** size of speed-averaging window */
	public int windowSize;
	
	/** Current sample index */
	public int sampleIndex;
	
	/** Images for displaying speed */
	public Image[] digits = new Image[10];
	
	/**
	 * Creates the SpeedometerCanvas and starts the speed calculation.
	 * @param midlet The parent MIDlet.
	 * @param prev The screen to return to.
	 * @param gpsReader The reader providing the current NMEA sentence fields.
	**/
	public SpeedometerCanvas(GeoVTag midlet, Displayable prev, GpsReader gpsReader) {
		super();
		this.midlet = midlet;
		this.previous = prev;
		fields = gpsReader.getSentences();
		backCommand = new Command("Back", Command.ITEM, 0);
    	addCommand(backCommand);	    
		averageCommand = new Command("Average", Command.ITEM, 0);
	    addCommand(averageCommand);
	    setCommandListener(this);
		
		// Get the number of values used for speed averaging
		windowSize = midlet.storage.getInt("Speedometer.nbVal");
		// A stored size is used as given. The list only offers sizes from averageSizes, all of
		// which fit the 20-entry samples array.
		if (windowSize == Integer.MIN_VALUE)
			windowSize = 3;		
		
		// Load images
		try {
			for (int i = 0; i < 10; i++)
				digits[i] = Image.createImage("/digit" +  i + ".png");
		} catch (IOException e) {
			System.out.println("Could not load the images: " + e);
			// If any image fails to load, the worker is not started and the canvas is not shown.
			return;
		}
	    
		// Start the runnable speed calculation job
		stopped = false;
		new Thread(this).start();
		
		midlet.show(this);
	}
	
  
	/** Thread which starts continuous execution of threads */
    public final void run() {	
		// These are used to determine whether GPS data is stale
		int timesUnchanged = 3;
    	String thisTime;
		// timesUnchanged starts at 3, so if the first poll sees the same time string, the count
		// reaches 4 and stale is set at once.
		String lastTime = fields[NmeaParser.PRESENT_TIME];
		// Execute all the methods periodically
		while (!stopped) {
			
			// Count how long the GPS time has stayed unchanged
			thisTime = fields[NmeaParser.PRESENT_TIME];
			if (thisTime != null) {
				// A changed time resets the count to 0, and the increment then makes it 1. After
				// three more unchanged polls it reaches 4 and stale becomes true. A null time
				// leaves stale as it was.
				if (!thisTime.equals(lastTime))
					timesUnchanged = 0;
				lastTime = thisTime;
				timesUnchanged++;
				stale = (timesUnchanged > 3);
			}
			
			// Generate speed data
			sampleIndex = (sampleIndex >= windowSize-1) ? 0 : sampleIndex + 1;
			// The index wraps to 0 after windowSize - 1. It starts at 0, so the first sample lands
			// in slot 1 when windowSize is over 1. A missing or unparsable speed is stored as 0
			// and counts in the average.
			try {
				samples[sampleIndex] = Double.parseDouble(fields[NmeaParser.SPEED_KMH]);
			} catch (Exception ex) {
				samples[sampleIndex] = 0;
			}
						
			// Calculate average speed
			double speedAvg = 0;
			for (int i = 0; i < windowSize; i++)
				 speedAvg += samples[i];
			speedAvg /= windowSize;
			speedKmh = (int)speedAvg;
			// Rounds half up. Samples 12, 13 and 13 average 12.667: the cast gives 12, and the
			// fraction 0.667 adds 1, so 13 is shown.
			if (speedAvg - Math.floor(speedAvg) >= 0.5)
				speedKmh++;
			
			// Update body of canvas
			repaint();
						
			// Wait a second before executing again
			try {Thread.sleep(1000);} catch (Exception ex) {}
		}
		System.out.println("Speedometer.run: finished execution");
    }

	
	
	/**
	 * Called when an action (<i>command event</i>) should be handled.
	 * @param  c The command that provoked this event.
	 * @param  d The displayable on which the command was entered.
	**/
    public final void commandAction(Command c, Displayable d) {

    	// RETURN TO PREVIOUS SCREEN
    	if (c.equals(backCommand)) {
    		// The worker sees the flag after its current one-second sleep and exits.
    		stopped = true;
    		midlet.show(previous);
    	}

    	// SHOW AVERAGE LIST
    	if (c.equals(averageCommand)) {
    		// A new list and back command are built each time, so listBackCommand always refers to
    		// the latest list's command.
    		averageList = new List("Average", List.IMPLICIT, averageLabels, null);
    		listBackCommand = new Command("Back", Command.ITEM, 0);
    		averageList.addCommand(listBackCommand);
    		averageList.setCommandListener(this);
    		midlet.show(averageList);
    	}    	

    	// RETURN FROM AVERAGE LIST
    	if (c.equals(listBackCommand))
    		midlet.show(this);
    	
    	// AVERAGE LENGTH SELECTED
    	if (c.equals(List.SELECT_COMMAND)) {   		
    		// SELECT_COMMAND comes only from the implicit list, so averageList is already set when
    		// this runs.
    		windowSize = averageSizes[averageList.getSelectedIndex()];
    	    
    		// Save averaging length
  	        midlet.storage.putInt("Speedometer.nbVal", windowSize); 
    		
    		midlet.show(this);   
    	}
    }
    
	/**
	 * Renders the speed digits and the current and averaged speed.
	 */
    public final void paint(Graphics g) {
    	int width = getWidth();
    	int height = getHeight();
    	
    	// Clear screen: white
    	g.setColor(255, 255, 255);
    	g.fillRect(0, 0, width, height);
		
    	// If speed values are null, display not fix info
    	if (fields[NmeaParser.SPEED_KMH] == null) {
        	// The check is on the raw field, not on speedKmh, which keeps its last value.
        	g.setColor(255, 0, 0);
        	g.drawString("No data", 2, height, Graphics.BOTTOM | Graphics.LEFT);
        	return;
    	}
    	
    	// Get a String representation of speedKmh
    	String s = String.valueOf(speedKmh);
    	int speedNbDigits = s.length();
    	
    	// Calculate centered position of digits
    	int baseX = (width - speedNbDigits * 32) / 2;
    	// The layout treats each digit image as 32 pixels wide and 47 high. For speed 57 on a 240
    	// by 320 screen, baseX is (240 - 64) / 2 = 88 and baseY is (320 - 47) / 2 = 136.
    	int baseY = (height - 47) / 2;
    	
    	// Draw the digit from left to right of the speedometer
    	for (int i = 0; i < speedNbDigits; i++) {
    		int digit = Integer.parseInt(s.substring(i, i+1));
    		// MIDP takes anchor 0 as top-left, so (baseX + i * 32, baseY) is each image's top-left
    		// corner.
    		g.drawImage(digits[digit], baseX + i * 32, baseY, 0);
    	}
    	
    	// Draw the km/h units
    	g.setColor(0, 0, 255);
    	g.drawString("km/h", baseX + speedNbDigits * 32 + 5, baseY + 35, 0);
    	
		// Draw current speed & averaged speed
		if (stale)
			g.setColor(255, 0, 0);
		else
			g.setColor(0, 0, 255);
		// The text is red while stale is true, that is, while the GPS time has stopped changing,
		// and blue otherwise.
		g.drawString("Current speed: " + fields[NmeaParser.SPEED_KMH], 2, height - 15, Graphics.BOTTOM | Graphics.LEFT);
    	if (windowSize == 1)
    		g.drawString("No average", 2, height, Graphics.BOTTOM | Graphics.LEFT);
    	else
    		g.drawString("Average: " + speedKmh + "   (" + windowSize + " values)", 2, height, Graphics.BOTTOM | Graphics.LEFT);

    }  
       
}
