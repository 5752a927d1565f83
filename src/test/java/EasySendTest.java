/*
 * Checks that number keys on the EasySend screen add tags, labelled "EasySend n" when no caption
 * is stored for the key. It also checks that a caption edited on the captions form is stored and
 * is read again by a new screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EasySendTest {

    @Test
    public void numberKeysSendTagsWithTheirStoredCaptions() throws Exception {
        GeoVTag app = Phone.running();
        Phone.fix("10:20:30", "45.1885", "5.7245", null, null);
        Phone.menu(5);
        GpsCanvas screen = Phone.shows(GpsCanvas.class);
        Phone.access().keyPressed(Canvas.KEY_NUM3);
        Phone.await("a tag", () -> app.tagManager.tagCount() == 1);
        assertEquals("EasySend 3", ((Tag) app.tagManager.tags.elementAt(0)).label);

        Phone.command("Captions");
        Phone.shows(javax.microedition.lcdui.Form.class);
        screen.captionFields[5].setString("Bench");
        Phone.command("Back");
        Phone.shows(GpsCanvas.class);
        // Leaving the captions form with Back stores field 5 under the key "EasySend5".
        assertEquals("Bench", app.storage.getString("EasySend5"));
        Phone.access().keyPressed(Canvas.KEY_NUM5);
        Phone.await("a second tag", () -> app.tagManager.tagCount() == 2);
        assertEquals("Bench", ((Tag) app.tagManager.tags.elementAt(1)).label);
        // Each sent tag adds a history line made of the fix time, two spaces and the caption.
        assertEquals("10:20:30  Bench", screen.history.lastElement());
        assertEquals(2, screen.history.size());

        Phone.command("Back");
        Phone.shows(MenuCanvas.class);
        Phone.menu(5);
        Phone.await("a new EasySend screen", () -> Phone.current() instanceof GpsCanvas && Phone.current() != screen);
        assertEquals("Bench", ((GpsCanvas) Phone.current()).captionFields[5].getString());
    }
}
