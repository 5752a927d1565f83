/*
 * Feeds sentences, without their leading dollar sign, straight to an NMEA parser thread and checks
 * the field array it fills. GGA gives the time as hh:mm:ss, signed decimal degrees, fix quality,
 * satellites and altitude. VTG gives heading and speed. Empty fields give null, and other sentence
 * types and cut lines are passed over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class NmeaParserTest {

    NmeaParser parser = new NmeaParser();

    @Before
    public void startParser() {
        parser.start();
    }

    /** Hands a sentence (as GpsReader cuts it) to the waiting parser thread, and waits until it is parsed. */
    void feed(String sentence) throws Exception {
        // Feeding only while the thread waits, then waiting for it to wait again, keeps one
        // sentence in flight at a time; the short sleeps cover the gap between the flag changing
        // and the thread actually waiting.
        Phone.await("the parser waiting", () -> parser.waiting);
        Thread.sleep(20);
        parser.feedSentence(sentence);
        Phone.await("the sentence parsed", () -> parser.waiting);
        Thread.sleep(20);
    }

    @Test
    public void ggaGivesTimeAndSignedDecimalDegreesAndVtgHeadingAndSpeed() throws Exception {
        // 4807.038,S is 48 degrees 7.038 minutes south: 48 + 7.038/60 = 48.1173, negated.
        // 01131.000,W gives -(11 + 31/60) = -11.516666667.
        feed("GPGGA,235959.00,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47");
        feed("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
        String[] f = parser.fields;
        assertEquals("23:59:59", f[NmeaParser.PRESENT_TIME]);
        assertEquals(-48.1173, Double.parseDouble(f[NmeaParser.PRESENT_LAT]), 1e-9);
        assertEquals(-11.516666667, Double.parseDouble(f[NmeaParser.PRESENT_LON]), 1e-9);
        assertEquals("1", f[NmeaParser.FIX_QUALITY]);
        assertEquals("08", f[NmeaParser.SATELLITES]);
        assertEquals("545.4", f[NmeaParser.MSL_ALTITUDE]);
        assertEquals("054.7", f[NmeaParser.TRACK_ANGLE_TN]);
        assertEquals("010.2", f[NmeaParser.SPEED_KMH]);
    }

    @Test
    public void aSentenceFedBeforeTheThreadWaitsIsStillParsed() throws Exception {
        NmeaParser early = new NmeaParser();
        synchronized (early) { // the thread has set waiting but cannot reach its wait yet
            early.start();
            Phone.await("the parser about to wait", () -> early.waiting);
            early.feedSentence("GPGGA,101010.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        }
        Phone.await("the sentence parsed", () -> "10:10:10".equals(early.fields[NmeaParser.PRESENT_TIME]));
    }

    @Test
    public void shortAndTruncatedLinesAreSkippedAndLaterOnesParsed() throws Exception {
        // Neither line reaches the fields the parser reads, and the GGA after them must still be
        // parsed, which shows the thread went on.
        feed("GPG");
        feed("GPVTG,054.7");
        feed("GPGGA,101010.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertEquals("10:10:10", parser.fields[NmeaParser.PRESENT_TIME]);
    }

    @Test
    public void emptyFieldsGiveNullAndOtherSentencesChangeNothing() throws Exception {
        feed("GPGGA,120000.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        // An empty time field keeps the last time, while empty position, altitude, heading and
        // speed fields become null.
        feed("GPGGA,,,,,,0,00,,,M,,M,,*66");
        feed("GPVTG,,T,,M,,N,,K*4E");
        String[] f = parser.fields;
        assertEquals("time kept", "12:00:00", f[NmeaParser.PRESENT_TIME]);
        assertNull(f[NmeaParser.PRESENT_LAT]);
        assertNull(f[NmeaParser.PRESENT_LON]);
        assertNull(f[NmeaParser.MSL_ALTITUDE]);
        assertNull(f[NmeaParser.TRACK_ANGLE_TN]);
        assertNull(f[NmeaParser.SPEED_KMH]);
        String[] before = f.clone();
        // RMC is neither GGA nor VTG, so the array must stay exactly as it was.
        feed("GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        assertArrayEquals(before, parser.fields);
    }
}
