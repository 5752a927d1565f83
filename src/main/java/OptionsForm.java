/*
 * Presents and stores the application options, keeping the current values in static fields that
 * other classes read directly: TagManager reads tagServer and tagFile, and BacklightFlasher reads
 * flashDelay. The constructor loads the statics from the settings store, and show copies them into
 * the widgets. Only the OK command copies widget values back into the statics and the store.
 * Browsing for a tag file runs on its own thread and only changes the displayed file name until OK
 * is pressed.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Options form for GeoVTag.
 */
public final class OptionsForm extends Form implements Runnable, CommandListener, ItemCommandListener {
	
	/** Used to store and retrieve options. */
	public SettingsStore settings;
	
	/** The time difference between local time and displayed time. */
	public static int timeDiff;
	
	/** Position format displayed for latitude and longitude. */
	public static int posFormat;
	
	/** Determines whether to retrieve tags from remote server
	 * or from tag file. 0 = tags from file. 1 = tags from
	 * remote server. */
	public static int tagServer;
	
	/** Path of the local tag file. */
	public static String tagFile;
	
	/** Flash delay in seconds. */
	public static int flashDelay;
	
    /** The parent MIDlet. */
    public GeoVTag midlet;
    
	/** Screen to return to when form is closed. */
	public Displayable previous;
	
	/** Command from form to save and return. */
	public Command okCommand;
	
	/** Command from form to cancel any save and return. */
	public Command cancelCommand;	
		
	/** Command from form to set defaults. */
	public Command defaultCommand;
	
	/** Command from form to get tag file. */
	public Command browseCommand;
	
    /** TextField for storing the time difference between the local time and the displayed time. */
    public TextField timeDiffField;
	

	/** ChoiceGroup for storing the position format. */
	public ChoiceGroup posFormatChoice;
	
	/** ChoiceGroup for storing the tag server. */
	public ChoiceGroup tagServerChoice;
	
	/** Item for displaying tag file. */
	public StringItem tagFileItem;
	
	/** TextField for storing the flash delay. */
	public TextField flashDelayField;
	
	
	/**
	 * Creates the <i>Options</i> <code>Form</code> using provided parent.
	**/
	public OptionsForm(GeoVTag midlet) {
		super("Options");
		this.midlet = midlet;
		
		timeDiffField = new TextField("Time diff.: ", "", 5, TextField.NUMERIC);
		append(timeDiffField);
				
		posFormatChoice = new ChoiceGroup("Position format: ", ChoiceGroup.POPUP);
		// Index 0 is the default posFormat, and the selected index is stored directly as
		// posFormat.
		posFormatChoice.append("\u00b0", null);
		posFormatChoice.append("\u00b0 ' \"", null);		
		append(posFormatChoice);
		
		tagServerChoice = new ChoiceGroup("Tag server: ", ChoiceGroup.POPUP);
		// The order matters: index 0 is local and index 1 is remote, matching the tagServer values
		// read elsewhere.
		tagServerChoice.append("Local", null);
		tagServerChoice.append("Remote", null);		
		append(tagServerChoice);

		tagFileItem = new StringItem("Local tag file:", null);
		// Selecting the file item fires this command to the item listener, which opens the file
		// browser.
		browseCommand = new Command("Browse", Command.ITEM, 0);
		tagFileItem.setDefaultCommand(browseCommand);
		tagFileItem.setItemCommandListener(this);
		append(tagFileItem);
		// MicroEmulator never focuses a StringItem, so Browse is on the form too
		addCommand(browseCommand);
		
		flashDelayField = new TextField("Flash delay (sec): ", "", 5, TextField.NUMERIC);
		append(flashDelayField);
				
		okCommand = new Command("OK", Command.ITEM, 0);
		addCommand(okCommand);
		cancelCommand = new Command("Cancel", Command.ITEM, 0);
		addCommand(cancelCommand);
		defaultCommand = new Command("Default", "Default values", Command.ITEM, 0);
		addCommand(defaultCommand);
		setCommandListener(this);
						
		// Try to read the default options
		settings = midlet.storage;
		// Integer.MIN_VALUE from getInt, or null from getString, is taken as a missing value. If
		// any one of the five is missing, all five are reset to defaults, and nothing is written
		// back to the store until OK.
		timeDiff = settings.getInt("Options.timeDiff");
		posFormat = settings.getInt("Options.posFormat");
		tagServer = settings.getInt("Options.tagServer");
		tagFile = settings.getString("Options.tagFile");
		flashDelay = settings.getInt("Options.flashDelay");
		
		// If settings were not read, set them to defaults
		if (timeDiff == Integer.MIN_VALUE || tagServer == Integer.MIN_VALUE ||
				posFormat == Integer.MIN_VALUE || tagFile == null || flashDelay == Integer.MIN_VALUE)
			resetDefaults();	
	}
	
	
	/**
	 * Displays the form, and saves the current <code>Display</code>
	 * in order to return to upon command completion.
	 * @param prev The <code>Displayable</code> to return to upon completion.
	**/
	public final void show(Displayable prev) {
		previous = prev;

		// Initialize and display the form
		timeDiffField.setString("" + timeDiff);			
		// The stored values select popup entries directly by index, so posFormat and tagServer
		// must stay 0 or 1.
		posFormatChoice.setSelectedIndex(posFormat, true);	
		tagServerChoice.setSelectedIndex(tagServer, true);
		tagFileItem.setText(tagFile);
		flashDelayField.setString("" + flashDelay);
		
		midlet.show(this);
	}
	
	
	/**
	 * Called when an action (<i>command event</i>) should be handled.
	 * @param  c The command that provoked this event.
	 * @param  d The displayable on which the command was entered.
	**/
    public final void commandAction(Command c, Displayable d) {

    	// RETURN AND SET NEW OPTIONS: OK COMMAND
    	if (c.equals(okCommand)) {
			// Getting time difference
			try {
				// An empty or unparsable field keeps the previous value, which is still written to
				// the store.
				timeDiff = Integer.parseInt(timeDiffField.getString());
			} catch (NumberFormatException nfe) {}
			settings.putInt("Options.timeDiff", timeDiff);
			
			// Getting position format
			posFormat = posFormatChoice.getSelectedIndex();
			settings.putInt("Options.posFormat", posFormat);			
			
			// Getting tag server
			if (tagServer != tagServerChoice.getSelectedIndex() && tagServer == 0)
				midlet.tagManager.remote.start();			
			// This is assigned only after the comparison above, which needs the old value. A
			// switch away from local (0) is the only case that starts the remote handler, and
			// nothing here stops it when switching back.
			tagServer = tagServerChoice.getSelectedIndex();
			settings.putInt("Options.tagServer", tagServer);

			// If another tag file was selected, reload file
			if (tagFile != tagFileItem.getText()) {
				// tagFile is set before reload because reload reads OptionsForm.tagFile to pick
				// the file to load.
				tagFile = tagFileItem.getText();
				midlet.tagManager.reload();	
			}			
			
			settings.putString("Options.tagFile", tagFile);
			
			// Getting flash delay
			try {
				// As with the time difference, an unparsable value keeps the previous flash delay.
				flashDelay = Integer.parseInt(flashDelayField.getString());
			} catch (NumberFormatException nfe) {}
			settings.putInt("Options.flashDelay", flashDelay);	
				
			midlet.show(previous);
    	}
    	
    	if (c.equals(browseCommand))
    		commandAction(c, tagFileItem);

    	// RETURN: CANCEL COMMAND
    	if (c.equals(cancelCommand)) {
    		midlet.show(previous);
    	}

    	// SET DEFAULTS
    	if (c.equals(defaultCommand)) {
    		// Only the widgets change. The statics and the store keep their values until OK, and
    		// Cancel discards these defaults.
    		timeDiffField.setString("0");			
			posFormatChoice.setSelectedIndex(0, true);	
			tagServerChoice.setSelectedIndex(0, true);
			tagFileItem.setText("No tag file");
			flashDelayField.setString("0");
    	}
    }
    
	/**
	 * Called when an action <i>ItemCommandListener</i> should be handled.
	 * @param  c The command that provoked this event.
	 * @param  it The item on which the command was entered.
	**/
	public final void commandAction(Command c, Item it){
		// The browser runs on a separate thread so that this callback returns at once while run
		// waits in fb.waitForResult.
		if (c.equals(browseCommand)) {
			// Show file browser (in new thread)
			(new Thread(this)).start();
		}		
	}	
	
	/**
	 * Method invoked when FileBrowser must be displayed.
	**/
    public final void run() {
    	String initialPath = tagFileItem.getText();
    	String newPath = null;
    	FileBrowser fb;
    	
    	if (initialPath.equals("No tag file"))
    		fb = new FileBrowser(midlet.display, null);
    	else
    		fb = new FileBrowser(midlet.display, initialPath);
    	
    	fb.waitForResult();
    	
		// Result 1 sets the item to the "No tag file" marker and result 2 takes the chosen path.
		// Any other result leaves the item unchanged.
		if (fb.result == 1)
			tagFileItem.setText("No tag file");
		if (fb.result == 2)
			tagFileItem.setText(fb.path);
    	
    	// Show form, and make sure file name is visible
    	midlet.show(this);
    	midlet.postRunnable(new Runnable() {
	    	public final void run() {
	    		midlet.showItem(tagFileItem);
	    	}
    	});
    }
	
	/**
	 * Sets the option values to their defaults:
	 * <code>
	 * timeDiff == 0;<br>
	 * posFormat = 0; (= degrees)<br>
	 * tagServer = 0; (= local)<br>
	 * tagFile = "No tag file";<br>
	 * flashDelay = 0;<br>
	 * </code>
	**/
	private final static void resetDefaults() {
		// Only the statics change here; show refreshes the widgets and OK writes the store.
		timeDiff = 0;
		posFormat = 0;
		tagServer = 0;
		tagFile = "No tag file";
		flashDelay = 0;
	}
}
