/*
 * Drives the speedometer and compass screens through the menu with a fixed GPS fix. It checks that
 * each screen rounds its averaged value half up, and that choosing a window in the Average list
 * takes effect at once and is kept in storage. It also checks that the compass average crosses
 * north correctly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeedCompassTest {

    @Test
    public void speedometerRoundsTheAverageHalfUpAndStoresTheWindow() throws Exception {
        GeoVTag app = Phone.running();
        Phone.fix("10:20:30", "45.1885", "5.7245", "90.0", "12.5");
        Phone.menu(7);
        SpeedometerCanvas speed = Phone.shows(SpeedometerCanvas.class);
        // The window is 3 before any choice is made.
        assertEquals(3, speed.windowSize);
        Phone.command("Average");
        Phone.select("Every 2 values");
        Phone.shows(SpeedometerCanvas.class);
        assertEquals(2, speed.windowSize);
        assertEquals(2, app.storage.getInt("Speedometer.nbVal"));
        // A speed of 12.5 rounds half up to 13.
        Phone.await("13 km/h", () -> speed.speedKmh == 13);
        app.gps.getSentences()[13] = "12.4";
        // Whether the window holds 12.4 twice or 12.5 and 12.4 (mean 12.45), the result rounds to
        // 12.
        Phone.await("12 km/h", () -> speed.speedKmh == 12);
        Phone.command("Back");
        Phone.shows(MenuCanvas.class);
    }

    @Test
    public void compassRoundsTheAveragedHeadingAndStoresTheWindow() throws Exception {
        GeoVTag app = Phone.running();
        Phone.fix("10:20:30", "45.1885", "5.7245", "90.5", "12.5");
        Phone.menu(8);
        CompassScreen compass = Phone.shows(CompassScreen.class);
        Phone.command("Average");
        Phone.select("No average");
        Phone.shows(CompassScreen.class);
        assertEquals(1, app.storage.getInt("Compass.nbVal"));
        // With a window of 1, a heading of 90.5 rounds to 91.
        Phone.await("91 degrees", () -> compass.averagedHeading == 91);
        app.gps.getSentences()[12] = "90.4";
        Phone.await("90 degrees", () -> compass.averagedHeading == 90);

        Phone.command("Average");
        Phone.select("Every 2 values");
        app.gps.getSentences()[12] = "359.0";
        Phone.await("359 degrees", () -> compass.averagedHeading == 359);
        app.gps.getSentences()[12] = "1.0";
        // A plain mean of 359 and 1 would be 180. The screen must give north, 0 or 360, instead.
        Phone.await("north between 359 and 1", () -> compass.averagedHeading % 360 == 0);
        Phone.command("Back");
        Phone.shows(MenuCanvas.class);
    }
}
