/*
 * Adds tags at the current position through the MIDlet's TagManager, either periodically from a
 * worker thread or at once on command. Start reads the content and interval fields, swaps the
 * editable fields at form positions 1 and 2 for read-only items, and launches the worker. stop
 * only raises the stopped flag, and the worker restores the editable fields when its loop ends. A
 * content ending in a dash and a number is treated as a counter that each marker advances.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** 
 * Periodically marks the current position with a numbered label.
**/
public final class MarkerForm extends Form implements Runnable, CommandListener  {
	
    /** The parent MIDlet. */
    public GeoVTag midlet;
    
    /** Runnable thread that creates markers periodically. */
    public Thread worker;
    
    /** Determines whether worker thread is stopped */
    public boolean stopped = true;
    
    /** The latest NMEA sentence fields */
    public String[] fields;
    
	/** TagManager that holds tags and server connections. */
	public TagManager tagManager;
    
    /** StringItem for holding the state information. */
    public StringItem stateItem;
    
    /** StringItem for holding the marker content value. */
    public StringItem contentItem;
    
    /** StringItem for holding the marker interval value. */
    public StringItem intervalItem;
    
    /** Marker content, during entry and after saving. */
    public String content; 
    
    /** TextField for setting the marker content value. */
    public TextField contentField;
    
    /** TextField for setting the marker interval value. */
    public TextField intervalField;
    
    /** Marker interval, during entry and after saving. */
    public int interval;  

	/** Command from form to start executing methods. */
	public Command startCommand;	
	
	/** Command from form to stop executing methods. */
	public Command stopCommand;	
	
	/** Command from form to send a marker immediately. */
	public Command sendNowCommand;	
	
	/** Command for returning to menu. */
	public Command menuCommand;	
	
	/** Base name of marker */
	public String prefix;
	
	/** Digits of marker counter */
	public int digits;
	
	/** Count of markers */
	public int counter;
	
	/**
	 * Creates the marker form.
	 * @param midlet The parent MIDlet.
	 * @param gpsReader The reader providing the current NMEA sentence fields.
	**/
	public MarkerForm(GeoVTag midlet, GpsReader gpsReader){
		super("Marker");
		this.midlet = midlet;
		// The array reference is kept, and its entries 2 and 3 are passed as latitude and
		// longitude each time a marker is sent.
		fields = gpsReader.getSentences();
		tagManager = midlet.tagManager;
		
	    // States
	    stateItem = new StringItem("State:", "Not started yet");
	    append(stateItem);
		
		// Marker content
		content = midlet.storage.getString("MarkerDisp.content");
		if (content == null) content = "Not defined";
		contentField = new TextField("Content: ", content, 30, TextField.ANY);
		append(contentField);
		// Created but not appended. It replaces contentField at position 1 while the worker runs,
		// just as intervalItem replaces intervalField at position 2.
		contentItem = new StringItem("Content: ", null);		
		
		// Marker interval
		interval = midlet.storage.getInt("MarkerDisp.interval");
		if (interval == Integer.MIN_VALUE)
			interval = 60;
		intervalField = new TextField("Interval (sec): ", "" + interval, 5, TextField.NUMERIC);
		append(intervalField);
		intervalItem = new StringItem("Interval (sec): ", null);
				    
	    // Commands
	    startCommand = new Command("Start", Command.ITEM, 0);
	    addCommand(startCommand);	    
	    stopCommand = new Command("Stop", Command.ITEM, 0);
	    sendNowCommand = new Command("Send now", Command.ITEM, 1);
	    addCommand(sendNowCommand);
	    menuCommand = new Command("Menu", "Main Menu", Command.ITEM, 3);
	    addCommand(menuCommand);
	    setCommandListener(this);	
	}
	
   
	/** Thread which starts continuous execution of threads */
    public final void run() {
    	// ticks cycles through 0, 1, ..., interval, so with one-second sleeps a marker goes out
    	// every interval + 1 seconds. With interval 60, markers go out on iterations 0, 61 and
    	// 122. With interval 0 or less, ticks stays 0 but nothing is sent.
    	int ticks = -1;
		while (!stopped) {
			// Starting at -1 makes the first iteration send a marker
			ticks = (ticks >= interval) ? 0 : ticks + 1;
			
			// If tick is zero, mark current position
			if (ticks == 0 && interval > 0)
				sendMarker();
			
			// Execute again after a second
			try {Thread.sleep(1000);} catch (Exception ex) {}
		}
		// Revert screen to reflect stopped state
	    contentField.setString(content);
	    // These restores run on the worker thread after stop, within about a second of the flag
	    // being raised. The content field gets any counter advanced during the run, so the next
	    // Start continues from it.
	    intervalField.setString("" + interval);	    		
	    set(1, contentField);
	    set(2, intervalField);
	    removeCommand(stopCommand);
	    addCommand(startCommand);
	    stateItem.setText("Stopped");
		System.out.println("MarkerDisp.run: finished execution");
    }
	
	
    /** Stops the execution of threads, and saves back the properties. */
	public final void stop() {
		stateItem.setText("Stopping...");
		// Saves the values read at the last Start or Send now, not the current field text.
		midlet.storage.putString("MarkerDisp.content", content);
		midlet.storage.putInt("MarkerDisp.interval", interval);
		stopped = true;
	}
	
	/**
	 * Called when an action (<i>command event</i>) should be handled.
	 * @param  c The command that provoked this event.
	 * @param  d The displayable on which the command was entered.
	**/
    public final void commandAction(Command c, Displayable d) {
    	
    	// START SERVICE
    	if (c.equals(startCommand)) {
    		stateItem.setText("Running");
    		
    		// Read user data from fields
		    readInputs();
		    contentItem.setText(content);
		    intervalItem.setText("" + interval);	    		
    		set(1, contentItem);
		    set(2, intervalItem); 		    
		    removeCommand(startCommand);
		    addCommand(stopCommand);
		
		    // Start recording thread: execute every second
			stopped = false;            		
			worker = new Thread(this);
			worker.start();
    	}
    	
    	// STOP SERVICE
    	if (c.equals(stopCommand)) {
    		stop();
    	}

    	// MARK CURRENT POSITION NOW
    	if (c.equals(sendNowCommand)) {
    		// While stopped, the fields are read first so the marker uses what is on screen; while
    		// running, the values read at Start are used. Writing the content back afterwards
    		// carries the advanced counter into the editable field.
    		if (stopped)
    			readInputs();    			
			sendMarker();  
			contentField.setString(content);
        }
    	
    	// RETURN TO MENU
    	if (c.equals(menuCommand)) {
			midlet.navigate(0);
    	}
    }	

	
	private void readInputs() {
    	// Try extracting root name and number of digits
	    content = contentField.getString();
	    if (content.length() < 1) content = "Not defined";
	    
	    // Try to read the current marker counter
	   	try {
	   		// Example: "Point-007" gives prefix "Point", digits 3 and counter 7. If there is no
	   		// dash, or no number after the last one, an exception sets digits to 0 and the content
	   		// is sent unchanged every time.
	   		prefix = content.substring(0, content.lastIndexOf('-'));
	   		String number = content.substring(content.lastIndexOf('-') + 1);
	   		digits = number.length();
	   		counter = Integer.parseInt(number);
	   		if (counter < 0)
	   			throw new Exception();
	   	} catch (Exception ex) {
	   		digits = 0;
	   	}
	   	
	    // Try to read the interval value
	   	try {
	   		// An empty or unparsable interval falls back to 60 seconds.
	   		interval = Integer.parseInt(intervalField.getString());
	   	} catch (NumberFormatException nfe) {interval = 60;}		
	}

	
    /** Takes current fields and sends it as a marker */
    private synchronized void sendMarker() {		
    	// Make suffix same length as marker file suffix
    	if (digits > 0) {
    		// The method is synchronized because the worker and the Send now command can both call
    		// it, so the increments never interleave. Example: counter 7 with digits 3 gives
    		// "Point-008". Counter 99 with digits 2 becomes 100, and the number grows wider
    		// because the padding loop does not run.
    		counter++;   
    		// Construct new number with same number of digits
	    	String extra = "";
	    	for (int i = 0; i < digits - ("" + counter).length(); i++)
	    		extra += "0";
	    	content = prefix + '-' + extra + counter;
	    	contentItem.setText(content);
    	}
		
    	// Mark current position with text
        tagManager.addTag(fields[NmeaParser.PRESENT_LAT], fields[NmeaParser.PRESENT_LON], content);
    }
    
}
