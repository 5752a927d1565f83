/*
 * Checks the Bluetooth GPS path. Connect with no stack gives an alert. An emulated BlueCove stack
 * then serves a receiver that replays a one-fix NMEA file. Picking it fills the shared field array
 * and stores and logs its url. After a restart, reading resumes with no new Connect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class GpsTest {

    /**
     * 3351.0000,S is 33 degrees 51 minutes south, which is -33.85; 15112.6000,E is 151 plus
     * 12.6/60, which is 151.21.
     */
    static final String FIX = "$GPGGA,091530.00,3351.0000,S,15112.6000,E,1,07,1.1,25.0,M,20.0,M,,*49\n"
            + "$GPVTG,123.4,T,121.4,M,004.0,N,007.4,K*4B\n";

    @Test
    public void connectFindsTheReceiverReadsItsFixesAndReconnectsAfterARestart() throws Exception {
        GeoVTag app = Phone.running();
        Phone.menu(1);
        Phone.shows(GpsDisplay.class);
        Phone.command("Connect"); // no Bluetooth yet
        assertEquals("No devices found", Phone.alert());

        File track = File.createTempFile("fix", ".nmea");
        Files.write(track.toPath(), FIX.getBytes("US-ASCII"));
        // Starts an in-process emulated Bluetooth stack holding the receiver and makes this
        // thread's stack the default one.
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.runNewEmulatorStack(new GpsReceiver(track.getPath()));
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

        Phone.shows(GpsDisplay.class);
        Phone.command("Connect");
        List devices = Phone.shows(List.class);
        Phone.await("the receiver listed", () -> Phone.indexOf(devices, "EmuDevice0B1000000000") == 0);
        Thread pick = new Thread(() -> Phone.access().commandAction(List.SELECT_COMMAND, devices));
        // putString is synchronized on the store, so the url cannot be stored while this block
        // holds the monitor. The pick thread ending within five seconds therefore shows that the
        // select command returns without storing the url itself.
        synchronized (app.storage) { // the connection ends by storing the receiver's url
            pick.start();
            pick.join(5000);
            assertFalse("the pick waits for the service search", pick.isAlive());
        }
        Phone.shows(GpsDisplay.class);
        String[] fields = app.gps.getSentences();
        // Speed comes from the VTG line, which is the second line in the file, so its arrival
        // means both sentences were parsed.
        Phone.await("a fix", () -> fields[13] != null);
        assertEquals("09:15:30", fields[1]);
        assertEquals(-33.85, Double.parseDouble(fields[2]), 1e-9);
        assertEquals(151.21, Double.parseDouble(fields[3]), 1e-9);
        assertEquals("25.0", fields[7]);
        assertEquals("1", fields[4]);
        assertEquals("07", fields[5]);
        assertEquals("123.4", fields[12]);
        assertEquals("007.4", fields[13]);
        String url = app.storage.getString("url");
        assertTrue(url, url.startsWith("btspp://"));
        assertTrue(Phone.log().contains("Connection to GPS at URL: " + url));

        Phone.exit();
        GeoVTag again = Phone.start();
        assertTrue(again.gps.isRunning());
        Phone.await("a fix after the restart", () -> again.gps.getSentences()[1] != null);
    }
}
