import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The tracker's GUI.
 */
public final class TrackerDisplay
    extends Form
    implements Runnable, CommandListener, ItemCommandListener, TagFileListener {
    public String[] fields;             // The values recorded for each sample
    public int state;                   // The GUI state
    public String fileName;             // The name of the file to log the data
    public int intervalSec;             // The interval, in seconds, to log the data at
    public int sessionCount;            // The number of times the data logged, in the current round
    public int globalCount;             // The number of times the data logged, in total
    public GeoVTag midlet;              // The MIDlet that uses this form
    public StringItem stateItem;        // An item to show the current state
    public StringItem sessionItem;      // An item to show the session counter
    public StringItem globalItem;       // An item to show the global counter
    public StringItem fileItem;         // An item to show and set the data file
    public TextField intervalField;     // Textfield to set the interval
    public StringItem runFileItem;      // An item to show the current file
    public StringItem intervalItem;     // The item to show the current interval
    public Command startCommand;        // The "Start" command
    public Command stopCommand;         // The "Stop" command
    public Command recordCommand;       // The "Record now" command
    public Command saveCommand;         // The "Save" command
    public Command browseCommand;       // The "Browse" command
    public Command menuCommand;         // The "Main Menu" command
    public Thread worker;               // The thread that browses or logs
    public boolean stopRequested;       // Whether we have to stop logging
    public FileIO writer;               // The object to perform I/O
    public StringBuffer data;           // The object to buffer the recorded data

    public final static int NOTHING = 0;
    public final static int BROWSE = 1;
    public final static int RUN = 2;
    

    /**
     * Creates the GUI.
     */
    public TrackerDisplay(GeoVTag m, GpsReader g) {
        super("Tracker");
        state = NOTHING;

        // Get the values to record
        midlet = m;
        fields = g.getSentences();

        // Create the counter items
        stateItem = new StringItem("State:", "Not started yet");
        append(stateItem);
        sessionItem = new StringItem("Session counter:", "0");
        append(sessionItem);
        globalItem = new StringItem("Global counter:", "0");
        append(globalItem);

        // Create the file item
        fileName = midlet.storage.getString("TrackerDisp.filename");
        if (fileName == null) {
            fileName = "No file";
        }
        fileItem = new StringItem("File:", fileName);
        browseCommand = new Command("Browse", Command.ITEM, 0);
        fileItem.setDefaultCommand (browseCommand);
        fileItem.setItemCommandListener (this);
        append(fileItem);
        addCommand(browseCommand); // MicroEmulator never focuses a StringItem
        runFileItem = new StringItem("File:", null);

        // Create the item to set the interval
        int storedInterval = midlet.storage.getInt("TrackerDisp.interval");
        intervalSec = storedInterval != Integer.MIN_VALUE ? storedInterval : 60;
        intervalField = new TextField("Interval (sec): ",
                                      Integer.toString(intervalSec),
                                      5, TextField.NUMERIC);
        append(intervalField);
        intervalItem = new StringItem("Interval (sec): ", null);

        // Create the tracking commands; "Stop" is shown only while running
        startCommand = new Command("Start", Command.ITEM, 0);
        addCommand(startCommand);
        stopCommand = new Command("Stop", Command.ITEM, 0);
        recordCommand = new Command("Record now", Command.ITEM, 1);
        addCommand(recordCommand);
        saveCommand = new Command("Save", Command.ITEM, 2);
        addCommand(saveCommand);

        // Create the menu command and set the listener
        menuCommand = new Command("Menu", "Main Menu", Command.ITEM, 3);
        addCommand(menuCommand);
        setCommandListener(this);

        // Create the file I/O object
        writer = new FileIO(this);
        data = new StringBuffer();
        sessionCount = globalCount = 0;
    }


    /**
     * Requests the stop of the tracking process.
     */
    public final void stopTracking() {
        stateItem.setText("Stopping...");
        midlet.storage.putString("TrackerDisp.filename", fileName);
        midlet.storage.putInt("TrackerDisp.interval", intervalSec);
        stopRequested = true;
    }


    /**
     * The command callback for this class.
     *
     * @param command the command to examine.
     * @param displayable the displayable that triggered the command.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Check for the "Start" command
        if (command.equals(startCommand)) {
            // Update the state
            state = RUN;
            stateItem.setText("Running");
            fileName = fileItem.getText();
            try {
                intervalSec = Integer.parseInt(intervalField.getString());
            } catch (NumberFormatException e) {
                intervalSec = 60;
            }
            runFileItem.setText(fileName);
            intervalItem.setText(intervalSec + "");

            set(3, runFileItem);
            set(4, intervalItem);
            removeCommand(startCommand);
            removeCommand(saveCommand);
            removeCommand(browseCommand);
            addCommand(stopCommand);

            // Start a worker thread that does the actual work
            stopRequested = false;
            worker = new Thread(this);
            worker.start();
        }

        // Check for the "Save" command
        if (command.equals(saveCommand)) {
            // Save the buffer's contents
            midlet.show(new Form("Saving..."));
            writer.startAppend(fileName, data.toString().getBytes());
        }

        // Check for the "Stop" command
        if (command.equals(stopCommand)) {
            stopTracking();
        }

        // Check for the "Record" command
        if (command.equals(recordCommand)) {
            recordSample();
        }

        if (command.equals(browseCommand)) {
            commandAction(command, fileItem);
        }

        // Check for the "Menu" command
        if (command.equals(menuCommand)) {
            midlet.navigate(0);
        }
    }


    /**
     * The item command callback for this class.
     *
     * @param command the command to examine.
     * @param item the item that triggered the command.
     */
    public void commandAction(Command command, Item item) {
        // Check for the "Browse" command
        if (command.equals(browseCommand)) {
            // Start a worker thread that does the actual work
            state = BROWSE;
            worker = new Thread(this);
            worker.start();
        }
    }


    /**
     * The worker thread that does the actual work of the form, according to
     * the current state.
     */
    public void run() {
        if (state == BROWSE) {
            // Display the file browser
            String suggFile = fileItem.getText();
            FileBrowser browser;
            if (suggFile.equals("No file")) {
                browser = new FileBrowser(midlet.display, null);
            } else {
                browser = new FileBrowser(midlet.display, suggFile);
            }
            browser.waitForResult();

            // Update the file item (1: cancelled, 2: selected)
            if (browser.result == 1) {
                fileItem.setText("No file");
            }
            if (browser.result == 2) {
                fileItem.setText(browser.path);
            }

            // Display the form again
            midlet.show(this);
            midlet.postRunnable(new Runnable() {
                public void run() {
                    midlet.showItem(fileItem);
                }
            });
            fileName = fileItem.getText();
            state = NOTHING;
        }

        if (state == RUN) {
            // Log a sample and wait until the next one.  The counter wraps
            // after intervalSec seconds; an interval of 0 records nothing
            int sampleWait = -1;
            while (!stopRequested) {
                sampleWait = (sampleWait >= intervalSec - 1 ?
                              0 : sampleWait + 1);
                if (sampleWait == 0 && intervalSec > 0) {
                    recordSample();
                }

                // Wait for one more second
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }

            // Restore the editable form
            state = NOTHING;
            fileItem.setText(fileName);
            intervalField.setString(intervalSec + "");
            set(3, fileItem);
            set(4, intervalField);
            removeCommand(stopCommand);
            addCommand(startCommand);
            addCommand(saveCommand);
            addCommand(browseCommand);
            stateItem.setText("Stopped");
        }

        System.out.println("TrackerDisp.run: finished execution");
    }


    /**
     * The callback that informs us that the current operation has finished.
     *
     * @param status 0 on success, anything else on failure.
     */
    public void onDone(int status) {
        if (status == 0) {
            // Update the screen
            data.delete(0, data.length());
            sessionCount = 0;
            sessionItem.setText("0");
            midlet.showAlert("Wrote successfully", this, AlertType.CONFIRMATION,
                             "OK");
        } else {
            midlet.showError("Could not write in the specified file", this);
        }
    }


    /**
     * The callback that informs us that the current read operation has finished.
     *
     * @param status the status code.
     * @param data the read data.
     */
    public void onRead(int status, byte []data) {
    }


    /**
     * The callback that informs us that the current write operation has finished.
     *
     * @param status the status code.
     */
    public void onWrite(int status) {
    }


    /**
     * Records the current sample.
     */
    private synchronized void recordSample() {
        // Place the data in the output string buffer
        int fieldCount = fields.length;
        for (int i = 1; i < fieldCount; i++) {
            data.append(fields[i]);
            if (i < fieldCount-1) {
                data.append(',');
            }
        }
        data.append('\n');

        // Update the counters
        sessionCount++;
        sessionItem.setText("" + sessionCount);
        globalCount++;
        globalItem.setText("" + globalCount);
    }
}
