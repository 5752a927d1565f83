import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas that displays colored lines of text.  The text can be longer
 * than a single screen, hence pagination.
 */
public final class PagedTextCanvas extends Canvas implements CommandListener {
    public int currentPage;         // The number of the currently displayed page
    public String []lines;          // The text to display (a line per array item)
    public int []colors;            // The color of each line
    public int pageCount;           // The number of pages
    public Display display;         // The MIDP display where this screen should be shown
    public Displayable previous;    // The previous screen that should be restored 
    public Command okCommand;       // The command to return to the previous screen
    public Command nextCommand;     // The command to move to the next page


    /**
     * Creates the GUI and displays it.
     */
    public PagedTextCanvas(String []lines, int []colors,
                           Display display, Displayable previous) {
        this.lines = lines;
        this.colors = colors;
        this.display = display;
        this.previous = previous;

        // Create the necessary commands and set the canvas's command listener
        okCommand = new Command("OK", Command.ITEM, 0);
        addCommand(okCommand);
        nextCommand = new Command("Next", Command.ITEM, 0);
        setCommandListener(this);

        // Set the page to the first one and display the canvas
        currentPage = 1;
        display.setCurrent(this);
    }


    /**
     * The command callback for this class.  Restores the previous screen or
     * displays the next page's text.
     *
     * @param command the command to examine.
     * @param displayable the displayable that triggered the command.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Check for the OK command
        if (command.equals(okCommand)) {
            display.setCurrent(previous);
        }

        // Check for the "Next" command
        if (command.equals(nextCommand)) {
            currentPage = (currentPage == pageCount ? 1 : currentPage + 1);
            repaint();
        }
    }


    /**
     * Paints the canvas.
     */
    public void paint (Graphics g) {
        // Get the canvas dimensions
        int cWidth = getWidth();
        int cHeight = getHeight();

        // Paint the background
        g.setColor (0xFF, 0xFF, 0xFF);
        g.fillRect (0, 0, cWidth, cHeight);

        // Compute the number of pages
        int lineHeight = 15;
        int linesPerPage = (cHeight-20) / lineHeight;
        pageCount = (int)Math.ceil((double)lines.length / linesPerPage);
        if (pageCount == 0) {
            pageCount = 1;
        }

        // Display the "Next" command if necessary
        if (pageCount > 1) {
            addCommand(nextCommand);
        }

        // Now display which page we're are on
        g.setColor (0x00, 0x00, 0xFF);
        g.setFont (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                Font.SIZE_MEDIUM));
        g.drawString("Page " + currentPage + " / " + pageCount, cWidth / 2, 5,
                     Graphics.HCENTER | Graphics.TOP);

        // Display the lines of the current page
        int startLine = (currentPage-1)*linesPerPage;
        int y = 20;
        g.setFont (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                Font.SIZE_MEDIUM));
        for (int i = 0; i < linesPerPage; i++) {
            if (startLine+i >= lines.length) {
                return;
            }
            g.setColor(colors[startLine+i]);
            g.drawString(lines[startLine+i], 2, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;
        }
    }
}
