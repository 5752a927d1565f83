import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Lets the user browse the device's file systems and choose a file
 */
public final class FileBrowser implements CommandListener, Runnable {
	
	// screen variables
	public Display display;
	public List browseList;
	public TextBox inputBox;
	public Command backCommand, createFileCommand, confirmFileCommand, 
	createDirCommand, confirmDirCommand, deleteCommand, confirmDeleteCommand, 
	cancelCommand;
	
	// Constants for actions to be performed
	private final static int ACTION_INIT = 0;
	private final static int ACTION_FILE_SELECTED = 1;
	private final static int ACTION_DIR_SELECTED = 2;
	private final static int ACTION_CREATE_FILE = 3;
	private final static int ACTION_CREATE_DIR = 4;
	private final static int ACTION_DELETE = 5;
	
	//action to be performed by thread
	public int action;
	
	// the currently opened file connection
	public FileConnection fc;
	public String path;
	
	// result of browsing: -1 none, 0 cancelled, 1 no file, 2 file selected
	public int result = -1;
	
	// constructor
	public FileBrowser(Display display, String path) {
		
		this.display = display;
		this.path = path;
		
		// setup the screen		
		browseList = new List(".", List.IMPLICIT);
		backCommand = new Command("Back", Command.ITEM, 0);
		createFileCommand = new Command("Create file", Command.ITEM, 0);
		confirmFileCommand = new Command("OK", Command.OK, 0);
		createDirCommand = new Command("Create dir", Command.ITEM, 0);
		confirmDirCommand = new Command("OK", Command.OK, 0);
		deleteCommand = new Command("Delete", Command.ITEM, 0);
		confirmDeleteCommand = new Command("OK", Command.ITEM, 0);
		cancelCommand = new Command("Cancel", Command.ITEM, 0);
		browseList.addCommand(backCommand);
		browseList.setCommandListener(this);
		
		// display root directory
		if (this.path == null)
			startAction(ACTION_INIT);
		else
			startAction(ACTION_FILE_SELECTED);
	}
	
	// waits until user has selected a file
	public final void waitForResult() {
		while (result == -1) {
			Thread.yield();
		}
	}
	
	/**
	 * listener for user actions
	 */
	public final void commandAction(Command c, Displayable d) {
		
		if (c.equals(backCommand)) {
			try {
				// close current directory
				fc.close();
			} catch (Exception e) { }
			// set result to cancelled
			result = 0;
		}
		
		// pressed "Create File" button
		if (c.equals(createFileCommand)) {
			
			inputBox = new TextBox("Create file", null, 40, TextField.ANY);
			inputBox.addCommand(confirmFileCommand);
			inputBox.setCommandListener(this);
			display.setCurrent(inputBox);
		}
		// pressed "Ok" button in Create File Input Box
		if (c.equals(confirmFileCommand)) {
			startAction(ACTION_CREATE_FILE);
		}
		
		// pressed "Create Directory" button
		if (c.equals(createDirCommand)) {
			inputBox = new TextBox("Create directory", null, 40, TextField.ANY);
			inputBox.addCommand(confirmDirCommand);
			inputBox.setCommandListener(this);
			display.setCurrent(inputBox);
		}
		// pressed "Ok" button in Create Directory Input Box
		if (c.equals(confirmDirCommand)) {
			startAction(ACTION_CREATE_DIR);
		}
		
		// pressed "Delete" button
		if (c.equals(deleteCommand)) {
			Alert deleteFile = new Alert("Delete", "Delete selected file?", null, AlertType.CONFIRMATION);
			deleteFile.addCommand(confirmDeleteCommand);
			deleteFile.addCommand(cancelCommand);
			deleteFile.setCommandListener(this);
			showAlert(deleteFile);
		}
		// pressed delete confirmation OK button in Delete File Input Box
		if (c.equals(confirmDeleteCommand)) {
			startAction(ACTION_DELETE);
		}
		// pressed delete confirmation CANCEL button in Delete File Input Box
		if (c.equals(cancelCommand)) {
			display.setCurrent(browseList);
		}
		
		// item selected in list
		if (c.equals(List.SELECT_COMMAND)) {
			startAction(ACTION_DIR_SELECTED);
		}
	}
	
	public final void run() {
		
		// display "Please wait ..."
		display.setCurrent(new Form("Please wait..."));
		
		// display root directory listing
		if (action == ACTION_INIT) {
			
			browseList.deleteAll();
			browseList.setTitle(".");
			
			// all root directories
			Enumeration e = FileSystemRegistry.listRoots();
			
			while (e.hasMoreElements()) {
				browseList.append("r " + e.nextElement(), null);
			}
			
			browseList.append("- NULL (no file)", null);
			
			display.setCurrent(browseList);
		}
		
		if (action == ACTION_FILE_SELECTED) {
			try {
				
				// create connection
				fc = (FileConnection) Connector.open("file://" + path, 
						Connector.READ);
				
				// if connection was to file, open directory
				String oldFileName = fc.getName();
				if (fc.isDirectory() == false) {
					reopen("file://" + fc.getPath(), Connector.READ);
				}
				
				// look if there is the old file name
				refreshListing();
				for (int i = 0; i < browseList.size(); i++) {
					if (browseList.getString(i).equals("f " + oldFileName)) {
						browseList.setSelectedIndex(i, true);
					}
				}
				
				display.setCurrent(browseList);
				
			} catch (Exception e) {
				// can't find file, view root listing
				startAction(ACTION_INIT);
			}
		}
		
		// a directory is selected
		if (action == ACTION_DIR_SELECTED) {
			
			try {
				
				FileConnection previous = fc;
				String selectedString = browseList.getString(browseList
						.getSelectedIndex());
				
				// pressed a file
				if (selectedString.startsWith("f")) {
					
					path = fc.getPath() + fc.getName() + 
					selectedString.substring(2);
					
					// return to calling thread
					result = 2;
					return;
				}
				
				// pressed a directory
				else if (selectedString.startsWith("d")) {
					
					// MicroEmulator's setFileConnection does nothing: open the folder, or for ".." its parent
					String dir = selectedString.substring(2);
					if (dir.equals("..") && fc.getName().length() == 0)
						throw new IllegalArgumentException(); // above a root: the root listing
					fc = (FileConnection) Connector.open(dir.equals("..") ? "file://" + fc.getPath()
							: fc.getURL() + dir, Connector.READ);
					
					// pressed a root directory
				} else if (selectedString.startsWith("r")) {
					
					fc = (FileConnection) Connector.open("file:///"
							+ selectedString.substring(2), Connector.READ);
					
					// pressed NULL/cancel
				} else if (selectedString.startsWith("-")) {
					
					result = 1;
					return;
				}
				
				if (previous != null)
					previous.close();
				refreshListing();
				display.setCurrent(browseList);
				
			} catch (IllegalArgumentException e) {
				// can't find file, view root listing
				startAction(ACTION_INIT);
				
			} catch (IOException e) {
				Alert errorAlert = new Alert("Error",
						"Impossible to open the directory.",
						null, AlertType.ERROR);
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert);
			}
		}
		
		// Create new file
		if (action == ACTION_CREATE_FILE) {
			
			String curDir = fc.getURL();
			
			try {
				
				reopen(curDir + inputBox.getString(), Connector.READ_WRITE);
				
				fc.create();
				
				browseList.append("f " + inputBox.getString(), null);
				browseList.setSelectedIndex(browseList.size() - 1, true);
				
				display.setCurrent(browseList);
				
			} catch (Exception e) {
				
				Alert errorAlert = new Alert("Error",
						"Impossible to create the file. "
						+ "Possible reasons include that the file already exists.",
						null, AlertType.ERROR);
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert);
			}
			
			try {
				reopen(curDir, Connector.READ);
			} catch (IOException e) { }
		}
		
		// Create new directory
		if (action == ACTION_CREATE_DIR) {
			
			String curDir = fc.getURL();
			
			try {
				
				String dirName = inputBox.getString();
				
				if (dirName.endsWith("/") == false) {
					dirName += "/";
				}
				
				reopen(curDir + dirName, Connector.READ_WRITE);
				
				fc.mkdir();
				
				browseList.append("d " + dirName, null);
				browseList.setSelectedIndex(browseList.size() - 1, true);
				
				display.setCurrent(browseList);
				
			} catch (Exception e) {
				
				Alert errorAlert = new Alert("Error",
						"Impossible to create the directory. "
						+ "Possible reasons include that the directory already exists.",
						null, AlertType.ERROR);
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert);
			}
			
			try {
				reopen(curDir, Connector.READ);
			} catch (IOException e) { }
		}
		
		// Delete a directory/file
		if (action == ACTION_DELETE) {
			
			if (fc == null) {
				display.setCurrent(browseList);
				return;
			}
			
			String curDir = fc.getURL();
			
			try {
				
				String selectedString = browseList.getString(browseList
						.getSelectedIndex());
				
				if (!(selectedString.startsWith("r") || 
						selectedString.startsWith("-") || 
						selectedString.startsWith("d .."))) {
					
					reopen(curDir + selectedString.substring(2), Connector.READ_WRITE);
					
					fc.delete();
				} else {
					
					throw new IOException();
				}
				
				display.setCurrent(browseList);
				
			} catch (Exception e) {
				
				Alert errorAlert = new Alert("Error",
						"Impossible to delete. "
						+ "Possible reasons include either it is a root or a non-empty directory.",
						null, AlertType.ERROR);
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert);
			}
			
			try {
				reopen(curDir, Connector.READ);
			} catch (IOException e) { }
			
			try {
				refreshListing();
			} catch (IOException e) { }
		}
		
		if (action == ACTION_INIT) {
			browseList.removeCommand(createFileCommand);
			browseList.removeCommand(createDirCommand);
			browseList.removeCommand(deleteCommand);
		} else {
			browseList.addCommand(createFileCommand);
			browseList.addCommand(createDirCommand);
			browseList.addCommand(deleteCommand);
		}
	}
	
	/*
	 * Shows an alert over the list, queued behind a pending screen change
	 * (MicroEmulator shows an alert at once, a screen later)
	 */
	private void showAlert(final Alert alert) {
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, browseList);
			}
		});
	}
	
	/*
	 * Closes the current connection and opens the given one in its place
	 */
	private void reopen(String url, int mode) throws IOException {
		fc.close();
		fc = (FileConnection) Connector.open(url, mode);
	}
	
	/*
	 * Starts a new action to be performed
	 */
	private void startAction(int action) {
		this.action = action;
		new Thread(this).start();
	}
	
	/*
	 * Sets up the browsing list when a directory is selected
	 */
	private void refreshListing() throws IOException {
		
		browseList.deleteAll();
		browseList.append("d ..", null);
		
		// list all directories and files
		Enumeration e = fc.list("*", true);
		
		// vectors to hold directories and files apart
		Vector dirs = new Vector();
		Vector files = new Vector();
		
		while (e.hasMoreElements()) {
			
			String fileName = (String) e.nextElement();
			
			if (fileName.endsWith("/")) {
				
				dirs.addElement("d " + fileName);
			} else {
				
				files.addElement("f " + fileName);
			}
		}
		
		// add directories first (without sorting)
		for (int i = 0; i < dirs.size(); i++)
			browseList.append((String) dirs.elementAt(i), null);
		
		// add files next
		for (int i = 0; i < files.size(); i++)
			browseList.append((String) files.elementAt(i), null);
		
		browseList.setTitle(fc.getPath() + fc.getName());
	}
}
