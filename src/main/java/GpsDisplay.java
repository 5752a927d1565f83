/*
 * Shows the latest GPS readings as text lines on a canvas and lets the user pick a Bluetooth GPS
 * device to read from. The string array taken from the reader is kept and read by NmeaParser index
 * on every paint. A repaint thread redraws once a second and flags the data as stale when the time
 * field stops changing. The same run method also serves a separate connect thread, chosen by
 * thread name, which scans for devices and lists them. Picking one looks up its service URL on yet
 * another thread, starts the reader with it and stores it under the key "url".
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Displays the GPS data in text format:
 *  Time
 *  Lat
 *  Lon
 *  Alt
 *  Quality
 *  Num sat
 *  Heading
 *  Speed
 */
public final class GpsDisplay extends Canvas implements Runnable, CommandListener {

    public GeoVTag owner;

    public GpsReader source;

    /**
     * Indexed by NmeaParser constants; a null entry means that value is absent, and paint skips
     * its line.
     */
    public String[] data;

    public Thread thread;

    public Command connectCommand, menuCommand;

    /**
     * Checked once per loop pass by the repaint thread; volatile so that a set from the event
     * thread is seen there.
     */
    public volatile boolean stopping;
    /**
     * Set by the repaint loop and read by paint, which then draws the text in red instead of blue.
     */
    public boolean stale;
    
    /**
     * Built by the connect thread; the index the user selects is passed to discovery.getDevice, so
     * the list order must follow deviceNames.
     */
    public List deviceList;
    public BluetoothScanner discovery;
    public Command backCommand;

    // -------------------------------------------
    
    public GpsDisplay(GeoVTag owner, GpsReader source) {
        this.owner = owner;
        this.source = source;
        this.data = source.getSentences();
        // commands:
        this.connectCommand = new Command("Connect", "Connect GPS", Command.ITEM, 0);
        this.addCommand(connectCommand);
        this.menuCommand = new Command("Menu", "Main Menu", Command.ITEM, 0);
        this.addCommand(menuCommand);
        this.setCommandListener(this);
    }

    // stop and restart the display animation thread:
    public void restartThread() {
        // The join waits for the old loop to see the flag, which can take up to one second of
        // sleep, so the old loop has ended before the new one starts.
        this.stopping = true;
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
        }
        this.stopping = false;
        // The name "main" does not end in "connect", so run takes the repaint branch.
        this.thread = new Thread(this, "main");
        thread.start();
    }

    // signal that the display animation thread should stop:
    public void stopThread() {
        this.stopping = true;
    }

    // Process screen events:
    public void commandAction(Command c, Displayable s) {
        if (c.equals(connectCommand)) {
            // The thread name selects the device-search branch of run, keeping the Bluetooth scan
            // off the event thread.
            new Thread(this, "connect").start();
        }
        if (c.equals(menuCommand)) {
            // Ends the repaint loop before another screen is shown.
            stopThread();
            owner.navigate(0);
        }
        if (c.equals(backCommand)) {
            owner.show(this);
        }
        // Raised by the implicit device list built in run; the selected index is read here and
        // captured as final for the search thread.
        if (c.equals(List.SELECT_COMMAND)) {
            final int id = deviceList.getSelectedIndex();
            new Thread(new Runnable() { // the service search is not run on the event thread
                public void run() {
                    BluetoothServiceFinder finder = new BluetoothServiceFinder(discovery.getDevice(id));
                    finder.awaitSearch();
                    // Only the first service URL found is used, and it is logged, used to start
                    // reading and saved.
                    String url = finder.getServiceUrl(0);
                    LogForm.getInstance().log("Connection to GPS at URL: "+url);
                    source.startReading(url);
                    owner.storage.putString("url", url);
                    owner.show(GpsDisplay.this);
                }
            }).start();
        }
    }

    // A new thread either searches for GPS devices ("connect")
    // or repaints the screen once a second.
    public void run() {
        if (Thread.currentThread().getName().endsWith("connect")) { // MicroEmulator prefixes "MIDletThread-"
            owner.show(new Form("Searching..."));
            discovery = new BluetoothScanner();
            // Blocks until the scan ends, while the "Searching..." form is shown.
            discovery.waitForSearch();
            Vector v = discovery.deviceNames;
            // With no devices, an error is shown with this canvas passed along, and the thread
            // ends without building a list.
            if (v.size() == 0) {
                owner.showError("No devices found", this);
                return;
            }
            String[] values = new String[v.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = (String) v.elementAt(i);
            }
            // IMPLICIT makes a selection send List.SELECT_COMMAND to commandAction, which starts
            // the service search.
            deviceList = new List("Choose a GPS", List.IMPLICIT, values, null);
            backCommand = new Command("Back", Command.ITEM,0);
            deviceList.addCommand(backCommand);
            deviceList.setCommandListener(this);
            owner.show(deviceList);
            return;
        }
        
        // false until no data change for a while:
        // signal if data becomes stale:
        String lastTime = data[NmeaParser.PRESENT_TIME];
        String thisTime = lastTime;
        // Starting at 3 means the first pass whose non-null time equals the starting value already
        // counts 4 and is stale. After a change the count is 1, then unchanged passes give 2, 3
        // and 4, and 4 sets stale.
        int timesUnchanged = 3; // 3 times without change gives red text
        while (!stopping) {
            // While the time is null, stale keeps its previous value.
            if ((thisTime = data[NmeaParser.PRESENT_TIME]) != null) {
                if (thisTime.equals(lastTime)) {
                    // unchanged so keep timesUnchanged
                } else {
                    timesUnchanged = 0;
                }
                lastTime = thisTime;
                timesUnchanged++;
                stale = (timesUnchanged > 3);
            }
            repaint();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {}
        }
        System.out.println("GPSDisp.run: finished execution");
    }

    /**
     * Paint the display.
     */
    public void paint(Graphics g) {
        int lineHeight = 15;
        
        // clear area with white:
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // check if there is a fix; otherwise we'll put up a message:
        if (data[NmeaParser.PRESENT_TIME] == null) {
            g.setColor(255, 0, 0);
            // BOTTOM|LEFT anchored at y = getHeight() puts the message on the last line of the
            // screen.
            g.drawString("No data", 2, this.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
            return;
        }

        if (stale) { // writing is red
            g.setColor(255, 0, 0);
        } else {
            g.setColor(0, 0, 255);
        }

        int col1 = 2;

        // Rows sit 15 pixels apart: Time at y 5, Lat 20, Lon 35, Alt 50, Quality 65, Num sat 80,
        // Heading 95 and Speed 110. Each row variable is set so that adding its lineHeight
        // multiples below lands on these values.
        int row1 = 5;
        g.drawString("Time: "+GeoUtils.applyTimeZone(data[NmeaParser.PRESENT_TIME]), col1, row1, 0);

        int row2 = 35 - lineHeight;
        if (data[NmeaParser.PRESENT_LAT] != null) {
            g.drawString("Lat: "+GeoUtils.formatLatitude(data[NmeaParser.PRESENT_LAT]), col1, row1 + lineHeight, 0);
        }

        if (data[NmeaParser.PRESENT_LON] != null) {
            g.drawString("Lon: "+GeoUtils.formatLongitude(data[NmeaParser.PRESENT_LON]), col1, row2 + lineHeight, 0);
        }

        int row3 = 65 - lineHeight * 2;
        if (data[NmeaParser.MSL_ALTITUDE] != null) {
            g.drawString("Alt: "+data[NmeaParser.MSL_ALTITUDE], col1, row3 + lineHeight, 0);
        }

        if (data[NmeaParser.FIX_QUALITY] != null) {
            g.drawString("Quality: "+data[NmeaParser.FIX_QUALITY], col1, row3 + lineHeight*2, 0);
        }
        if (data[NmeaParser.SATELLITES] != null) {
            g.drawString("Num sat: " + data[NmeaParser.SATELLITES], col1, row3 + lineHeight * 3, 0);
        }

        int row4 = 95 - lineHeight * 4;
        if (data[NmeaParser.TRACK_ANGLE_TN] != null) {
            g.drawString("Heading: " + data[NmeaParser.TRACK_ANGLE_TN], col1, row4 + lineHeight * 4, 0);
        }
        if (data[NmeaParser.SPEED_KMH] != null) {
            g.drawString("Speed (km/h): " + data[NmeaParser.SPEED_KMH], col1, row4 + lineHeight * 5, 0);
        }
    }

}
