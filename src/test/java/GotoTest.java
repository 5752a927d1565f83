/*
 * Checks the Goto search. A pattern with no match and a radius holding no tag give different
 * alerts. A match ignores case and accents but not distance. Pattern and radius are stored, and a
 * chosen result is shown on the pointing screen with its details and heading parameter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class GotoTest {

    @Test
    public void searchesByPatternWithinTheRadiusAndPointsToTheChosenTag() throws Exception {
        GeoVTag app = Phone.running();
        // At the equator, 0.00045 degrees of latitude is about 50 m and 0.0009 degrees of
        // longitude about 100 m, while 0.045 degrees is about 5 km.
        app.tagManager.addTag("0.00045", "0", "Église Saint-Jean");
        app.tagManager.addTag("0", "0.0009", "Gare");
        app.tagManager.addTag("0.045", "0", "Eglise far away");
        Phone.fix("10:20:30", "0", "0", "90.0", null);
        Phone.menu(10);
        Phone.shows(Form.class);
        GotoScreen screen = (GotoScreen) Phone.listener();
        screen.patternField.setString("zzz");
        Phone.command("Search");
        assertEquals("No tag matches the pattern in this area", Phone.alert());
        // The pattern is still zzz, but a 10 m radius holds no tag at all, and that alert is given
        // instead of the pattern one.
        screen.radiusField.setString("10");
        Phone.command("Search");
        assertEquals("No tag found in this area", Phone.alert());

        screen.patternField.setString("eglisE");
        screen.radiusField.setString("200");
        Phone.command("Search");
        List found = Phone.shows(List.class);
        // "eglisE" matches both church labels, but the one about 5 km away lies outside 200 m,
        // which leaves one entry.
        assertEquals(1, found.size());
        assertEquals("eglisE", app.storage.getString("Goto.pattern"));
        assertEquals(200, app.storage.getInt("Goto.radius"));
        Phone.select("Église Saint-Jean");
        assertSame(screen, Phone.shows(GotoScreen.class));
        assertEquals("Église Saint-Jean", screen.selectedTag.label);
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        Phone.command("Details");
        assertTrue(screen.showingDetails);
        screen.paint(image.getGraphics());
        Phone.command("OK");
        Phone.command("Params");
        Phone.shows(Form.class);
        // Picking index 1 of the heading choice must be stored as Goto.topIsNorth 1.
        screen.headingChoice.setSelectedIndex(1, true);
        Phone.command("OK");
        Phone.shows(GotoScreen.class);
        assertEquals(1, app.storage.getInt("Goto.topIsNorth"));
        Phone.command("Close");
        Phone.shows(MenuCanvas.class);
    }
}
