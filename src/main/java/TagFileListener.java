/**
 * This interface is used to call back class that initiated reads and writes on the file system
 * when read and write operations are complete.
 */
public interface TagFileListener {
    
	/** Called when loading finished; a result code of 0 means success, and data contains the loaded bytes. */
	public void onRead(int result, byte[] data);
	
	/** Called when writing finished; a result code of 0 means success. */
	public void onWrite(int result);
	
	/** Called when method completed that does not involve loading or writing. */
	public void onDone(int result);
}
