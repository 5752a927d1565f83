/*
 * Drives the running app through the Phone helper. It checks that the menu grid moves with the
 * arrow keys and opens the options form on FIRE. It checks that Exit stops every job and closes
 * the settings, so a restart reads them back from the record store. It also checks that the log
 * screen shows a line written by a tag save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class AppTest {

    static String selected(MenuCanvas menu) {
        // Items are laid out row by row, so the selected one is at row times columns plus column;
        // with 4 columns, row 1 column 2 is item 6.
        return menu.items[menu.selectedRow * menu.columns + menu.selectedColumn];
    }

    @Test
    public void menuMovesWithTheKeysAndFireOpensOptions() throws Exception {
        GeoVTag app = Phone.running();
        assertSame(app.menu, Phone.current());
        assertEquals(12, app.menu.items.length);
        assertEquals("Options", selected(app.menu));
        Phone.key(Canvas.RIGHT);
        Phone.await("EasySend selected", () -> selected(app.menu).equals("EasySend"));
        Phone.key(Canvas.LEFT);
        Phone.await("Options selected", () -> selected(app.menu).equals("Options"));
        Phone.key(Canvas.FIRE);
        assertSame(app.opt, Phone.shows(OptionsForm.class));

        String wide = new String(new char[80]).replace('\0', 'W'); // wider than the screen
        MenuCanvas one = new MenuCanvas(new String[] {wide}, null, app);
        // With one item there is nowhere for RIGHT to move, so that item must stay selected.
        one.keyPressed(one.getKeyCode(Canvas.RIGHT));
        assertEquals(wide, selected(one));
    }

    @Test
    public void exitStopsEverythingAndSettingsSurviveARestart() throws Exception {
        GeoVTag app = Phone.running();
        app.storage.putString("note", "kept");
        app.storage.putInt("count", -3);
        app.storage.putString("gone", "x");
        // A null value deletes the key's record, so after the restart "gone" must read as null.
        app.storage.putString("gone", null);
        Phone.exit();
        assertTrue(app.tagScreen.stopped && app.gpsScreen.stopping && app.trackerScreen.stopRequested
                && app.markerScreen.stopped && app.radarScreen.stopping && app.light.stopped && app.gps.stopped);
        try {
            // Any call on a closed record store throws RecordStoreNotOpenException, which is what
            // proves that Exit closed the settings.
            app.storage.store.getNumRecords();
            fail("settings still open");
        } catch (RecordStoreNotOpenException expected) {
        }

        GeoVTag again = Phone.start();
        assertEquals("kept", again.storage.getString("note"));
        assertEquals(-3, again.storage.getInt("count"));
        assertNull(again.storage.getString("gone"));
        // "kept" does not parse as a number, so getInt falls back to Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, again.storage.getInt("note"));
    }

    @Test
    public void logScreenShowsTheLinesOfTheOtherJobs() throws Exception {
        GeoVTag app = Phone.running();
        OptionsForm.tagFile = "/c/log.txt";
        app.tagManager.saveTags();
        Phone.menu(6);
        LogForm log = Phone.shows(LogForm.class);
        Phone.await("the save logged", () -> log.logItem.getText().contains("- Saved 0 tags in /c/log.txt\n"));
        Phone.command("Back");
        Phone.shows(MenuCanvas.class);
    }
}
