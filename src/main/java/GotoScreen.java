/*
 * Guides the user toward a stored tag. A search form picks tags near the current position by
 * radius and label pattern, a result list chooses one, and the canvas draws a direction line and
 * the distance to it. The constructor restores the saved pattern, radius and orientation into its
 * two forms, starts a worker that marks stale fix times and repaints each second, and opens on the
 * search form. commandAction routes the commands from the canvas, both forms and the result list,
 * and saves each setting to app.storage when it is confirmed. paint reads the shared GPS fields
 * and draws either a details page or a circle with a line toward the tag, rotated by the track
 * angle unless north is up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class GotoScreen extends Canvas
  implements Runnable, CommandListener
{
  // navigation
  public GeoVTag app;
  public Displayable previous;

  // threading and data-reading
  public TagManager tagIndex;
  public String[] gpsData;
  public boolean stopped;
  /**
   * True once the fix time has stayed the same for more than three ticks; paint then draws the
   * distance in red.
   */
  public boolean flashing;

  // when valid tag has been selected
  public Tag selectedTag;
  public Command detailsCommand;
  public Command okCommand;
  /**
   * When true, paint shows the text details page and only the OK command is on the canvas.
   */
  public boolean showingDetails;
  public Command paramsCommand;
  public Command backCommand;
  public Command closeCommand;

  // tag search
  public Form searchForm;
  public Command searchCommand;
  public Command searchBackCommand;
  public TextField patternField;
  public TextField radiusField;
  public List resultList;
  public Command resultBackCommand;
  /**
   * Tags from the last search whose label contains the pattern. They are in the same order as the
   * rows of resultList, so a row index selects from this vector.
   */
  public Vector matchingTags;

  // parameters
  public Form paramsForm;
  public boolean topIsNorth;
  public ChoiceGroup headingChoice;
  public Command paramsOkCommand;


  public GotoScreen(GeoVTag app, Displayable prev, GpsReader reader) {

    this.app = app;
    previous = prev;

    gpsData = reader.getSentences();
    tagIndex = app.tagManager;

    detailsCommand = new Command("Details", Command.ITEM, 0);
    addCommand(detailsCommand);
    paramsCommand = new Command("Params",  Command.ITEM, 0);
    addCommand(paramsCommand);
    backCommand = new Command("Back",  Command.ITEM, 0);
    addCommand(backCommand);
    closeCommand = new Command("Close",  Command.ITEM, 0);
    addCommand(closeCommand);
    setCommandListener(this);

    // tag search form
    searchForm = new Form("Search");
    String compPattern = app.storage.getString("Goto.pattern");
    // With no saved pattern the pattern is empty, which matches every label found.
    if (compPattern == null) { compPattern = ""; }
    patternField = new TextField("Pattern: ", compPattern, 30, TextField.ANY);
    searchForm.append(patternField);
    int fetchRadius = app.storage.getInt("Goto.radius");
    // A value of Integer.MIN_VALUE is treated as no saved radius, giving 100.
    if (fetchRadius == Integer.MIN_VALUE) { fetchRadius = 100; }
    radiusField = new TextField("Radius [m]: ", fetchRadius+"", 8, TextField.NUMERIC);
    searchForm.append(radiusField);
    searchCommand = new Command("Search", Command.ITEM, 0);
    searchForm.addCommand(searchCommand);
    searchBackCommand = new Command("Back", Command.ITEM, 0);
    searchForm.addCommand(searchBackCommand);
    searchForm.setCommandListener(this);

    // parameters form
    paramsForm = new Form("Parameters");
    // top of screen is North
    topIsNorth = (app.storage.getInt("Goto.topIsNorth") == 1);
    headingChoice = new ChoiceGroup("Top of screen is:",
      ChoiceGroup.POPUP);
    headingChoice.append("current heading", null);
    headingChoice.append("the North Pole", null);
    // Row 1 is the north-up option. Only a stored 1 selects it; any other value, including a
    // missing key, starts in heading-up mode.
    headingChoice.setSelectedIndex(topIsNorth ? 1 : 0, true);
    paramsForm.append(headingChoice);
    // ok command
    paramsOkCommand = new Command("OK", Command.ITEM, 0);
    paramsForm.addCommand(paramsOkCommand);
    paramsForm.setCommandListener(this);

    // start thread and display search form
    stopped = false;
    (new Thread(this)).start();
    // The canvas appears only after a tag has been picked from the result list.
    app.show(searchForm);
  }


  public final void run() {
    // Uses the same freshness count as the compass screen. Starting at 3, flashing is set on the
    // first tick if the time is unchanged, and after each new time it is set again on the fourth
    // tick without a change.
    int timesUnchanged = 3;
    String prevTime = gpsData[NmeaParser.PRESENT_TIME];
    String currTime;
    while ( !stopped) {
      // check data freshness
      if ((currTime = gpsData[NmeaParser.PRESENT_TIME]) != null) {
        if ( !currTime.equals(prevTime)) { timesUnchanged = 0; }
        prevTime = currTime;
        timesUnchanged++;
        flashing = (timesUnchanged > 3);
      }
      // refresh display
      repaint();
      // sleep
      try { Thread.sleep(1000); }
      catch (Exception e) { }
    }
    System.out.println("Goto.run: finished execution");
  }


  public final void commandAction(Command cmd, Displayable disp) {

    if (cmd.equals(searchCommand)) {
      // retrieve search pattern
      final String compPattern = patternField.getString();
      // The raw pattern is saved; accents and case are removed only for comparing.
      app.storage.putString("Goto.pattern", compPattern);
      // For example 'café' becomes 'CAFE'. Labels are normalised the same way, so matching ignores
      // case and the mapped accents.
      final String compString = removeAccents(compPattern).toUpperCase();
      // retrieve radius
      int fetchRadius = 100;
      // A blank or non-numeric entry throws NumberFormatException, which resets both the value and
      // the field to 100.
      try { 
        fetchRadius = Integer.parseInt(radiusField.getString());
      }
      catch (NumberFormatException nfe) {
        fetchRadius = 100;
        radiusField.setString("100");
      }
      app.storage.putInt("Goto.radius", fetchRadius);

      // search tags in the specified area 
      Vector tagsFound = tagIndex.findTags(gpsData[NmeaParser.PRESENT_LAT], gpsData[NmeaParser.PRESENT_LON], fetchRadius);

      // Each failure message returns to the search form and leaves the previous list and selected
      // tag as they were.
      if ((tagsFound == null) || (tagsFound.size() == 0)) {
        app.showError("No tag found in this area", searchForm);
        return;
      }

      // restrict list to matching tags
      matchingTags = new Vector();
      for (int i=0; i<tagsFound.size(); i++) {
        Tag t = (Tag)tagsFound.elementAt(i);
        String tagLabel = removeAccents(t.label).toUpperCase();
        // indexOf finds the pattern anywhere in the label. An empty pattern is found at position
        // 0, so every tag matches.
        if (tagLabel.indexOf(compString) > -1) {
          matchingTags.addElement(t);
        }
      }

      if (matchingTags.size() == 0) {
        app.showError("No tag matches the pattern in this area", searchForm);
        return;
      }

      // fill the result list
      String[] matchStrings = new String[matchingTags.size()];
      for (int i=0; i<matchStrings.length; i++) {
        matchStrings[i] = ((Tag)matchingTags.elementAt(i)).label;
      }
      // Rebuilt on every search. As an IMPLICIT list it sends List.SELECT_COMMAND to this listener
      // when a row is chosen.
      resultList = new List("Tags", List.IMPLICIT, matchStrings, null);
      resultBackCommand = new Command("Back",  Command.ITEM, 0);
      resultList.addCommand(resultBackCommand);
      resultList.setCommandListener(this);

      app.show(resultList);
    }

    if (cmd.equals(searchBackCommand)) {
      // Leaving from the search form ends the worker, as Close does.
      stopped = true;
      app.show(previous);
    }

    // Only resultList sends this command here, so the selected row index is valid in matchingTags.
    if (cmd.equals(List.SELECT_COMMAND)) {
      selectedTag = (Tag)matchingTags.elementAt(resultList.getSelectedIndex());
      app.show(this);
    }

    if (cmd.equals(resultBackCommand)) {
      app.show(searchForm);
    }

    if (cmd.equals(detailsCommand)) {

      if (selectedTag == null) {
        app.showError("No tag", this);
        return;
      }
      // Details mode replaces all four canvas commands with a single OK, and the OK branch below
      // puts them back.
      showingDetails = true;
      removeCommand(detailsCommand);
      removeCommand(paramsCommand);
      removeCommand(backCommand);
      removeCommand(closeCommand);
      // Created once and reused. Before that okCommand is null, and the equals test against it
      // fails.
      if (okCommand == null) okCommand = new Command("OK", Command.ITEM, 0);
      addCommand(okCommand);
      repaint();
    }

    if (cmd.equals(paramsCommand)) {
      app.show(paramsForm);
    }

    if (cmd.equals(backCommand)) {
      // Returns to the last result list and keeps selectedTag.
      app.show(resultList);
    }

    if (cmd.equals(closeCommand)) {
      stopped = true;
      app.show(previous);
    }

    if (cmd.equals(okCommand)) {
      showingDetails = false;  
      removeCommand(okCommand);
      addCommand(detailsCommand);
      addCommand(paramsCommand);
      addCommand(backCommand);
      addCommand(closeCommand);
      repaint();
    }

    if (cmd.equals(paramsOkCommand)) {
      // Index 1 is the north option, which the constructor appends second.
      topIsNorth = headingChoice.isSelected(1);
      app.storage.putInt("Goto.topIsNorth", (topIsNorth ? 1 : 0));
      app.show(this);
    }
  }


  public final void paint(Graphics g) {

    // Without a chosen tag nothing is drawn, not even the background.
    if (selectedTag == null) return;

    // fill background
    final int w = getWidth();
    final int h = getHeight();
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, w, h);

    // check GPS fix
    if ((gpsData[NmeaParser.PRESENT_LAT] == null) || (gpsData[NmeaParser.PRESENT_LON] == null)) {
      g.setColor(255, 0, 0);
      g.drawString("No data", 2, h, Graphics.LEFT|Graphics.BOTTOM);
      return;
    }

    // check heading
    if (!topIsNorth && (gpsData[NmeaParser.TRACK_ANGLE_TN] == null)) {
      g.setColor(255, 0, 0);
      g.drawString("No heading", 2, h, Graphics.LEFT|Graphics.BOTTOM);
      return;
    }

    // distance and azimut
    final int distance = (int) GeoUtils.distanceMeters(gpsData[NmeaParser.PRESENT_LAT], gpsData[NmeaParser.PRESENT_LON], 
      selectedTag.latitude, selectedTag.longitude);
    final int azimut = (int) GeoUtils.bearingDegrees(gpsData[NmeaParser.PRESENT_LAT], gpsData[NmeaParser.PRESENT_LON], 
      selectedTag.latitude, selectedTag.longitude);
    // GeoUtils signals failure with negative infinity, which casts to Integer.MIN_VALUE. These
    // tests catch that case and leave the screen blank after the clear.
    if (distance == (int) Double.NEGATIVE_INFINITY) return;
    if (azimut == (int) Double.NEGATIVE_INFINITY) return;

    // details view
    if (showingDetails) {
      // tag name
      g.setColor(0, 0, 255);
      String tagLabel = selectedTag.label;
      int tagWidth = GeoUtils.boldFont.stringWidth(tagLabel);
      // The label is drawn in bold when it fits with a 2-pixel margin. Otherwise it is centred if
      // it fits at GeoUtils.plainFont width, and if not it is drawn from the top-left corner.
      if (tagWidth < w-2) {
        g.setFont(GeoUtils.boldFont);
        g.drawString(tagLabel, w/2, 5, Graphics.HCENTER|Graphics.TOP);
      }
      else if (GeoUtils.plainFont.stringWidth(tagLabel) < w-2) {
        g.drawString(tagLabel, w/2, 5, Graphics.HCENTER|Graphics.TOP);
      }
      else {
        g.drawString(tagLabel, 0, 0, Graphics.LEFT|Graphics.TOP);
      }
      g.setFont(GeoUtils.plainFont);
      // gps data
      g.drawString("Lat: " + GeoUtils.formatLatitude(selectedTag.latitude), 2, 35, Graphics.LEFT|Graphics.TOP);
      g.drawString("Lon: " + GeoUtils.formatLongitude(selectedTag.longitude), 2, 50, Graphics.LEFT|Graphics.TOP);
      // derived data
      g.drawString("Distance: " + distance + " m", 2, 80, Graphics.LEFT|Graphics.TOP);
      g.drawString("Direction: " + azimut + "°", 2, 95, Graphics.LEFT|Graphics.TOP);
      // explaination
      g.drawString("(N=0°, E=90°, S=180°, W=270°)", 2, 125, Graphics.LEFT|Graphics.TOP);
      return;
    }

    // offset the azimut for the display
    int offsetedAzimut = azimut;
    if ( !topIsNorth) {
      // Rotates the bearing by the track angle so the current heading is at the top. A bearing of
      // 30 with heading 350 gives (30-350+360)%360 = 40; a bearing of 350 with heading 10 gives
      // 700%360 = 340.
      offsetedAzimut = (int)(azimut-Double.parseDouble(gpsData[NmeaParser.TRACK_ANGLE_TN])+360)%360; 
    }

    // calculate center and radius 
    final int centerX = w/2;
    // Leaves 30 pixels under the circle for the two status lines.
    final int centerY = (h-30)/2;
    final int circleRadius = Math.min(centerX, centerY)-10;

    // draw circle
    g.setColor(0, 0, 255);
    g.drawArc(centerX-circleRadius, centerY-circleRadius, 
      2*circleRadius, 2*circleRadius, 0, 360);
    g.drawLine(centerX, centerY-circleRadius, centerX, centerY+circleRadius);
    g.drawLine(centerX-circleRadius, centerY, centerX+circleRadius, centerY);

    // draw line and target
    final int targetOffX = GeoUtils.polarX(circleRadius, offsetedAzimut);
    final int targetOffY = GeoUtils.polarY(circleRadius, offsetedAzimut);

    g.setColor(255, 0, 0);
    // The line runs across the full diameter, and the dot at the + end marks the target side.
    g.drawLine(centerX+targetOffX, centerY-targetOffY, 
      centerX-targetOffX, centerY+targetOffY);
    g.fillArc(centerX+targetOffX-4, centerY-targetOffY-4, 8, 8, 0, 360);

    // draw distance to target
    if (flashing) g.setColor(255, 0, 0);
    else g.setColor(0, 0, 255);
    g.drawString("Distance: " + distance + " m", 2, h-15, Graphics.LEFT|Graphics.BOTTOM);
    if (topIsNorth) { 
      g.drawString("Top is North", 2, h, Graphics.LEFT|Graphics.BOTTOM);
    }
    else {
      g.drawString("Top is current heading", 2, h, Graphics.LEFT|Graphics.BOTTOM);
    }
  }


  /**
   * Maps accented Latin letters to their base letter one character at a time, so the ligatures Æ,
   * æ, Œ and œ become only their first letter. Both the pattern and each label pass through this
   * before the contains test.
   */
  private static String removeAccents(String orig) {

    String ret = orig;
    ret = ret.replace('À', 'A');
    ret = ret.replace('Á', 'A');
    ret = ret.replace('Â', 'A');
    ret = ret.replace('Ã', 'A');
    ret = ret.replace('Ä', 'A');
    ret = ret.replace('Å', 'A');
    ret = ret.replace('Æ', 'A');
    ret = ret.replace('à', 'a');
    ret = ret.replace('á', 'a');
    ret = ret.replace('â', 'a');
    ret = ret.replace('ã', 'a');
    ret = ret.replace('ä', 'a');
    ret = ret.replace('å', 'a');
    ret = ret.replace('æ', 'a');

    ret = ret.replace('Ç', 'C');
    ret = ret.replace('ç', 'c');
    ret = ret.replace('Ð', 'D');
    ret = ret.replace('ð', 'd');

    ret = ret.replace('È', 'E');
    ret = ret.replace('É', 'E');
    ret = ret.replace('Ê', 'E');
    ret = ret.replace('Ë', 'E');
    ret = ret.replace('è', 'e');
    ret = ret.replace('é', 'e');
    ret = ret.replace('ê', 'e');
    ret = ret.replace('ë', 'e');

    ret = ret.replace('Ì', 'I');
    ret = ret.replace('Í', 'I');
    ret = ret.replace('Î', 'I');
    ret = ret.replace('Ï', 'I');
    ret = ret.replace('ì', 'i');
    ret = ret.replace('í', 'i');
    ret = ret.replace('î', 'i');
    ret = ret.replace('ï', 'i');

    ret = ret.replace('Ñ', 'N');
    ret = ret.replace('ñ', 'n');

    ret = ret.replace('Ò', 'O');
    ret = ret.replace('Ó', 'O');
    ret = ret.replace('Ô', 'O');
    ret = ret.replace('Õ', 'O');
    ret = ret.replace('Ö', 'O');
    ret = ret.replace('Ø', 'O');
    ret = ret.replace('Œ', 'O');
    ret = ret.replace('ò', 'o');
    ret = ret.replace('ó', 'o');
    ret = ret.replace('ô', 'o');
    ret = ret.replace('õ', 'o');
    ret = ret.replace('ö', 'o');
    ret = ret.replace('ø', 'o');
    ret = ret.replace('œ', 'o');

    ret = ret.replace('Š', 'S');
    ret = ret.replace('š', 's');
    // ß is not replaced

    ret = ret.replace('Ù', 'U');
    ret = ret.replace('Ú', 'U');
    ret = ret.replace('Û', 'U');
    ret = ret.replace('Ü', 'U');
    ret = ret.replace('ù', 'u');
    ret = ret.replace('ú', 'u');
    ret = ret.replace('û', 'u');
    ret = ret.replace('ü', 'u');

    ret = ret.replace('Ý', 'Y');
    ret = ret.replace('Ÿ', 'Y');
    ret = ret.replace('ý', 'y');
    ret = ret.replace('ÿ', 'y');

    ret = ret.replace('Ž', 'Z');
    ret = ret.replace('ž', 'z');
    // Þ, þ, Nordic symbols are not replaced
    return ret;
  }

}

// end of class
