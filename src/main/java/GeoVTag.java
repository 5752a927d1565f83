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
    public GpsDisplay trackerScreen;
    public TrackerDisplay optionsScreen;
    public TagForm tagScreen;
    public MarkerForm easySendScreen;
    public RadarDisplay logScreen;
    public TagManager uploader;
    public OptionsForm opt;
    public GpsReader gps;
    public TagDisplay gpsScreen;
    public BacklightFlasher light;

    public GeoVTag() {
        
	super();
	opt=new OptionsForm(this);
	gps=new GpsReader();
	gps.startReading(storage.getString("url"));
	uploader=new TagManager(this);
	menu=new MenuCanvas(MENU_NAMES,MENU_TITLES,this);
	gpsScreen=new TagDisplay(this,gps);
	tagScreen=new TagForm(this,gps);
	trackerScreen=new GpsDisplay(this,gps);
	optionsScreen=new TrackerDisplay(this,gps);
	easySendScreen=new MarkerForm(this,gps);
	logScreen=new RadarDisplay(this,gps);

    }
    
    public final void show(Displayable screen) {
    
    
        display.setCurrent(screen);
	
    }

    public final void navigate(int goal) {

	if(goal==0) {
	    display.setCurrent(menu);
	}

	if(goal==1) {
	    display.setCurrent(gpsScreen);
	    gpsScreen.restart();
	}

        if(goal==3) {
            display.setCurrent(tagScreen);
            tagScreen.fillFromGps();
        }

        if(goal==2) {
            display.setCurrent(trackerScreen);
            trackerScreen.restartThread();
        }

        if(goal==4) {
            display.setCurrent(optionsScreen);
        }

        if(goal==5){
            display.setCurrent(easySendScreen);
        }

        if(goal==6){
            display.setCurrent( logScreen);
	    logScreen.restartThread();
        }
	
    }

    public final void showItem(Item it) {

	display.setCurrentItem(it);

    }


    public final void postRunnable(Runnable runn) {

	display.callSerially(runn);

    }

    public final void showAlert(String a,final Displayable b,AlertType type,String title) {

	final Alert al=new Alert(title,a,null,type);
	al.setTimeout(Alert.FOREVER);
	// queued behind the screen changes asked for before (MicroEmulator shows an alert at once, a screen later)
	postRunnable(new Runnable() { public void run() { display.setCurrent(al,b); } });

    }

    public final void showError(String a,Displayable b) {

	showAlert(a,b,AlertType.ERROR,"Error");

    }

    public final void showAlertFor(String a,int key) {

	if(key==1)
          showError(a, gpsScreen);
	
	if(key==2)
          showError(a, trackerScreen);
	
	if(key==3)
          showError(a, tagScreen);

        if(key==4)
          showError(a, optionsScreen);

        if(key==5)
          showError(a, easySendScreen);

        if(key==0)
          showError(a, menu);

	if(key==6)
          showError(a, logScreen);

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

    public final void startApp() {

	display=Display.getDisplay(this);
        navigate(0);

        if(uploader.tagCount()==0) {
            uploader.reload();
        }

	light=new BacklightFlasher(display);

    }

    public final void pauseApp() {}

    public final void destroyApp(boolean arg) {

        show(new Form("Please wait..."));

        Runnable d=new Runnable() {

	    public void run() {

		gpsScreen.stop();
		trackerScreen.stopThread();
		optionsScreen.stopTracking();
		easySendScreen.stop();
		logScreen.stopThread();
		light.stop();
                gps.stopReading();
                storage.close();

		notifyDestroyed();

	    }

	};

        postRunnable(d);

    }    

}
