/*
 * Exercises the tracker screen. It picks the output file through the file browser, records samples
 * by hand and saves them by appending to the file. It checks that a second save is refused while
 * one is still writing, that samples are recorded periodically, and that the file name and
 * interval are stored.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TrackerTest {

    @Test
    public void recordsSamplesAndSaveAppendsThemToTheFile() throws Exception {
        File track = new File(Phone.ROOT_C, "track.csv");
        track.getParentFile().mkdirs();
        // The existing line shows that saving appends rather than overwrites.
        Files.write(track.toPath(), "earlier\n".getBytes("UTF-8"));
        GeoVTag app = Phone.running();
        Phone.fix("10:20:30", "45.1885", "5.7245", "90.0", "4.5");
        Phone.menu(2);
        TrackerDisplay tracker = Phone.shows(TrackerDisplay.class);
        Phone.command("Browse");
        FileBrowserTest.listed("r c/");
        Phone.select("r c/");
        FileBrowserTest.listed("f track.csv");
        Phone.select("f track.csv");
        Phone.shows(TrackerDisplay.class);
        Phone.await("the chosen file", () -> "/c/track.csv".equals(tracker.fileName));
        Phone.command("Record now");
        Phone.command("Record now");
        assertEquals("2", tracker.sessionItem.getText());
        Phone.command("Save");
        assertEquals("Wrote successfully", Phone.alert());
        // Each sample has 13 comma-separated fields: the time, latitude and longitude, eight
        // fields the fix left null, then heading and speed.
        String sample = "10:20:30,45.1885,5.7245,null,null,null,null,null,null,null,null,90.0,4.5\n";
        assertEquals("earlier\n" + sample + sample, new String(Files.readAllBytes(track.toPath()), "UTF-8"));
        // A successful save empties the session count.
        assertEquals("0", tracker.sessionItem.getText());

        Phone.command("Record now");
        // Calling commandAction directly issues both saves back to back, without waiting for the
        // screen.
        tracker.commandAction(tracker.saveCommand, tracker);
        tracker.commandAction(tracker.saveCommand, tracker); // while the first still writes: refused
        Phone.await("saved", () -> "0".equals(tracker.sessionItem.getText()));
        // The pause gives any second write time to appear before the file is checked for exactly
        // one more sample.
        Thread.sleep(300);
        assertEquals("earlier\n" + sample + sample + sample, new String(Files.readAllBytes(track.toPath()), "UTF-8"));
        assertEquals("Wrote successfully", Phone.alert()); // over the refusal's alert
        Phone.shows(TrackerDisplay.class);

        tracker.intervalField.setString("1");
        Phone.command("Start");
        Phone.await("periodic samples", () -> tracker.sessionItem.getText().equals("2"));
        Phone.command("Stop");
        Phone.await("stopped", () -> tracker.stateItem.getText().equals("Stopped"));
        // The global count is 5: two samples saved earlier, one more saved, and two recorded
        // periodically.
        assertEquals("5", tracker.globalItem.getText());
        assertEquals("/c/track.csv", app.storage.getString("TrackerDisp.filename"));
        assertEquals(1, app.storage.getInt("TrackerDisp.interval"));
    }
}
