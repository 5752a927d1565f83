/*
 * STAND-IN for a Bluetooth GPS receiver (a device that cannot be had here), on BlueCove's emulated
 * Bluetooth stack (bluecove-emu). It offers the serial-port service (UUID 0x1101, named "GPS") and
 * writes to each client the lines of an NMEA file, CR LF ended, a fix (a $GPGGA line and what
 * follows it) a second, over and over.
 *
 * Alone it also hosts the Bluetooth emulator that the MIDlet's JVM (-Dbluecove.stack=emulator) joins:
 *   java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.deviceAddress=0B10000000AA
 *        -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties
 *        -cp <bluecove and bluecove-emu jars> stubs/GpsReceiver.java stubs/walk.nmea
 * Tests run it in their own JVM with EmulatorTestsHelper.runNewEmulatorStack(new GpsReceiver(file)).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class GpsReceiver implements Runnable {

    public static final String SERVICE_URL = "btspp://localhost:0000110100001000800000805F9B34FB;name=GPS";

    private final List<String> lines;

    public GpsReceiver(String nmeaFile) throws IOException {
        lines = Files.readAllLines(Paths.get(nmeaFile));
    }

    public void run() {
        try {
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(SERVICE_URL);
            while (true) {
                StreamConnection client = notifier.acceptAndOpen();
                new Thread(() -> send(client), "GPS client").start();
            }
        } catch (IOException e) {
            System.out.println("GPS stand-in: " + e);
        }
    }

    private void send(StreamConnection client) {
        try (OutputStream out = client.openOutputStream()) {
            for (int i = 0; ; i++) {
                String line = lines.get(i % lines.size());
                if (i > 0 && line.startsWith("$GPGGA")) {
                    Thread.sleep(1000);
                }
                out.write((line + "\r\n").getBytes("US-ASCII"));
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("GPS stand-in: client gone: " + e);
        } finally {
            try { client.close(); } catch (IOException e) { }
        }
    }

    public static void main(String[] args) throws IOException {
        new GpsReceiver(args[0]).run();
    }
}
