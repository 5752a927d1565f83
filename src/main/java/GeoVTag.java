/*
 * Main MIDlet: the constructor builds the options form, the GPS reader (started with the URL kept
 * in storage), the tag manager, the menu and the screens, and menu picks are then routed to
 * screens. Two numberings coexist. onMenuSelected receives the menu index, while navigate and
 * showAlertFor take screen codes, so menu 0 (Tag) maps to code 1 and menu 3 (Marker) to code 5.
 * display is set only in startApp, so show, navigate and the alert methods need startApp to have
 * run.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

/**
 *
 * Main midlet,creates and starts screens
 *
 */
 
public class GeoVTag extends MIDlet {

    public MenuCanvas menu;
    /**
     * MENU_NAMES and MENU_TITLES are parallel arrays of twelve entries each. MenuCanvas shows the
     * title of the selected name, and the index is the key given to onMenuSelected.
     */
    final public static String MENU_NAMES[]=
	{"Tag", "GPS", "Tracker", "Marker", "Options",
	 "EasySend", "Log", "Speed", "Compass", "Radar", "Goto", "Exit"};
    final public static String MENU_TITLES[]= {"Tag screen", "GPS screen", "Tracker screen", "Marker screen", "Options", "Easy Send", "Log screen", "Speedometer", "Compass", "Radar", "Go to a tag", "Exit"};
// 0 Tag
// 1 GPS
// 2 Tracker
// 3 Marker 
// 4 Opções
// 5 Send
// 6 Log
// 7 Speed
// 8 Compass
// 9 Radar
// 10 GOTO
// 11 Exit
    
    public SettingsStore storage = new SettingsStore("GeoVTag");
    public GpsDisplay gpsScreen;
    public TrackerDisplay trackerScreen;
    public TagForm tagForm;
    public MarkerForm markerScreen;
    public RadarDisplay radarScreen;
    public TagManager tagManager;
    public OptionsForm opt;
    public GpsReader gps;
    public TagDisplay tagScreen;
    public BacklightFlasher light;

    public GeoVTag() {
        
	super();
	opt=new OptionsForm(this);
	gps=new GpsReader();
	gps.startReading(storage.getString("url"));
	// tagManager must be assigned before TagForm is built, because that constructor reads
	// app.tagManager; every screen also takes the already-created gps.
	tagManager=new TagManager(this);
	menu=new MenuCanvas(MENU_NAMES,MENU_TITLES,this);
	tagScreen=new TagDisplay(this,gps);
	tagForm=new TagForm(this,gps);
	gpsScreen=new GpsDisplay(this,gps);
	trackerScreen=new TrackerDisplay(this,gps);
	markerScreen=new MarkerForm(this,gps);
	radarScreen=new RadarDisplay(this,gps);

    }
    
    public final void show(Displayable screen) {
    
    
        display.setCurrent(screen);
	
    }

    /**
     * Screen codes are 0 menu, 1 tag screen, 2 GPS, 3 tag form, 4 tracker, 5 marker and 6 radar.
     * Codes 1, 2, 3 and 6 also restart or refill their screen after showing it.
     */
    public final void navigate(int goal) {

	if(goal==0) {
	    display.setCurrent(menu);
	}

	if(goal==1) {
	    display.setCurrent(tagScreen);
	    tagScreen.restart();
	}

        if(goal==3) {
            display.setCurrent(tagForm);
            tagForm.fillFromGps();
        }

        if(goal==2) {
            display.setCurrent(gpsScreen);
            gpsScreen.restartThread();
        }

        if(goal==4) {
            display.setCurrent(trackerScreen);
        }

        if(goal==5){
            display.setCurrent(markerScreen);
        }

        if(goal==6){
            display.setCurrent( radarScreen);
	    radarScreen.restartThread();
        }
	
    }

    public final void showItem(Item it) {

	// setCurrentItem also makes the Form holding the item current and moves focus to the item.
	display.setCurrentItem(it);

    }


    public final void postRunnable(Runnable runn) {

	display.callSerially(runn);

    }

    public final void showAlert(String message,final Displayable next,AlertType type,String title) {

	final Alert alert=new Alert(title,message,null,type);
	alert.setTimeout(Alert.FOREVER);
	// queued behind the screen changes asked for before (MicroEmulator shows an alert at once, a screen later)
	postRunnable(new Runnable() { public void run() { display.setCurrent(alert,next); } });

    }

    public final void showError(String message,Displayable next) {

	showAlert(message,next,AlertType.ERROR,"Error");

    }

    /**
     * Uses the same codes as navigate, and the error alert returns to that screen; other codes
     * show nothing.
     */
    public final void showAlertFor(String message,int goal) {

	if(goal==1)
          showError(message, tagScreen);
	
	if(goal==2)
          showError(message, gpsScreen);
	
	if(goal==3)
          showError(message, tagForm);

        if(goal==4)
          showError(message, trackerScreen);

        if(goal==5)
          showError(message, markerScreen);

        if(goal==0)
          showError(message, menu);

	if(goal==6)
          showError(message, radarScreen);

    }


    public final void onMenuSelected(int key) {

// 0 Tag
// 1 GPS
// 2 Tracker
// 3 Marker 
// 4 Opções
// 5 Send
// 6 Log
        if(key==0){
	    navigate(1);
        }


        if(key==1){
            navigate(2);
	}

        if(key==2){
            navigate(4);
        }

        if(key==3){
            navigate(5);
        }

        if(key==4){
            opt.show(menu);
        }

        // Keys 5, 7, 8 and 10 build a new screen object on every selection, each given the menu to
        // return to.
        if(key==5){
            new GpsCanvas(this, menu, gps);
        }

        if(key==6){
            LogForm.getInstance().show(display,menu);
        }

        if(key==7){
            new SpeedometerCanvas(this, menu, gps);
        }

        if(key==8){
            new CompassScreen(this, menu, gps);
        }

        if(key==9){
            navigate(6);
        }

        if(key==10){
            new GotoScreen(this, menu, gps);
        }

        if(key==11){
	    destroyApp(true);
        }

    }

    public Display display;

    /**
     * Shows the menu, loads tags only if none are held, and makes a new BacklightFlasher on each
     * call.
     */
    public final void startApp() {

	display=Display.getDisplay(this);
        navigate(0);

        if(tagManager.tagCount()==0) {
            tagManager.reload();
        }

	light=new BacklightFlasher(display);

    }

    public final void pauseApp() {}

    /**
     * The wait form is set first and the shutdown runs through callSerially, so the event thread
     * handles that screen change before threads stop, storage closes and notifyDestroyed ends the
     * MIDlet.
     */
    public final void destroyApp(boolean unconditional) {

        show(new Form("Please wait..."));

        Runnable d=new Runnable() {

	    public void run() {

		tagScreen.stop();
		gpsScreen.stopThread();
		trackerScreen.stopTracking();
		markerScreen.stop();
		radarScreen.stopThread();
		light.stop();
                gps.stopReading();
                storage.close();

		notifyDestroyed();

	    }

	};

        postRunnable(d);

    }    

}
