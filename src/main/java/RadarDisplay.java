/*
 * Draws nearby tags as coloured dots on a radar of three rings centred on the current position,
 * with either north or the current heading at the top. A once-a-second thread repaints and marks
 * the data stale when the GPS time stops changing. Each paint copies position and heading from the
 * reader's array unless frozen, asks the tag manager for tags within three ring spacings, and
 * updates two parallel vectors of shown tags and their display numbers, sounding or vibrating for
 * new ones. Commands open a sorted details list, a parameters form whose OK saves settings to
 * storage, freeze or unfreeze, and the main menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Screen displaying points near current location.
 */
public final class RadarDisplay extends Canvas implements Runnable,
        CommandListener {

    public GeoVTag owner;

    public String[] data;

    public TagManager tagManager;

    public Command detailsCommand, paramsCommand, freezeCommand,
            unfreezeCommand, menuCommand;

    public Thread thread;

    public Player alarmPlayer;

    /**
     * Checked once per loop pass; volatile so that a set from the event thread is seen by the
     * repaint thread.
     */
    public volatile boolean stopping;

    /**
     * Values paint works with; copied from data only while not frozen, so freezing keeps the radar
     * centred on the last copied position and heading.
     */
    public String latitude, longitude, heading;

    /**
     * Parallel vectors: labels holds, at the same index, the display number as a string for each
     * tag in nearby, and paint changes both together.
     */
    public Vector nearby, labels;

    /**
     * Set by the repaint loop; paint then draws the bottom text lines in red.
     */
    public boolean dataStale;

    /**
     * Metres between adjacent rings, so the outer ring is 3 * radius metres away; kept above zero
     * because paint divides by it.
     */
    public int radius;

    public boolean topIsNorth, showNumbers, audioAlarm, vibrateAlarm, frozen;

    // -------------------------------------------

    public RadarDisplay(GeoVTag owner, GpsReader reader) {
        this.owner = owner;
        this.data = reader.getSentences();
        this.tagManager = owner.tagManager;
        // commands:
        this.detailsCommand = new Command("Details", Command.ITEM, 0);
        this.addCommand(detailsCommand);
        this.paramsCommand = new Command("Params", Command.ITEM, 0);
        this.addCommand(paramsCommand);
        this.freezeCommand = new Command("Freeze", "Freeze GPS",
                Command.ITEM, 1);
        this.addCommand(freezeCommand);
        // Not added here; the freeze and unfreeze branches swap which of the two commands the
        // canvas shows.
        this.unfreezeCommand = new Command("Unfreeze", "Unfreeze GPS",
                Command.ITEM, 1);
        this.menuCommand = new Command("Menu", "Main Menu", Command.ITEM, 2);
        this.addCommand(menuCommand);
        this.setCommandListener(this);
        // get saved parameters:
        this.radius = owner.storage.getInt("RadarDisp.dist");
        // Integer.MIN_VALUE is treated as no stored distance. Each flag below is true only when
        // its stored value is 1.
        if (radius == Integer.MIN_VALUE) { // reasonable default
            this.radius = 100;
        }
        this.topIsNorth = (owner.storage.getInt("RadarDisp.topIsNorth") == 1);
        this.showNumbers = (owner.storage.getInt("RadarDisp.showNumber") == 1);
        this.audioAlarm = (owner.storage.getInt("RadarDisp.alarmSound") == 1);
        this.vibrateAlarm = (owner.storage.getInt("RadarDisp.alarmVibrate") == 1);
        this.nearby = new Vector();
        this.labels = new Vector();
        // prepare alarm sound:
        try {
            // If the sound cannot be loaded, alarmPlayer stays null and paint skips the audio
            // alarm.
            this.alarmPlayer = Manager.createPlayer(
                    this.getClass().getResourceAsStream("/siren1.wav"),
                    "audio/x-wav");
        } catch (Exception e) {
            System.out.println("RadarDisp.RadarDisp: " + e);
        }
    }

    // stop and restart the display animation thread:
    public void restartThread() {
        // The join waits for the old loop to see the flag, up to one second of sleep, so the old
        // loop has ended before the new one starts.
        this.stopping = true;
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
        }
        this.stopping = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    // signal that the display animation thread should stop:
    public void stopThread() {
        this.stopping = true;
    }

    // A new thread for the screen animation,
    // repainting the display once a second.
    public void run() {
        // signal if data becomes stale:
        String lastTime = data[NmeaParser.PRESENT_TIME];
        String thisTime = lastTime;
        // After a change the count is 1, and the third pass with the same time makes it 4 and sets
        // dataStale; a null time leaves dataStale as it was.
        int timesUnchanged = 3; // 3 times without change gives red text
        while (!stopping) {
            if ((thisTime = data[NmeaParser.PRESENT_TIME]) != null) {
                if (!thisTime.equals(lastTime)) {
                    timesUnchanged = 0;
                }
                lastTime = thisTime;
                timesUnchanged++;
                dataStale = (timesUnchanged > 3);
            }
            repaint();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        System.out.println("RadarDisp.run: finished execution");
    }

    // Process screen events:
    public void commandAction(Command c, Displayable s) {

        // Each entry reads "number: label" from the parallel vectors, is sorted by that number and
        // coloured by the same COLORS[number % length] rule as its dot, so the list matches the
        // radar.
        if (c.equals(detailsCommand)) {
            // make a list of all points:
            String[] valueStrings = new String[nearby.size()];
            for (int i = 0; i < nearby.size(); i++) {
                Tag entry = (Tag) nearby.elementAt(i);
                String label = (String) labels.elementAt(i);
                valueStrings[i] = label + ": " + entry.label;
            }
            sortByNumber(valueStrings);
            int[] colors = new int[valueStrings.length];
            for (int i = 0; i < valueStrings.length; i++) {
                int colonIndex = valueStrings[i].indexOf(":");
                int num = Integer.parseInt(valueStrings[i].substring(0, colonIndex));
                colors[i] = GeoUtils.COLORS[num % GeoUtils.COLORS.length];
            }
            new PagedTextCanvas(valueStrings, colors, owner.display, this);
        }

        // The controls are kept in fields so the OK branch can read them, and the form reuses this
        // object as its listener.
        if (c.equals(paramsCommand)) {
            Form parameterForm = new Form("Parameters");
            distanceField = new TextField("Distance between two circles [m]:",
                    "" + radius, 8, TextField.NUMERIC);
            parameterForm.append(distanceField);
            topChoice = new ChoiceGroup("Top of screen is:", Choice.POPUP);
            topChoice.append("current heading", null);
            topChoice.append("the North Pole", null);
            // Index 1 is the north choice, the same index the OK branch reads with isSelected(1).
            topChoice.setSelectedIndex(topIsNorth ? 1 : 0, true);
            parameterForm.append(topChoice);
            numbersChoice = new ChoiceGroup("", Choice.MULTIPLE);
            numbersChoice.append("Show numbers", null);
            numbersChoice.setSelectedIndex(0, showNumbers);
            parameterForm.append(numbersChoice);
            audioChoice = new ChoiceGroup("", Choice.MULTIPLE);
            audioChoice.append("Audio alarm", null);
            audioChoice.setSelectedIndex(0, audioAlarm);
            parameterForm.append(audioChoice);
            vibrateChoice = new ChoiceGroup("", Choice.MULTIPLE);
            vibrateChoice.append("Vibration alarm", null);
            vibrateChoice.setSelectedIndex(0, vibrateAlarm);
            parameterForm.append(vibrateChoice);
            okCommand = new Command("OK", Command.ITEM, 0);
            parameterForm.addCommand(okCommand);
            parameterForm.setCommandListener(this);
            owner.show(parameterForm);
        }

        if (c.equals(freezeCommand)) {
            this.frozen = true;
            // Only one of the two commands is on the canvas at a time.
            this.removeCommand(freezeCommand);
            this.addCommand(unfreezeCommand);
        }
        if (c.equals(unfreezeCommand)) {
            this.frozen = false;
            this.removeCommand(unfreezeCommand);
            this.addCommand(freezeCommand);
        }
        if (c.equals(menuCommand)) {
            stopThread();
            owner.navigate(0);
        }

        // Reached from the parameters form. A non-number, such as an empty field, or a value of
        // zero or less is replaced by 100 and written back to the field.
        if (c.equals(okCommand)) {
            try {
                radius = Integer.parseInt(distanceField.getString());
                if (radius <= 0) { // radius is used as a divisor when painting
                    radius = 100;
                    distanceField.setString("" + radius);
                }
            } catch (NumberFormatException e) {
                radius = 100;
                distanceField.setString("" + radius);
            }
            // Each setting is saved as an int, flags as 1 or 0, under the keys the constructor
            // reads back.
            owner.storage.putInt("RadarDisp.dist", radius);
            this.topIsNorth = topChoice.isSelected(1);
            owner.storage.putInt("RadarDisp.topIsNorth", (topIsNorth ? 1 : 0));
            this.showNumbers = numbersChoice.isSelected(0);
            owner.storage.putInt("RadarDisp.showNumber", (showNumbers ? 1 : 0));
            this.audioAlarm = audioChoice.isSelected(0);
            owner.storage.putInt("RadarDisp.alarmSound", (audioAlarm ? 1 : 0));
            this.vibrateAlarm = vibrateChoice.isSelected(0);
            owner.storage.putInt("RadarDisp.alarmVibrate",
                    (vibrateAlarm ? 1 : 0));
            owner.show(this);
        }
    }
    /**
     * Parameters form controls, created anew on each Params command and read by the OK branch.
     */
    public TextField distanceField;
    public ChoiceGroup topChoice, numbersChoice, audioChoice,
            vibrateChoice;
    public Command okCommand;

    /**
     * Paint the display.
     */
    public void paint(Graphics g) {
        // save values in case they are needed for computations.
        // Freez values before computations, since they are updated from another thread.
        if (!frozen) {
            this.latitude = data[NmeaParser.PRESENT_LAT];
            this.longitude = data[NmeaParser.PRESENT_LON];
            this.heading = data[NmeaParser.TRACK_ANGLE_TN];
        }

        int width = this.getWidth();
        int height = this.getHeight();

        // clear area with white:
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);

        // check if there is a GPS fix; otherwise we'll put up a message:
        if (latitude == null || longitude == null) {
            g.setColor(255, 0, 0);
            g.drawString("No data", 2, height, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        // In heading-up mode the bearing correction needs the heading, so nothing is drawn without
        // one.
        if (!topIsNorth && heading == null) {
            g.setColor(255, 0, 0);
            g.drawString("No heading", 2, height,
                    Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        // draw concentric circles:
        int x = width / 2;
        // 30 pixels stay free at the bottom for two 15-pixel text lines, and r1 stays 10 pixels
        // inside the smaller half-size. For example, width 240 and height 320 give x 120, y 145,
        // r1 110, r2 73 and r3 36.
        int y = (height-30) / 2; // write headings at bottom
        int HALFDOT = 4;
        int r1 = Math.min(x, y) - 10;
        int r2 = r1 * 2 / 3;
        int r3 = r1 / 3;
        g.setColor(0, 0, 255);
        g.drawArc(x - r1, y - r1, 2 * r1, 2 * r1, 0, 360);
        g.drawArc(x - r2, y - r2, 2 * r2, 2 * r2, 0, 360);
        g.drawArc(x - r3, y - r3, 2 * r3, 2 * r3, 0, 360);
        // Cross-hairs through the centre, which stands for the current position.
        g.drawLine(x, y - r1, x, y + r1);
        g.drawLine(x - r1, y, x + r1, y);
        if (dataStale) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(0, 0, 255);
        }
        g.drawString("Distance: " + radius + " m", 2, height - 15,
                Graphics.BOTTOM | Graphics.LEFT);

        if (topIsNorth) {
            g.drawString("Top is North", 2, height, Graphics.BOTTOM
                    | Graphics.LEFT);
        } else {
            g.drawString("Top is current heading", 2, height,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        // get all tags within radius:
        Vector newPoints = tagManager.findTags(latitude, longitude, 3 * radius);
        // The search distance 3 * radius equals the outer ring, so found tags fit inside it. On
        // null, nothing more is drawn this pass, and nearby and labels keep their contents.
        if (newPoints == null) {
            return;
        }

        // check for new points:
        for (int i = 0; i < newPoints.size(); i++) {
            Tag newTag = (Tag) newPoints.elementAt(i);
            // A tag new to the view gets the smallest positive number not in use, e.g. labels 1
            // and 3 give 2, so numbers freed by departed tags are reused. Each new tag also
            // triggers the enabled alarms.
            if (!containsPoint(nearby, newTag)) {
                // add point to vector with points:
                nearby.addElement(newTag);
                // find unique number to display:
                int number = 1;
                while (labels.contains("" + number)) {
                    number++;
                }
                // add number to vector:
                labels.addElement("" + number);
                // audio warning:
                if (audioAlarm && alarmPlayer != null) {
                    try {
                        alarmPlayer.start();
                    } catch (MediaException e) {
                        System.out.println("RadarDisp.paint: " + e);
                    }
                }
                if (vibrateAlarm) {
                    // Vibrates for 2000 ms for each new tag found in this pass.
                    owner.display.vibrate(2000);
                }
            }
        }

        // remove points no longer in newPoints:
        for (int i = 0; i < nearby.size(); i++) {
            Tag oldTag = (Tag) nearby.elementAt(i);
            if (!containsPoint(newPoints, oldTag)) {
                // Removing at the same index from both vectors keeps labels parallel to nearby.
                int oldIndex = nearby.indexOf(oldTag);
                nearby.removeElementAt(oldIndex);
                labels.removeElementAt(oldIndex);
                i--; // the next point has moved into this place
            }
        }

        // draw points in correct color:
        for (int i = 0; i < nearby.size(); i++) {
            Tag currentTag = (Tag) nearby.elementAt(i);
            String label = (String) labels.elementAt(i);
            int number = Integer.parseInt(label);
            int dist = (int) GeoUtils.distanceMeters(latitude, longitude,
                    currentTag.latitude, currentTag.longitude);
            int bearing = (int) GeoUtils.bearingDegrees(latitude, longitude,
                    currentTag.latitude, currentTag.longitude);
            // Casting Double.NEGATIVE_INFINITY to int gives Integer.MIN_VALUE in Java, so a tag is
            // skipped when either truncated result equals that value.
            if (dist != (int) Double.NEGATIVE_INFINITY
                    && bearing != (int) Double.NEGATIVE_INFINITY) {
                if (!topIsNorth) { // correct bearing with current orientation:
                    // Turns the bearing relative to the heading, e.g. bearing 10 with heading "20"
                    // gives (10 - 20 + 360) % 360 = 350, just left of the top.
                    bearing = (int) (bearing - Double.parseDouble(heading) + 360) % 360;
                }
                // Metres map to pixels at r1 / (3 * radius), so a tag 3 * radius away lands on the
                // outer ring. Multiplying before dividing keeps integer precision, e.g. dist 150,
                // r1 110 and radius 100 give 150 * 110 / 3 / 100 = 55 pixels.
                int pointX = GeoUtils.polarX(dist * r1 / 3 / radius, bearing);
                int pointY = GeoUtils.polarY(dist * r1 / 3 / radius, bearing);
                g.setColor(GeoUtils.COLORS[number % GeoUtils.COLORS.length]);
                // pointY is subtracted because screen y grows downward; HALFDOT centres an 8-pixel
                // dot on the point, and the number is drawn just to its right.
                g.fillArc(x + pointX - HALFDOT, y - pointY - HALFDOT, 2 * HALFDOT,
                        2 * HALFDOT, 0, 360);
                if (showNumbers) {
                    g.drawString("" + number, x + pointX + HALFDOT + 1, y
                            - pointY - HALFDOT + 1, 0);
                }
            }
        }

        // Drawn last, at the top left, so it stays visible over the dots.
        if (frozen) {
            g.setColor(255, 0, 0);
            g.drawString("GPS frozen", 2, 0, 0);
        }
    }

    // bubble sort vector by number at start of each string:
    private static void sortByNumber(String[] values) {
        // Passes over the array swapping neighbours whose leading number is larger, until a pass
        // makes no swap; an empty or single-element array finishes after one pass. Each string
        // must start with digits followed by a colon.
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < values.length - 1; i++) {
                int firstIndex = values[i].indexOf(":");
                int firstNum = Integer.parseInt(values[i].substring(0, firstIndex));
                int secondIndex = values[i + 1].indexOf(":");
                int secondNum = Integer.parseInt(values[i + 1].substring(0,
                        secondIndex));
                if (firstNum > secondNum) {
                    sorted = false;
                    String oldString = values[i];
                    values[i] = values[i + 1];
                    values[i + 1] = oldString;
                }
            }
        }
    }

    // Points are compared by their string form.
    private static boolean containsPoint(Vector v, Tag p) {
        // Two distinct Tag objects with equal toString output count as the same point, so a new
        // object for an already shown tag is still matched.
        boolean contained = false;
        for (int i = 0; i < v.size(); i++) {
            Tag cp = (Tag) v.elementAt(i);
            if (cp.toString().equals(p.toString())) {
                contained = true;
                break;
            }
        }
        return contained;
    }
}
