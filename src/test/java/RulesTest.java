/*
 * Checks the pure rules without driving any screen: parsing tag lines, the tag manager's radius
 * search, distances and bearings, the two position formats and the time-zone shift. The options
 * are static fields, so phone() resets them before each test and no test depends on another's
 * settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules that the screens rest on: tags, the local search, distances, bearings and formats. */
public class RulesTest {

    @Before
    public void phone() throws Exception {
        Phone.running();
        OptionsForm.posFormat = 0;
        OptionsForm.timeDiff = 0;
        OptionsForm.tagServer = 0;
    }

    @Test
    public void tagLinesKeepFurtherTabsInTheLabelAndMalformedLinesGetNoPosition() {
        // Only the first two tabs split the line, so "A\tB" stays whole as the label and toString
        // gives back the line unchanged.
        Tag tag = new Tag("45.1\t-5.7\tA\tB");
        assertEquals("-5.7", tag.longitude);
        assertEquals("A\tB", tag.label);
        assertEquals("45.1\t-5.7\tA\tB", tag.toString());
        // A line with no tab gets the text "-Infinity" as its latitude and no label, rather than
        // an exception.
        Tag bad = new Tag("45.1 only");
        assertEquals("-Infinity", bad.latitude);
        assertNull(bad.label);
    }

    @Test
    public void findTagsKeepsTagsStrictlyInsideTheRadiusAndNeedsAPosition() {
        TagManager manager = Phone.app.tagManager;
        manager.tags.removeAllElements();
        manager.addTag("0.0009", "0", "about 100 m north");
        manager.addTag("0.0001", "0", "about 11 m north");
        manager.addTag("north", "0", "dropped: no number");
        manager.tags.addElement(new Tag("malformed"));
        // The count is 3 because addTag dropped the non-numeric "north", while the malformed Tag
        // put straight into the vector still counts.
        assertEquals(3, manager.tagCount());
        // 0.0009 degrees is about 100 m. The radius (int) d100 is no more than d100, so the strict
        // bound leaves that tag out, and one metre more lets both tags in.
        double d100 = GeoUtils.distanceMeters("0", "0", "0.0009", "0");
        assertEquals(1, manager.findTags("0", "0", (int) d100).size());
        Vector both = manager.findTags("0", "0", (int) d100 + 1);
        assertEquals(2, both.size());
        assertNull(manager.findTags(null, "0", 100));
    }

    @Test
    public void distancesAndBearingsOnKnownPoints() {
        // One degree along a meridian is R·π/180 with R = 6 367 000 m, which is about 111 125 m.
        assertEquals(6.367E6 * Math.PI / 180, GeoUtils.distanceMeters("45", "5", "46", "5"), 1e-3);
        // The % 360 allows due north to come back as either 0 or 360.
        assertEquals(0, GeoUtils.bearingDegrees("45", "5", "46", "5") % 360, 1e-6);
        assertEquals(90, GeoUtils.bearingDegrees("45", "5", "45", "6"), 1e-6);
        assertEquals(180, GeoUtils.bearingDegrees("45", "5", "44", "5"), 1e-6);
        assertEquals(270, GeoUtils.bearingDegrees("45", "5", "45", "4"), 1e-6);
        // Near the equator, equal steps in latitude and longitude point north-east.
        assertEquals(45, GeoUtils.bearingDegrees("0", "0", "0.001", "0.001"), 0.01);
        assertEquals(Double.NEGATIVE_INFINITY, GeoUtils.distanceMeters("x", "5", "46", "5"), 0);
    }

    @Test
    public void positionsFormatAndParseInBothFormats() {
        // Format 0 gives decimal degrees with six decimals and does not read
        // degrees-minutes-seconds text.
        assertEquals("45.188500", GeoUtils.formatLatitude("45.1885"));
        assertEquals("-5.724500", GeoUtils.formatLongitude("-5.7245"));
        assertEquals(-5.7245, GeoUtils.parseCoordinate("-5.7245"), 0);
        assertEquals(Double.NEGATIVE_INFINITY, GeoUtils.parseCoordinate("5°43'28.20\" W"), 0);
        OptionsForm.posFormat = 1;
        // 0.1885 degrees is 11.31 minutes, and 0.31 × 60 gives 18.60 seconds.
        assertEquals("45°11'18.60\" N", GeoUtils.formatLatitude("45.1885"));
        String west = GeoUtils.formatLongitude("-5.7245");
        // 0.7245 degrees is 43.47 minutes, and 0.47 × 60 gives 28.20 seconds. W marks the negative
        // sign, and parsing restores it.
        assertEquals("5°43'28.20\" W", west);
        assertEquals(-5.7245, GeoUtils.parseCoordinate(west), 1e-9);
        assertEquals(Double.NEGATIVE_INFINITY, GeoUtils.parseCoordinate("5°43'28.20\" X"), 0);
    }

    @Test
    public void timeDifferenceWrapsAroundMidnight() {
        assertEquals("23:30:00", GeoUtils.applyTimeZone("23:30:00"));
        OptionsForm.timeDiff = 2;
        // 23:30 plus 2 hours is 25:30, which wraps to 01:30. In the other direction, 01:00 minus 3
        // hours wraps to 22:00.
        assertEquals("01:30:00", GeoUtils.applyTimeZone("23:30:00"));
        OptionsForm.timeDiff = -3;
        assertEquals("22:00:00", GeoUtils.applyTimeZone("01:00:00"));
        assertEquals("13:00:00", GeoUtils.applyTimeZone("16:00:00"));
    }
}
