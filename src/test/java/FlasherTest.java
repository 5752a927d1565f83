/*
 * Checks that a flash delay of 1 from the options form flashes the stub display's backlight, and
 * that a delay of 0 stops the flashing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.CountingDisplay;

import org.junit.Test;

public class FlasherTest {

    @Test
    public void flashesTheBacklightEveryFlashDelayFromOptions() throws Exception {
        GeoVTag app = Phone.running();
        CountingDisplay display = new CountingDisplay();
        app.light.display = display;
        Phone.menu(4);
        Phone.shows(OptionsForm.class).flashDelayField.setString("1");
        Phone.command("OK");
        Phone.await("two flashes", () -> display.flashes >= 2);
        OptionsForm.flashDelay = 0;
        // The first pause lets a flash already due pass before the count is taken.
        Thread.sleep(1500);
        int flashes = display.flashes;
        Thread.sleep(3500);
        assertEquals(flashes, display.flashes);
    }
}
