/*
 * Shows a compass needle for the GPS track angle, smoothed over a user-chosen number of recent
 * readings. The constructor takes the shared field array from the GpsReader, restores the saved
 * sample count, starts a worker thread that ticks once a second, and shows the canvas. On each
 * tick the worker updates the stale flag, stores the newest heading in a ring buffer, computes the
 * rounded average and asks for a repaint, and paint draws from those values and the same fields.
 * The commands stop the worker and go back, or open a list whose choice replaces the sample count
 * and saves it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class CompassScreen extends Canvas
  implements Runnable, CommandListener
{  
  public GeoVTag app;
  public Displayable previous;
  
  public boolean stopped;
  public String[] gpsData;
  /**
   * Ring buffer of parsed headings. Only the first sampleCount slots are used, so its length must
   * cover the largest entry in averageSizes, which is 20.
   */
  public double[] history = new double[20];
  /**
   * Number of headings averaged; 1 means the newest reading is used alone.
   */
  public int sampleCount;
  public int historyIndex;
  /**
   * Set by run when the fix time has not changed for more than three ticks; paint then draws the
   * heading text in red.
   */
  public boolean stale;
  public int averagedHeading;
  
  public final String[] averageLabels = { 
    "No average", 
    "Every 2 values", 
    "Every 3 values", 
    "Every 5 values",
    "Every 7 values",
    "Every 10 values",
    "Every 15 values",
    "Every 20 values" 
  };
  /**
   * Index-aligned with averageLabels: the row chosen in the list picks the size at the same
   * position.
   */
  public final int[] averageSizes = { 1, 2, 3, 5, 7, 10, 15, 20 };
  public List averageList;
  public Command backCommand;
  public Command averageCommand;
  public Command averageBackCommand;  
  
  public CompassScreen(GeoVTag app, Displayable prev, GpsReader reader) {
    
    this.app = app;
    previous = prev;    
    gpsData = reader.getSentences();

    backCommand = new Command("Back",  Command.ITEM, 0);
    addCommand(backCommand);
    averageCommand = new Command("Average",  Command.ITEM, 0);
    addCommand(averageCommand);
    setCommandListener(this);
    
    sampleCount = app.storage.getInt("Compass.nbVal");
    // A value of Integer.MIN_VALUE is treated as no saved setting, which falls back to averaging 3
    // values.
    if (sampleCount == Integer.MIN_VALUE) sampleCount = 3;
    
    stopped = false;           
    (new Thread(this)).start();
    app.show(this); 
  }
  

  public final void run() {
    // Starting at 3 means that if the time seen at start is unchanged on the first tick, the count
    // reaches 4 and stale is set at once. After a new time the count goes 1, 2, 3, 4, so stale
    // turns on at the fourth tick without a change.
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
      
      // average the heading
      historyIndex = (historyIndex >= sampleCount-1) ? 0 : historyIndex + 1;
      // A null or unparsable angle makes parseDouble throw, so the slot stores 0.0.
      try { history[historyIndex] = Double.parseDouble(gpsData[NmeaParser.TRACK_ANGLE_TN]); }
      catch (Exception e) { history[historyIndex] = 0.0; }
      // headings are averaged as turns from the newest one (-180 to 180), so 359 and 1 give 0
      double sum = 0.0;
      // Example with newest 1 and another value of 359: (359-1+540)%360-180 = -2. The +540 keeps
      // the operand positive for differences as low as -360.
      for (int i=0; i<sampleCount; i++) { sum += (history[i]-history[historyIndex]+540)%360-180; }
      // Continuing the example with 2 values: (1 + (-2)/2 + 360)%360 = 0.
      double avg = (history[historyIndex]+sum/sampleCount+360)%360;
      averagedHeading = (int)avg;
      // Rounds half up, so 45.5 becomes 46.
      if (avg-Math.floor(avg) >= 0.5) averagedHeading++;
      
      // refresh display
      repaint();
      // sleep
      try { Thread.sleep(1000); } 
      catch (Exception e) { }
    }
    System.out.println("Compass.run: finished execution");
  }
  

  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd.equals(backCommand)) {
      // The worker loop ends after its current sleep.
      stopped = true;  
      app.show(previous);
    }
    
    if (cmd.equals(averageCommand)) {  
      // Rebuilt on each open. As an IMPLICIT list it sends List.SELECT_COMMAND to this listener
      // when a row is chosen.
      averageList = new List("Average", List.IMPLICIT, averageLabels, null);
      averageBackCommand = new Command("Back",  Command.ITEM, 0);
      averageList.addCommand(averageBackCommand);
      averageList.setCommandListener(this);      
      app.show(averageList);
    }
    
    if (cmd.equals(averageBackCommand)) {
      app.show(this);
    }
    
    // Only the averaging list sends this command here, so averageList has been set.
    if (cmd.equals(List.SELECT_COMMAND)) {
      sampleCount = averageSizes[averageList.getSelectedIndex()];
      app.storage.putInt("Compass.nbVal", sampleCount);
      app.show(this);
    }
  }
  
  
  public final void paint(Graphics g) {
    
    // fill background
    final int w = getWidth();
    final int h = getHeight();   
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, w, h);
        
    // check data 
    if (gpsData[NmeaParser.TRACK_ANGLE_TN] == null) {
      g.setColor(255, 0, 0);
      g.drawString("No data", 2, h, Graphics.LEFT|Graphics.BOTTOM);
      return;
    }
    
    // compass center and radius 
    final int centerX = w/2;
    // Keeps 30 pixels below the circle for the two text lines drawn at h-15 and h.
    final int centerY = (h-30)/2;
    final int circleRadius = Math.min(centerX, centerY)-10;
    
    // draw circle
    g.setColor(0, 0, 255);
    g.drawArc(centerX-circleRadius, centerY-circleRadius, 2*circleRadius, 2*circleRadius, 0, 360);
    g.drawLine(centerX, centerY-circleRadius, centerX, centerY+circleRadius);
    g.drawLine(centerX-circleRadius, centerY, centerX+circleRadius, centerY);
    
    // draw heading needle
    final int heading = 360-averagedHeading;
    final int headingX = GeoUtils.polarX(circleRadius, heading);
    final int headingY = GeoUtils.polarY(circleRadius, heading);
    g.setColor(255, 0, 0);
    g.drawLine(centerX, centerY, centerX+headingX, centerY-headingY);
    g.fillArc(centerX+headingX-4, centerY-headingY-4, 8, 8, 0, 360); 
    g.setColor(0, 180, 0);
    g.drawLine(centerX, centerY, centerX-headingX, centerY+headingY);
    g.fillArc(centerX-headingX-4, centerY+headingY-4, 8, 8, 0, 360);
   
    // draw current heading to bottom of screen
    if (stale) g.setColor(255, 0, 0);
    else g.setColor(0, 0, 255);
    g.drawString("Current heading: " + gpsData[NmeaParser.TRACK_ANGLE_TN] + "°", 2, h-15, Graphics.LEFT|Graphics.BOTTOM);
    
    // draw (average used) to bottom of screen    
    if (sampleCount == 1) g.drawString("No average", 2, h, Graphics.LEFT|Graphics.BOTTOM);
    else { g.drawString("Average: " + averagedHeading + "°   (" 
      + sampleCount + " values)", 2, h, Graphics.LEFT|Graphics.BOTTOM); }
  }
  
}

// end of class
