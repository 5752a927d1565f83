package javax.microedition.lcdui;

/** A display that counts its backlight flashes (MicroEmulator's own display shows nothing). */
public class CountingDisplay extends Display {

    public volatile int flashes;

    public boolean flashBacklight(int duration) {
        flashes++;
        return false;
    }
}
