import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Shows an actual GPS reading and allows to send tags
 */
public final class GpsCanvas extends Canvas implements Runnable, CommandListener {
	
	// current midlet and return screen
	public GeoVTag midlet;
	public TagManager sender;
	public Displayable returnScreen;
	public Vector history;
	public String[] fixData;
	
	// set when no new fix arrived for a while; shows the data in red
	public boolean flashing;
	public boolean stopped;
	
	// commands for regular mode
	public Command backCommand;
	public Command captionsCommand;
	
	// captions definition screen
	public Form captionsForm;
	public TextField[] captionFields;
	public Command captionsBackCommand;
	
	
	// constructor
	public GpsCanvas(GeoVTag midlet, Displayable returnScreen, GpsReader gpsReader) {
		
		// store midlet and return screen 
		this.midlet = midlet;
		this.returnScreen = returnScreen;
		
		fixData = gpsReader.getSentences();
		sender = midlet.tagManager;
		
		// create regular mode commands
		backCommand = new Command("Back", Command.ITEM, 0);
		addCommand(backCommand);
		captionsCommand = new Command("Captions", Command.ITEM, 0);
		addCommand(captionsCommand);
		
		setCommandListener(this);
		
		captionsForm = new Form("Captions");
		
		SettingsStore rs = midlet.storage;
		String captionKeyPrefix = "EasySend";
		
		captionFields = new TextField[10];
		for (int i = 0; i < captionFields.length; i++) {
			captionFields[i] = new TextField(
					i + ":", rs.getString(captionKeyPrefix + i), 30, TextField.ANY);
			captionsForm.append(captionFields[i]);
		}
		
		captionsBackCommand = new Command("Back", Command.ITEM, 0);
		captionsForm.addCommand(captionsBackCommand);
		captionsForm.setCommandListener(this);
		
		history = new Vector();
		
		// start a thread to make some screen elements blink
		stopped = false;
		new Thread(this).start();
		
		midlet.show(this);
	}
	
	/* Thread that makes some screen elements blink */
	public final void run() {
		
		String previousTime = fixData[NmeaParser.PRESENT_TIME];
		int iterationsNoFix = 3;
		
		while (!stopped) {
			String currentTime = fixData[NmeaParser.PRESENT_TIME];
			
			if (currentTime != null) {
				if (!currentTime.equals(previousTime)) {
					iterationsNoFix = 0;
				}
				previousTime = currentTime;
				iterationsNoFix++;
				flashing = (iterationsNoFix > 3);
			}
			
			repaint();
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
		}
		
		System.out.println("EasySend.run: finished execution");
	}
	
	/* User interface commands */
	public final void commandAction(Command command, Displayable displayable) {
		
		if (command.equals(backCommand)) {
			
			// finish updating screen
			stopped = true;
			
			midlet.show(returnScreen);
		}
		
		if (command.equals(captionsCommand)) {
			
			midlet.show(captionsForm);
		}
		
		if (command.equals(captionsBackCommand)) {
			
			// save captions
			SettingsStore rs = midlet.storage;
			for (int i = 0; i < captionFields.length; i++) {
				rs.putString("EasySend" + i, captionFields[i].getString());
			}
			
			midlet.show(this);
			return;
		}
	}
	
	// draws the current fix and the last sendings
	public final void paint(Graphics g) {
		
		// screen background
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// no GPS
		if (fixData[NmeaParser.PRESENT_TIME] == null) {
			g.setColor(255, 0, 0);
			g.drawString("No data", 2, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		// no fix (but some data is available)
		if (fixData[NmeaParser.PRESENT_LAT] == null || fixData[NmeaParser.PRESENT_LON] == null) {
			g.setColor(255, 0, 0);
			g.drawString("No fix", 2, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		
		if (flashing) {
			g.setColor(255, 0, 0);
		}
		else {
			g.setColor(0, 0, 255);
		}
		
		// draw GPS data
		g.drawString("Time: " + GeoUtils.applyTimeZone(fixData[NmeaParser.PRESENT_TIME]), 2, 5, 0);
		g.drawString("Lat: " + GeoUtils.formatLatitude(fixData[NmeaParser.PRESENT_LAT]), 2, 20, 0);
		g.drawString("Lon: " + GeoUtils.formatLongitude(fixData[NmeaParser.PRESENT_LON]), 2, 35, 0);
		
		// draw the last sendings
		g.setColor(0, 0, 255);
		g.setFont(GeoUtils.boldFont);
		g.drawString("Last sendings:", 2, 65, 0);
		g.setFont(GeoUtils.plainFont);
		for (int i = 0; i < history.size(); i++) {
			g.drawString((String)(history.elementAt(history.size() - 1 - i)), 2, 80 + i * 15, 0);
		}
	}

	// on a number key, sends a tag with that key's caption
	public final void keyPressed(int keyCode) {
		
		// is a number?
		if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
			return;
		}
		
		// a fix is needed
		if (fixData[NmeaParser.PRESENT_LAT] == null || fixData[NmeaParser.PRESENT_LON] == null) {
			return;
		}
		
		int fieldNumber = keyCode - Canvas.KEY_NUM0;
		
		String caption = captionFields[fieldNumber].getString();
		if (caption == null || caption.equals("")) {
			caption = "EasySend " + fieldNumber;
		}
		
		sender.addTag(fixData[NmeaParser.PRESENT_LAT], fixData[NmeaParser.PRESENT_LON], caption);
		
		// remember the sending
		history.addElement(GeoUtils.applyTimeZone(fixData[NmeaParser.PRESENT_TIME]) + "  " + caption);
		repaint();
	}
}
