/*
 * Walks the tag screen through creating a tag from a fix, sending it, finding it again in the
 * local index and saving all tags to a file. It also checks the alerts given when there is no tag
 * file, no GPS connection or no fix, and the reading of coordinates typed in
 * degrees-minutes-seconds.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TagCreationTest {

    @Test
    public void sendAddsATagThatTheTagScreenFindsAndSaveTagsWritesTheFile() throws Exception {
        GeoVTag app = Phone.running();
        OptionsForm.posFormat = 0;
        Phone.menu(0);
        Phone.shows(TagDisplay.class);
        Phone.command("Save tags");
        // Saving before a tag file is chosen only raises this alert.
        assertEquals("No local tags file has been specified.", Phone.alert());

        app.gps.startReading("btspp://000000000000:1");
        Phone.fix("10:20:30", "45.1885", "5.7245", null, null);
        Phone.command("Edit");
        TagForm form = Phone.shows(TagForm.class);
        // The form takes the fix's latitude, shown in format 0 with six decimals.
        assertEquals("45.188500", form.latItem.getText());
        form.contentItem.setString("Fontaine é");
        Phone.command("Send");
        TagDisplay screen = Phone.shows(TagDisplay.class);
        // The search point is 0.0001 degrees of longitude east, about 8 m away at this latitude,
        // so a 20 m radius finds the sent tag, and its non-ASCII label is intact.
        assertEquals("Fontaine é", ((Tag) screen.tagIndex.findTags("45.1885", "5.7246", 20).elementAt(0)).label);

        OptionsForm.tagFile = "/c/saved.txt";
        app.tagManager.addTag("45.3", "5.9", "Far");
        Phone.command("Save tags");
        // Saving finishes later, so the test waits for the log line that counts 2 tags.
        Phone.await("the tags saved", () -> Phone.log().contains("Saved 2 tags in /c/saved.txt"));
        // The file holds one tab-separated line per tag, written in UTF-8 and with no newline at
        // the end.
        assertEquals("45.1885\t5.7245\tFontaine é\n45.3\t5.9\tFar",
                new String(Files.readAllBytes(new File(Phone.ROOT_C, "saved.txt").toPath()), "UTF-8"));
    }

    @Test
    public void creationNeedsAConnectedGpsAndAFixAndParsesTypedCoordinates() throws Exception {
        GeoVTag app = Phone.running();
        app.gps.stopReading();
        // With the reader stopped and no thread left, Edit reports that the GPS is not connected.
        app.gps.thread = null;
        Phone.menu(0);
        Phone.shows(TagDisplay.class);
        Phone.command("Edit");
        assertEquals("GPS not connected", Phone.alert());

        app.gps.startReading("btspp://000000000000:1");
        TagForm form = app.tagForm;
        // A null latitude counts as having no fix, so Send refuses.
        form.lat = null;
        Phone.command("Send");
        assertEquals("No fix", Phone.alert());

        OptionsForm.posFormat = 1;
        Phone.shows(TagForm.class);
        Phone.command("Select");
        form.latField.setString("45°11'18.60\" N");
        form.lonField.setString("5°43'28.20\" W");
        Phone.command("OK");
        Phone.shows(TagForm.class);
        // The typed text is kept as decimal strings, with W turned into a negative value, while
        // the item shows the formatted text.
        assertEquals(45.1885, Double.parseDouble(form.lat), 1e-9);
        assertEquals(-5.7245, Double.parseDouble(form.lon), 1e-9);
        assertEquals("5°43'28.20\" W", form.lonItem.getText());

        Phone.command("Select");
        form.latField.setString("45.1885");
        Phone.command("OK");
        // In format 1, a plain decimal entry is rejected.
        assertEquals("Format error", Phone.alert());
    }
}
