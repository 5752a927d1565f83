import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GeoVTag in headless MicroEmulator, as the program is started (JAD properties,
 * file record stores, FileConnection roots under a fresh home), and drives it as a user would.
 */
final class Phone {

    static final File HOME;
    static final File ROOT_C;
    static GeoVTag app;

    static {
        try {
            HOME = Files.createTempDirectory("geovtag-home").toFile();
            System.setProperty("user.home", HOME.getPath());
            ROOT_C = new File(HOME, ".microemulator/filesystem/c");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The running GeoVTag, started first if none runs. */
    static GeoVTag running() throws Exception {
        return MIDletBridge.getCurrentMIDlet() instanceof GeoVTag ? app : start();
    }

    /** Starts GeoVTag (again after an Exit: a restart on the same record store) and waits for its menu. */
    static GeoVTag start() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "--propertiesjad", "src/main/jad/GeoVTag.jad", "GeoVTag"});
        await("the menu", () -> MIDletBridge.getCurrentMIDlet() instanceof GeoVTag
                && ((GeoVTag) MIDletBridge.getCurrentMIDlet()).display.getCurrent() != null);
        app = (GeoVTag) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    /** Chooses Exit in the menu and waits until the MIDlet is destroyed. */
    static void exit() throws Exception {
        menu(11);
        await("the MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GeoVTag));
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable current() {
        return app.display.getCurrent();
    }

    /** Waits until the display shows a screen of that kind, and returns it. */
    static <T> T shows(Class<T> kind) throws Exception {
        await("a " + kind.getSimpleName(), () -> kind.isInstance(current()));
        return kind.cast(current());
    }

    /** The text of the alert now shown, which is then dismissed. */
    static String alert() throws Exception {
        Alert alert = shows(Alert.class);
        access().commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    static void key(int gameAction) {
        access().keyPressed(app.menu.getKeyCode(gameAction));
    }

    /** Opens the menu item of that index, as the menu's FIRE does. */
    static void menu(int item) {
        app.onMenuSelected(item);
    }

    /** The command listener of the current screen: the object behind a form or list. */
    static Object listener() throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return listener.invoke(current());
    }

    /** Gives the command of that label on the current screen, as a soft key does. */
    static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command[] found = new Command[1];
        Displayable[] screen = new Displayable[1];
        await("a command " + label, () -> {
            screen[0] = current();
            for (Object c : (Vector<?>) commands.invoke(screen[0])) {
                if (((Command) c).getLabel().equals(label)) {
                    found[0] = (Command) c;
                }
            }
            return found[0] != null;
        });
        access().commandAction(found[0], screen[0]);
    }

    /** Picks an entry of the current implicit list. */
    static void select(String entry) throws Exception {
        List list = shows(List.class);
        await("'" + entry + "' in " + list.getTitle(), () -> indexOf(list, entry) >= 0);
        list.setSelectedIndex(indexOf(list, entry), true);
        access().commandAction(List.SELECT_COMMAND, list);
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /** Fills the GPS fields, as the NMEA parser does. */
    static void fix(String time, String lat, String lon, String heading, String speed) {
        String[] fields = app.gps.getSentences();
        fields[1] = time;
        fields[2] = lat;
        fields[3] = lon;
        fields[12] = heading;
        fields[13] = speed;
    }

    static String log() {
        return LogForm.getInstance().logItem.getText();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
