/*
 * Builds a tag from the current GPS position or from typed coordinates, plus text the user enters.
 * fillFromGps copies the time and position from the sentence array into lat and lon and shows them
 * formatted. Select opens coordForm with the displayed text, and OK parses it back into
 * decimal-degree strings. Send hands lat, lon and the content to the tag manager. Both forms share
 * this listener, so one commandAction serves the commands of either.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 *
 * Midlet screen
 */



public final class TagForm extends Form implements CommandListener {



    public GeoVTag app;
    public GpsReader gps;
    public TagManager tagManager;
    public StringItem timeItem;
    public StringItem latItem;
    public StringItem lonItem;
    public TextField contentItem;

    /**
     * Fetched once from the GPS reader; each fill reads whatever the array holds at that moment,
     * indexed by NmeaParser constants.
     */
    public String coords[];

    /**
     * Decimal-degree strings for the tag; they are null until a fill or OK supplies them, and Send
     * refuses while either is null.
     */
    public String lat,lon;

    public Command sendCommand;
    public Command updateCommand;
    public Command selectCommand;
    public Command menuCommand;

    public TextField latField;
    public TextField lonField;


    public Form coordForm;
    public Command okCommand;
    public Command cancelCommand;

    public TagForm(GeoVTag app,GpsReader gps) {

	super("Tag creation");

        this.app=app;
	this.gps=gps;

	coords=gps.getSentences();

        tagManager=app.tagManager;

        timeItem=new StringItem("Time:","-");
        timeItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        this.append(timeItem);

	latItem=new StringItem("Lat:","-");
        latItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
	this.append(latItem);

	lonItem=new StringItem("Lon:","-");
        lonItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
	this.append(lonItem);

        contentItem=new TextField("Content:","",30,TextField.ANY);
        this.append(contentItem);

	sendCommand=new Command("Send","Send tag",Command.ITEM,0);
        this.addCommand(sendCommand);
	
        updateCommand=new Command("Update","Update GPS data",Command.ITEM,0);
	this.addCommand(updateCommand);

	selectCommand=new Command("Select","Select coord.",Command.ITEM,0);
	this.addCommand(selectCommand);


        menuCommand=new Command("Menu","Main Menu",Command.ITEM,0);
        this.addCommand(menuCommand);

        this.setCommandListener(this);
	
	coordForm=new Form("Select coordinatess");

	latField=new TextField("Lat:","",20,TextField.ANY);
	coordForm.append(latField);

	lonField=new TextField("Lon:","",20,TextField.ANY);
	coordForm.append(lonField);

	okCommand=new Command("OK",Command.ITEM,0);
	coordForm.addCommand(okCommand);
	
        cancelCommand=new Command("Cancel",Command.ITEM,0);
        coordForm.addCommand(cancelCommand);

	coordForm.setCommandListener(this);

    }

    /**
     * Without a running reader, an error alert returns here and nothing changes; on success, focus
     * moves to the content field.
     */
    public final void fillFromGps() {

        if(!gps.isRunning()) {

            app.showError("GPS not connected",this);

            return;

        }

	lat=coords[NmeaParser.PRESENT_LAT];
        lon=coords[NmeaParser.PRESENT_LON];

        timeItem.setText(GeoUtils.applyTimeZone(coords[NmeaParser.PRESENT_TIME]));
        latItem.setText(GeoUtils.formatLatitude(lat));
        lonItem.setText(GeoUtils.formatLongitude(lon));

        app.showItem(contentItem);

    }

    public void commandAction(Command c,Displayable d) {

	if(c.equals(sendCommand)) {

            if(!gps.isRunning()) {

                app.showError("GPS not connected",this);

                return;

            }

	    if(lat==null || lon==null) {

                app.showError("No fix",this);

		return;

	    }

            tagManager.addTag(lat,lon,contentItem.getString());

            // Code 1 is the tag screen, which navigate also restarts.
            app.navigate(1);
            
	}

        if(c.equals(updateCommand)) {

	    fillFromGps();

	}

	if(c.equals(selectCommand)) {

	    // The displayed text is in the current posFormat, which is the form parseCoordinate reads,
	    // so unchanged fields parse back to about the same position.
	    latField.setString(latItem.getText());
	    lonField.setString(lonItem.getText());
	    app.show(coordForm);

	}

	if(c.equals(menuCommand)) {

	    app.navigate(0);

	}


        if(c.equals(okCommand)) {

	    // Both fields are parsed before anything is stored, so a format error leaves lat and lon
	    // unchanged and the alert returns to coordForm.
	    double tmplat=GeoUtils.parseCoordinate(latField.getString());
	    double tmplon=GeoUtils.parseCoordinate(lonField.getString());

            if(tmplat==Double.NEGATIVE_INFINITY || tmplon==Double.NEGATIVE_INFINITY) {
		app.showError("Format error",coordForm);
                return;
            }

	    // Stored as plain decimal text whatever the display format; formatLatitude and
	    // formatLongitude parse it that way.
	    lat=new StringBuffer().append(tmplat).toString();
	    lon=new StringBuffer().append(tmplon).toString();
	    latItem.setText(GeoUtils.formatLatitude(lat));
	    lonItem.setText(GeoUtils.formatLongitude(lon));
	    app.show(this);
	    app.showItem(contentItem);

	}

	// Cancel returns without touching lat or lon.
	if(c.equals(cancelCommand)) {

	    app.show(this);

	}

    }

}
