/*
 * Checks that the marker form sends tags labelled by counting on from its content, once with Send
 * now and every interval while started. It also checks that the form stores its content and
 * interval.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarkerTest {

    static String lastLabel(GeoVTag app) {
        return ((Tag) app.tagManager.tags.lastElement()).label;
    }

    @Test
    public void markersCountOnFromTheContentAndContentAndIntervalAreStored() throws Exception {
        GeoVTag app = Phone.running();
        Phone.fix("10:20:30", "45.1885", "5.7245", null, null);
        Phone.menu(3);
        MarkerForm marker = Phone.shows(MarkerForm.class);
        marker.contentField.setString("Point-007");
        marker.intervalField.setString("1");
        Phone.command("Send now");
        // Send now raises the number before sending and keeps its zero padding, so "Point-007"
        // gives "Point-008".
        assertEquals("Point-008", lastLabel(app));
        assertEquals("Point-008", marker.contentField.getString());
        Phone.command("Start");
        assertEquals("Running", marker.stateItem.getText());
        Phone.await("two markers more", () -> app.tagManager.tagCount() >= 3);
        Phone.command("Stop");
        Phone.await("stopped", () -> "Stopped".equals(marker.stateItem.getText()));
        String last = lastLabel(app);
        // Every tag here came from the form, starting at 008, so the last label is 007 plus the
        // tag count; for example, 3 tags give "Point-010".
        assertEquals("Point-0" + (7 + app.tagManager.tagCount()), last);
        assertEquals(last, marker.contentField.getString());
        assertEquals(last, app.storage.getString("MarkerDisp.content"));
        assertEquals(1, app.storage.getInt("MarkerDisp.interval"));
        assertEquals("45.1885", ((Tag) app.tagManager.tags.lastElement()).latitude);
    }
}
