import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads, writes and appends files in a background thread.
 */
public final class FileIO implements Runnable {
	
	// operation: 0 idle, 1 read, 2 write, 3 append
	public int state = 0;
	
	// file streams
	public FileConnection fileConnection;
	public InputStream inputStream;
	public OutputStream outputStream;
	
	// file data (read from or for writing)
	public String filePath;
	public byte[] data;
	
	// user-specified handler for file operations
	public TagFileListener handler;
	
	
	// constructor
	public FileIO(TagFileListener handler) {
		
		// handler which will receive callbacks
		this.handler = handler;
	}
	
	// start reading, read callback will be fired (see TagFileListener)
	public final void startRead(String filePath) {
		
		// check current state
		if (state != 0) {
			handler.onRead(2, null);
			return;
		}
		
		this.filePath = filePath;
		
		// check file path
		if (filePath == null) {
			handler.onRead(3, null);
			return;
		}
		
		// start task
		startTask(1);
	}
	
	// start writing, write callback will be fired (see TagFileListener)
	public final void startWrite(String filePath, byte[] data) {
		
		// check current state
		if (state != 0) {
			handler.onWrite(2);
			return;
		}
		
		this.filePath = filePath;
		this.data = data;
		
		// check arguments
		if (filePath == null) {
			handler.onWrite(3);
			return;
		}
		if (data == null) {
			handler.onWrite(4);
			return;
		}
		
		// start task
		startTask(2);
	}
	
	// start appending, done callback will be fired (see TagFileListener)
	public final void startAppend(String filePath, byte[] data) {
		
		// check current state
		if (state != 0) {
			handler.onDone(2);
			return;
		}
		
		this.filePath = filePath;
		this.data = data;
		
		// check arguments
		if (filePath == null) {
			handler.onDone(3);
			return;
		}
		if (data == null) {
			handler.onDone(4);
			return;
		}
		
		// start task
		startTask(3);
	}
	
	public final void run() {
		
		// reading
		if (state == 1) {
			
			// open streams
			try {
				fileConnection = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
				inputStream = fileConnection.openInputStream();
				data = new byte[(int)fileConnection.fileSize()];
				
				// read from the file into our data buffer, to its end
				new DataInputStream(inputStream).readFully(data);
				
				// fire callback
				handler.onRead(0, data);
				
			} catch(Exception e) {
				System.out.println("FileIO.read: " + e);
				handler.onRead(1, null);
				
			} finally {
				
				// close streams
				closeStreams();
			}
		}
		
		// writing
		if (state == 2) {
			
			// open streams
			try {
				fileConnection = (FileConnection) Connector.open("file://" + filePath, Connector.READ_WRITE);
				if (!fileConnection.exists()) fileConnection.create();
				outputStream = fileConnection.openOutputStream();
				
				// write data to the file
				outputStream.write(data);
				
				// truncate file to desired size
				fileConnection.truncate(data.length);
				
				// fire callback
				handler.onWrite(0);
				
			} catch(Exception e) {
				System.out.println("FileIO.write: " + e);
				handler.onWrite(1);
				
			} finally {
				
				// close streams
				closeStreams();
			}
		}
		
		// appending
		if (state == 3) {
			
			// open streams
			try {
				fileConnection = (FileConnection) Connector.open("file://" + filePath, Connector.READ_WRITE);
				if (!fileConnection.exists()) fileConnection.create();
				outputStream = fileConnection.openOutputStream(fileConnection.fileSize());
				outputStream.write(data);
				
				// flush the output stream
				outputStream.flush();
				
				// fire callback
				handler.onDone(0);
				
			} catch(Exception e) {
				System.out.println("FileIO.append: " + e);
				handler.onDone(1);
				
			} finally {
				
				// close streams
				closeStreams();
			}
		}
	}
	
	private void startTask(int state) {
		this.state = state;
		new Thread(this).start();
	}
	
	private void closeStreams() {
		try {
			inputStream.close();
		} catch (Exception e) { }

		try {
			outputStream.close();
		} catch (Exception e) { }

		try {
			fileConnection.close();
		} catch (Exception e) { }

		state = 0;
	}
}
