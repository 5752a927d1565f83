/*
 * Checks that OK on the options form applies its values, starts the remote tag handler and loads
 * the chosen tag file, and that these values survive a restart. It also checks that Default
 * refills the form while Cancel leaves the static values unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void okAppliesStoresAndLoadsTheTagFileAndAllSurviveARestart() throws Exception {
        File tags = new File(Phone.ROOT_C, "tags.txt");
        tags.getParentFile().mkdirs();
        // The file holds two tab-separated lines of latitude, longitude and label, then a blank
        // line; the log must count 2, so the blank line is not a tag.
        Files.write(tags.toPath(), "45.1\t5.7\tOne\n45.2\t5.8\tTwo\n\n".getBytes("UTF-8"));
        GeoVTag app = Phone.running();
        Phone.menu(4);
        OptionsForm opt = Phone.shows(OptionsForm.class);
        opt.timeDiffField.setString("2");
        opt.posFormatChoice.setSelectedIndex(1, true);
        opt.tagServerChoice.setSelectedIndex(1, true);
        opt.tagFileItem.setText("/c/tags.txt");
        opt.flashDelayField.setString("5");
        Phone.command("OK");
        Phone.shows(MenuCanvas.class);
        assertTrue("remote handler started", app.tagManager.remote.worker != null);
        Phone.await("the tag file loaded", () -> Phone.log().contains("Loaded 2 tags from /c/tags.txt"));
        assertEquals(2, app.tagManager.tagCount());

        Phone.exit();
        // The static options are cleared before the restart, so the asserted values can only come
        // from the record store.
        OptionsForm.timeDiff = OptionsForm.posFormat = OptionsForm.tagServer = OptionsForm.flashDelay = 0;
        OptionsForm.tagFile = null;
        GeoVTag again = Phone.start();
        assertEquals(2, OptionsForm.timeDiff);
        assertEquals(1, OptionsForm.posFormat);
        assertEquals(1, OptionsForm.tagServer);
        assertEquals("/c/tags.txt", OptionsForm.tagFile);
        assertEquals(5, OptionsForm.flashDelay);
        Phone.await("the tag file loaded at start", () -> again.tagManager.tagCount() == 2);
        assertEquals("Two", ((Tag) again.tagManager.tags.elementAt(1)).label);
    }

    @Test
    public void defaultFillsTheFormAndCancelKeepsTheValues() throws Exception {
        GeoVTag app = Phone.running();
        OptionsForm.timeDiff = -1;
        OptionsForm.tagFile = "/c/mine.txt";
        app.opt.show(app.menu);
        assertEquals("-1", app.opt.timeDiffField.getString());
        Phone.command("Default");
        assertEquals("0", app.opt.timeDiffField.getString());
        assertEquals("No tag file", app.opt.tagFileItem.getText());
        assertEquals(0, app.opt.tagServerChoice.getSelectedIndex());
        // Default changed only the form fields, so Cancel must leave -1 and /c/mine.txt in the
        // statics.
        Phone.command("Cancel");
        assertEquals(-1, OptionsForm.timeDiff);
        assertEquals("/c/mine.txt", OptionsForm.tagFile);
        Phone.shows(MenuCanvas.class);
    }
}
