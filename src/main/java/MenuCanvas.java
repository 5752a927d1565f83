/*
 * Draws a list of labels as a grid, highlights one cell and moves the highlight with the game
 * keys. FIRE is reported to GeoVTag.onMenuSelected as the row-major index into the label array.
 * layout fixes rows and columns once at construction, and both paint and keyPressed read them; the
 * optional title and description lines push the grid down through topOffset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas {

    public final Font plainFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    public final Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);

    public GeoVTag app;

    public String items[];
    public String descriptions[];

    public int rows,columns;

    public int selectedRow,selectedColumn;
    public int topOffset;

    public boolean boldSelected;

    public String title;

    private MenuCanvas(String items[],String descriptions[],boolean boldSelected,String title,GeoVTag app) {
    
	this.items=items;
	this.descriptions=descriptions;
	this.boldSelected=boldSelected;
	this.title=title;

	this.app=app;

        this.layout(0);

	// The grid starts 5 pixels down, plus 20 for each optional line above it.
	topOffset=5;
	if(descriptions!=null) topOffset+=20;
        if(title!=null) topOffset+=20;

    }

    public MenuCanvas(String items[],String descriptions[],GeoVTag app) {

	this(items,descriptions,false,null,app);

    }


    /**
     * With 12 labels in 3 columns, rows is 4 and the selection starts at row 1, column 1, which is
     * index 4.
     */
    private void layout(int columns) {

	if(columns<1) { columns=computeColumns(); }
	this.columns=columns;
	this.rows=(int)Math.ceil((double)items.length/columns);

	selectedRow=(rows-1)/2;
	selectedColumn=(columns-1)/2;

	this.repaint();

    }

    /**
     * Divides the screen width by the widest label plus 2 pixels, measuring in the font the
     * selection uses; a 240-pixel screen with a 60-pixel label gives 3.
     */
    private int computeMaxColumns() {

	int width=0;
        
	for(int i=0;i<items.length;i++) {

	    if(!boldSelected && plainFont.stringWidth(items[i])>width)
		width=plainFont.stringWidth(items[i]);

	    if(boldSelected && boldFont.stringWidth(items[i])>width)
		width=boldFont.stringWidth(items[i]);

	}

	return this.getWidth()/(width+2);

    }

    private int computeColumns() {

	int columns;

	// The label count sets a preferred column count, which is then capped at what fits on screen.
	if(items.length<=3) columns=1;
	else if(items.length<=6) columns=2;
	else if(items.length<=13) columns=3;
	else if(items.length<=24) columns=4;
	else columns=(int)Math.sqrt(items.length);

	int max=computeMaxColumns();

	return max<1?1:(columns<max?columns:max); // at least one column, even for a label wider than the screen

    }


    public void paint(Graphics g) {

        g.setColor(0xffffff);
        int width=getWidth();
	g.fillRect(0,0,width,getHeight());
        g.setColor(0);

        g.setFont(boldFont);

	if(title!=null)
	  g.drawString(title,width/2,5,Graphics.HCENTER|Graphics.TOP);

	if(descriptions!=null) {

	    if(title==null) {
            
		g.drawString(descriptions[selectedRow*columns+selectedColumn],width/2,5,Graphics.HCENTER|Graphics.TOP);

	    } else {

		g.drawString(descriptions[selectedRow*columns+selectedColumn],width/2,25,Graphics.HCENTER|Graphics.TOP);

            }
	
	}

	int k=0;

	for(int row=0;row<rows;row++) {

	    for(int column=0;column<columns;column++) {

		if(k<items.length) {

	            if(selectedRow==row && selectedColumn==column) {
		        g.setFont(boldSelected?boldFont:plainFont);
		        g.setColor(0xff0000);
		    } else {
			g.setFont(plainFont);
         	        g.setColor(0);
		    }

	            // Each label is centred in its column, 15 pixels per row; with width 240 and 3
	            // columns, column 1 centres at 120.
	            g.drawString(items[k],(int)(width*(column+0.5)/columns),topOffset+row*15,
		                 Graphics.HCENTER|Graphics.TOP);

	    	    k++;

		}

	    }

	}

    }

    public void keyPressed(int key) {

        int action=getGameAction(key);

        // Moves wrap around, and the do-while skips empty cells of a short last row. With 7 labels
        // in 3 columns, DOWN from row 1, column 1 passes index 7 and lands on row 0. Row 0 and
        // column 0 always hold labels, so the loops end.
        if(action==Canvas.UP) {
            do { selectedRow=(selectedRow-1+rows)%rows; }
	    while(selectedRow*columns+selectedColumn>=items.length);
	}
        if(action==Canvas.DOWN) {
	    do { selectedRow=(selectedRow+1)%rows; }
	    while(selectedRow*columns+selectedColumn>=items.length);
	}
        if(action==Canvas.LEFT) {
	    do { selectedColumn=(selectedColumn-1+columns)%columns; }
	    while(selectedRow*columns+selectedColumn>=items.length);
	}
        if(action==Canvas.RIGHT) {
	    do { selectedColumn=(selectedColumn+1)%columns; }
	    while(selectedRow*columns+selectedColumn>=items.length);
	}


        // The index matches the positions in GeoVTag.MENU_NAMES.
        if(action==Canvas.FIRE)
            app.onMenuSelected(selectedRow*columns+selectedColumn);

        this.repaint();

    }

}
