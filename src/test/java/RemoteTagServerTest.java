/*
 * Runs a local tag server on the port taken from the app's url property, backed by a file of
 * stored tags. It checks that a tag sent from the tag screen is appended to that file, that a
 * search returns the nearby tags, and that the search returns none once the server is stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class RemoteTagServerTest {

    @Test
    public void tagsGoToTheServerAndComeBackByDistanceAndAnUnreachableServerGivesNone() throws Exception {
        File stored = File.createTempFile("server-tags", ".txt");
        Files.write(stored.toPath(), "45.1886\t5.7245\tNear\n46.0\t6.0\tFar\n".getBytes("UTF-8"));
        GeoVTag app = Phone.running();
        String url = app.getAppProperty("url");
        // The greedy pattern backtracks to the last colon followed by digits and a slash, and
        // keeps those digits as the port.
        TagServer server = new TagServer(Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1")), stored.getPath());
        server.start();
        try {
            Phone.menu(4);
            app.opt.tagServerChoice.setSelectedIndex(1, true);
            Phone.command("OK");
            app.gps.startReading("btspp://000000000000:1");
            Phone.fix("10:20:30", "45.1885", "5.7245", null, null);
            Phone.menu(0);
            Phone.shows(TagDisplay.class);
            Phone.command("Edit");
            Phone.shows(TagForm.class).contentItem.setString("Café près");
            Phone.command("Send");
            Phone.shows(TagDisplay.class);
            assertEquals("45.1886\t5.7245\tNear\n46.0\t6.0\tFar\n45.1885\t5.7245\tCafé près\n",
                    new String(Files.readAllBytes(stored.toPath()), "UTF-8"));

            // Within 20 m of the fix, "Near" is about 11 m north and the sent tag sits on the fix,
            // while "Far" lies about 100 km off.
            Vector near = app.tagScreen.tagIndex.findTags("45.1885", "5.7245", 20);
            assertEquals(2, near.size());
            assertEquals("Near", ((Tag) near.elementAt(0)).label);
            assertEquals("Café près", ((Tag) near.elementAt(1)).label);
        } finally {
            server.stop();
        }
        assertNull(app.tagManager.findTags("45.1885", "5.7245", 20));
    }
}
