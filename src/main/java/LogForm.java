/*
 * A single shared Form that collects log lines in one StringItem and, on Back, returns to the
 * screen it was shown over.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class LogForm extends Form implements CommandListener {
    
 
  public static LogForm instance;

  public Command backCommand;

  public StringItem logItem=new StringItem(null,"");
  
  public Display display;
  public Displayable previous;

  private LogForm() {
  
    super("Logging");

    this.append(logItem);

    backCommand=new Command("Back",Command.ITEM,0);

    this.addCommand(backCommand);

    this.setCommandListener(this);

  }

  public static LogForm getInstance() {
  
    if(instance==null) { instance=new LogForm(); };

    return instance;

  }
  
  public void show(Display d,Displayable previous) {
  
    display=d;
    this.previous=previous;
    d.setCurrent(this);
  
  }

  /**
   * Each entry is appended as "- text" plus a newline, so the text only ever grows.
   */
  public void log(String str) { 

    logItem.setText(
	new StringBuffer(String.valueOf(logItem.getText()))
           .append("- ")
           .append(str)
           .append('\n')
            .toString()
    );

  }


  /**
   * Returns to the screen given to the last show call, which must have come first because display
   * and previous start as null.
   */
  public void commandAction(Command c,Displayable d) {
  
    if(c.equals(backCommand)) {
    
	display.setCurrent(previous);
    
    }
  
  }


}
