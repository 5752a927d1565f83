/*
 * Keeps the in-memory tag list and sends each tag operation either to the remote handler or to
 * that list, chosen on every call by the static OptionsForm.tagServer (1 means remote). Local tags
 * are read and written asynchronously through FileIO, which reports back through onRead and
 * onWrite. reload clears the list before the read, so onRead only appends. Saved lines come from
 * Tag.toString and loaded lines go through the Tag(String) constructor, one tag per line.
 */
import java.util.Vector;

/**
 * Methods for loading, saving, adding, and calculating distances to tags.
 */
public final class TagManager implements TagFileListener {
	
	/** The parent MIDlet. */
	public GeoVTag midlet;			
	
	/** Remote server handler uploads tags and looks up messages. */
	public HttpRequestThread remote;
		
	/** Vector of Tag objects that are currently loaded. */
	public Vector tags;
	
	
	public TagManager(GeoVTag midlet) {
		super();
		this.midlet = midlet;
		tags = new Vector();
		// Get tag server URL from JAD, and start remote server handler thread
		String url = midlet.getAppProperty("url");
		if (url == null)
			System.out.println("TagServer: URL of remote tag server has not been specified");
		// The handler is built even when the url property is absent. It is started here only if
		// the remote server is already selected; otherwise OptionsForm starts it when the user
		// switches to remote.
		remote = new HttpRequestThread(url);
		if (OptionsForm.tagServer == 1)
			remote.start();
	}

	
	/**
	 * Method for returning the number of loaded tags.
	 * @return The number of loaded tags.
	**/
	public final int tagCount() {
		return tags.size();
	}
	
	/**
	 * Method for loading tags from disk, unloading previously loaded tags.
	**/
	public final void reload() {
		// The list is cleared before the early return, so choosing "No tag file" leaves it empty.
		tags.removeAllElements();
		if (OptionsForm.tagFile.equals("No tag file"))
			return;
		(new FileIO(this)).startRead(OptionsForm.tagFile);
	}
		
	/**
	 * Method for finding the nearest tags in loaded tag set.
	 * @param lat1 Latitude of present position (decimal degrees).
	 * @param lon1 Longitude of present position (decimal degrees).
	 * @param radius Radius surrounding the current position, in number of meters.
	 * @return The tags within the radius, or null if the position is unknown.
	**/
	public final Vector findTags(String lat1, String lon1, int radius) {
		// If the remote tag server is selected, we use a remote call
		if (OptionsForm.tagServer == 1)
			return remote.query(lat1, lon1, radius);
		
		// Otherwise, we use a local set of tags
		if (lat1 == null || lon1 == null)
			return null;
		double distance;
		Vector result = new Vector();
		
		for (int i = 0; i < tags.size(); i++) {
			Tag tag = (Tag) tags.elementAt(i);
			distance = GeoUtils.distanceMeters(lat1, lon1, tag.latitude, tag.longitude);
			// A tag is kept only if it lies strictly inside the radius: with radius 100, a
			// distance of exactly 100 is excluded. Lines that failed to parse hold "-Infinity"
			// coordinates, and a distance of negative infinity is always skipped.
			if (distance != Double.NEGATIVE_INFINITY && distance < radius)
				result.addElement(tag);
		}
		return result;
	}

	
	/**
	 * Adds a tag to the remote server or to the in-memory vector of tags.
	 * @param lat1 Latitude of the tag (decimal degrees).
	 * @param lon1 Longitude of the tag (decimal degrees).
	 * @param label Label of the tag.
	**/ 
	public final void addTag(String lat1, String lon1, String label) {
		// If the remote tag server is selected, we send the tag to the server
		if (OptionsForm.tagServer == 1) {
			remote.send(lat1, lon1, label);
			return;
		}
		
		// Otherwise, add the tag to local set 
		try {
			// Only the local path checks that both coordinates parse as numbers. An unparsable
			// position drops the tag silently, and the strings as given are stored, not the parsed
			// values.
			Double.parseDouble(lat1);
			Double.parseDouble(lon1);
		} catch (Exception ex) {
			return;
		}
		tags.addElement(new Tag(lat1, lon1, label));
	}
		
	/**
	 * Method for saving the loaded tags to disk.
	**/
	public final void saveTags() {
    	if (OptionsForm.tagFile.equals("No tag file")) {
    		midlet.showAlertFor("No local tags file has been specified.", 1);
    		return;
    	}
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < tags.size(); i++) {
			// Each element goes through Tag.toString, which gives one tab-separated line. Lines
			// are joined by single newlines, with none after the last.
			buf.append(tags.elementAt(i));
			if (i < tags.size()-1)
				buf.append("\n");
		}
    	(new FileIO(this)).startWrite(OptionsForm.tagFile, buf.toString().getBytes());
	}
	
	/** @see  TagFileListener#onRead */
	public final void onRead(int result, byte[] data) {
		if (result != 0) {
			midlet.showAlertFor("Could not read the local tags file.", 1);
			return;
		}
		int offset = 0;
		int newline = 0;
		// Example: "a\tb\tc\n1\t2\t3\n\n" first loses its trailing newlines. The loop then cuts
		// the first line at index 5 and moves offset to 6. The last line ends at the string
		// length, which stops the loop. An empty file never enters the loop.
		String str = GeoUtils.normalizeNewlines(new String(data));
		// Remove newlines at end of file
		while (str.endsWith("\n"))
			str = str.substring(0, str.length()-1);
		// Add tags to vector
		while (newline < str.length()) {
			newline = str.indexOf('\n', offset);
			if (newline < 0)
				newline = str.length();
			tags.addElement(new Tag(str.substring(offset, newline)));
			offset = newline + 1;
		}
		LogForm.getInstance().log("Loaded " + tags.size() + " tags from " + OptionsForm.tagFile);
	}
	
	/** @see  TagFileListener#onWrite */
	public final void onWrite(int result) {
		if (result != 0) {
			midlet.showAlertFor("Could not write the local tags file.", 1);
			return;
		}
		LogForm.getInstance().log("Saved " + tags.size() + " tags in " +  OptionsForm.tagFile);
	}
	
	/** @see  TagFileListener#onDone */
	public final void onDone(int result) {}
	
}
