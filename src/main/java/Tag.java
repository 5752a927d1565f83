/**
 * Implements a tag, which has a position on earth, and a label.
 */
public final class Tag {

	public String latitude;
	public String longitude;
	public String label;
	
	/**
	 * Creates a <code>Tag</code> with a given latitude, longitude, and label.
	 * @param lat Latitude value (in decimal degrees).
	 * @param lon Longitude value (in decimal degrees).
	 * @param label The label of the tag.
	**/
	public Tag(String lat, String lon, String label) {
		super();
		this.latitude = lat;
		this.longitude = lon;
		this.label = label;
	}
	
	/**
	 * Creates a <code>Tag</code> from a String object containing the information separated by tab.
	**/	
	public Tag(String str) {
		int offset1, offset2;
		try {
			// Expects latitude, longitude and label separated by the first two tabs, and the label
			// keeps any further tabs. With no tab, or only one, substring receives a negative
			// index and throws.
			offset1 = str.indexOf("\t");
			offset2 = str.indexOf("\t", offset1 + 1);
			latitude = str.substring(0, offset1);
			longitude = str.substring(offset1 + 1, offset2);
			label = str.substring(offset2 + 1);
		} catch (Exception e) {
			// A malformed line still becomes a tag, with "-Infinity" coordinates and a null label.
			latitude = "-Infinity";
			longitude = "-Infinity";
			label = null;
		}
	}
	
	/**
	 * Converts the tag class to a tab-delimited String.
	**/	
	public final String toString() {
		// Produces the same layout that the string constructor parses. A null label is written as
		// the text "null".
		return latitude + '\t' + longitude + '\t' + label;
	}
}
