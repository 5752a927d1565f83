/*
 * Main position screen: shows the time, latitude and longitude from the shared GPS fields, plus
 * the labels of tags within radius 20 of the current fix. A worker thread, started and restarted
 * through restart, marks the data stale when the fix time stops changing and repaints once a
 * second. Edit and Menu stop that worker before calling app.navigate, and Save asks the tag
 * manager to write its tags.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class TagDisplay extends Canvas
  implements Runnable, CommandListener
{
  public GeoVTag app;
  public TagManager tagIndex;

  public Thread refreshThread;
  public Command editCommand;
  public Command saveCommand;
  public Command menuCommand;
  public boolean stopped;
  public String[] gpsData;
  public boolean stale;


  public TagDisplay(GeoVTag app, GpsReader reader) {

    this.app = app;

    gpsData = reader.getSentences();
    tagIndex = app.tagManager;

    editCommand = new Command("Edit", "Tag edition", Command.ITEM, 0);
    addCommand(editCommand);
    saveCommand = new Command("Save tags", Command.ITEM, 0);
    addCommand(saveCommand);
    menuCommand = new Command("Menu", "Main Menu", Command.ITEM, 0);
    addCommand(menuCommand);
    setCommandListener(this);
  }

  public final void restart() {
    stopped = true;
    // Joins the previous worker so that only one refresh loop runs after a restart. The
    // constructor starts no thread, so the screen refreshes on its own only after restart is
    // called.
    try { if (refreshThread != null) refreshThread.join(); }
    catch (InterruptedException ie) { }
    stopped = false;
    refreshThread = new Thread(this);
    refreshThread.start();
  }


  public final void stop() {
    stopped = true;
  }


  public final void commandAction(Command cmd, Displayable disp) {

    if (cmd.equals(editCommand)) {
      stop();
      app.navigate(3);
    }

    if (cmd.equals(menuCommand)) {
      stop();
      app.navigate(0);
    }

    if (cmd.equals(saveCommand)) {
      tagIndex.saveTags();
    }
  }


  public final void run() {
    // Starting at 3 sets stale on the first tick if the time is unchanged. After a new time, stale
    // returns on the fourth tick without a change.
    int timesUnchanged = 3;
    String prevTime = gpsData[NmeaParser.PRESENT_TIME];
    String currTime;
    while ( !stopped) {
      // check data freshness
      if ((currTime = gpsData[NmeaParser.PRESENT_TIME]) != null) {
        if ( !currTime.equals(prevTime)) { timesUnchanged = 0; }
        prevTime = currTime;
        timesUnchanged++;
        stale = (timesUnchanged > 3);
      }
      // refresh display
      repaint();
      // sleep
      try { Thread.sleep(1000); }
      catch (Exception e) { }
    }
    System.out.println("TagDisp.run: finished execution");
  }


  public final void paint(Graphics g) {

   // clear
   g.setColor(255, 255, 255);
   g.fillRect(0, 0, getWidth(), getHeight());

   // check fix & data
   if (gpsData[NmeaParser.PRESENT_TIME] == null) {
      g.setColor(255, 0, 0);
      g.drawString("No data", 2, getHeight(), Graphics.LEFT|Graphics.BOTTOM);
      return;
    }
    if ((gpsData[NmeaParser.PRESENT_LAT] == null) || (gpsData[NmeaParser.PRESENT_LON] == null)) { 
      g.setColor(255, 0, 0);
      g.drawString("No fix", 2, getHeight(), Graphics.LEFT|Graphics.BOTTOM);
      return;
    }

    // print raw data
    if (stale) { g.setColor(255, 0, 0); }
    else { g.setColor(0, 0, 255); }
    g.drawString("Time: " + GeoUtils.applyTimeZone(gpsData[NmeaParser.PRESENT_TIME]), 2, 5, Graphics.LEFT|Graphics.TOP);
    g.drawString("Lat: " + GeoUtils.formatLatitude(gpsData[NmeaParser.PRESENT_LAT]), 2, 20, Graphics.LEFT|Graphics.TOP);
    g.drawString("Lon: " + GeoUtils.formatLongitude(gpsData[NmeaParser.PRESENT_LON]), 2, 35, Graphics.LEFT|Graphics.TOP);

    // header for available tags
    g.setColor(0, 0, 255);
    g.setFont(GeoUtils.boldFont);
    g.drawString("Available tags:", 2, 65, Graphics.LEFT|Graphics.TOP);
    g.setFont(GeoUtils.plainFont);

    // print tags
    Vector availableTags = tagIndex.findTags(gpsData[NmeaParser.PRESENT_LAT], gpsData[NmeaParser.PRESENT_LON], 20);
    if (availableTags == null) { return; }
    // The blue colour from the header stays unless the data is stale. Rows are drawn 15 pixels
    // apart from y=80, with no limit on how many are drawn.
    if (stale) { g.setColor(255, 0, 0); }
    for (int i=0; i<availableTags.size(); i++) {
      Tag tag = (Tag)availableTags.elementAt(i);
      g.drawString(tag.label, 2, 80+i*15, Graphics.LEFT|Graphics.TOP);
    }
  }

}

// end of class
