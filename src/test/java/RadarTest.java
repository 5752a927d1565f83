/*
 * Checks the radar with four tags at known distances. Tags in range are numbered by their place in
 * the tag list, listed in order, and ring the alarm. The set changes when the fix moves, and the
 * parameters form stores its choices.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class RadarTest {

    @Test
    public void tagsInRangeAreNumberedListedInOrderAndRingTheAlarm() throws Exception {
        GeoVTag app = Phone.running();
        // At about 111 km a degree, 0.00045 degrees of latitude is 50 m, so each label gives the
        // tag's distance and side from the first fix at 0,0.
        app.tagManager.addTag("0.00045", "0", "A 50 m north");
        app.tagManager.addTag("-0.00225", "0", "B 250 m south");
        app.tagManager.addTag("0.00135", "0", "C 150 m north");
        app.tagManager.addTag("0.0045", "0", "D 500 m north");
        Phone.menu(9);
        RadarDisplay radar = Phone.shows(RadarDisplay.class);
        Phone.command("Params");
        Phone.shows(javax.microedition.lcdui.Form.class);
        radar.topChoice.setSelectedIndex(1, true);
        radar.numbersChoice.setSelectedIndex(0, true);
        radar.audioChoice.setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.shows(RadarDisplay.class);
        assertEquals(1, app.storage.getInt("RadarDisp.topIsNorth"));
        assertEquals(1, app.storage.getInt("RadarDisp.alarmSound"));
        assertEquals(100, app.storage.getInt("RadarDisp.dist"));
        boolean[] played = new boolean[1];
        // The listener marks the alarm as played once the player reports the end of its media.
        radar.alarmPlayer.addPlayerListener((player, event, data) -> played[0] |= event.equals(PlayerListener.END_OF_MEDIA));

        Phone.fix("10:20:30", "0", "0", null, null);
        Phone.await("three tags in range", () -> radar.nearby.size() == 3);
        assertEquals("[1, 2, 3]", radar.labels.toString());
        Phone.await("the alarm played", () -> played[0]);

        // Moving 250 m north puts A 200 m, B 500 m, C 100 m and D 250 m away, so B drops out, D
        // comes in, and the numbers become 1, 3 and 4.
        Phone.fix("10:20:31", "0.00225", "0", null, null);
        Phone.await("B out, D in", () -> ((Tag) radar.nearby.lastElement()).label.startsWith("D"));
        assertEquals("[1, 3, 4]", radar.labels.toString());
        Phone.command("Details");
        PagedTextCanvas details = Phone.shows(PagedTextCanvas.class);
        assertArrayEquals(new String[] {"1: A 50 m north", "3: C 150 m north", "4: D 500 m north"}, details.lines);
        // Each line's colour is the entry of GeoUtils.COLORS at its tag's number.
        assertArrayEquals(new int[] {GeoUtils.COLORS[1], GeoUtils.COLORS[3], GeoUtils.COLORS[4]}, details.colors);
        Phone.command("OK");
        Phone.shows(RadarDisplay.class);
    }
}
