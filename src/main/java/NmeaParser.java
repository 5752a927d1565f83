/**
 * Parses GPGGA and GPVTG NMEA sentences and extracts latitude, longitude, altitude,
 * time, number of satellites, DOP values, track angle and speed in km/h.
 */
public final class NmeaParser implements Runnable {
	
	// Name of the fields in the array
	public static final int TYPE_CODE = 0;
	/**
	 * These are indices into fields. GPGGA parsing also fills the unnamed slots 9 to 11, and GPVTG
	 * parsing fills 12 and 13.
	 */
	public static final int PRESENT_TIME = 1;
	public static final int PRESENT_LAT = 2;
	public static final int PRESENT_LON = 3;
	public static final int FIX_QUALITY = 4;
	public static final int SATELLITES = 5;
	public static final int HDOP = 6;
	public static final int MSL_ALTITUDE = 7;
	public static final int GEOD_SEP = 8;
	public static final int TRACK_ANGLE_TN = 12;
	public static final int SPEED_KMH = 13;
	

	/** Sentence fields. */
	public String[] fields = new String[14];
	
	/** Sentence to parse */
	public String sentence;
	
	/** Trimmed fields with empty fields for GPGGA sentences */
	public String[] ggaFields = new String[16];
	
	/** Boolean used by the NMEA parser. */
	public boolean waiting;
	
	/** Determines whether the parser thread is stopped. */
	public boolean stopped;
	
	
	public NmeaParser() { super(); }
	
	
	/**
	 * Starts the execution of the parser thread.
	**/
	public final void start() {
		stopped = false;
		new Thread(this).start();
	}
	
	/**
	 * Stops the execution of the parser thread.
	**/
	public final synchronized void stop() {
		stopped = true;
		sentence = "XXXXX";
		// The placeholder lets the woken run loop take a five-character type that matches neither
		// sentence type, before it sees stopped and exits.
		notify();
	}
	
	
	/**
	 * Sets all fields to null simultaneously.
	**/	
	public final void clearFields() {
		for (int i = 0; i < fields.length; i++)
			fields[i] = null;
	}
	
	/**
	 * Hands a sentence to the parser thread if it is waiting for one; otherwise the sentence is dropped.
	**/	
	public final synchronized void feedSentence(String str) {		
		// Only one sentence is taken per wait. run sets waiting before it waits, and this method
		// clears it, so sentences that arrive while one is being parsed are dropped.
		if (!waiting) 
			return;
		else
			waiting = false;
		sentence = str;		


		// Wake up thread that is waiting for data
		notify();
	}
	
	/** @see  Runnable#run */
	public final void run() {
		int comma;
		while (!stopped) {
			waiting = true;
			// Each time, get an notify signal which makes this thread wake up from wait state
			// No wait when a sentence (which clears waiting) or a stop came before it.
			synchronized (this) {try {while (waiting && !stopped) wait();} catch (Exception ex) {}}
			
			// Types of sentences to listen for:
			// GPGGA sentence provides time, position, fix type, and number of satellites
			// GPVTG provides track angles, and speed data  
			String type = sentence.length() < 5 ? "" : sentence.substring(0, 5);
			
			if (type.equals("GPGGA")) {				
				int field = 0, index = 0, oldIndex = 0;
				// Only the GPGGA update holds the lock on fields, so a reader that locks fields
				// sees these values written together.
				synchronized (fields) {
					// Splits on commas into at most 16 entries, turning empty fields into null.
					while (index < sentence.length() && field < ggaFields.length) {
						index = sentence.indexOf(',', oldIndex);
						if (index < 0)
							index = sentence.length();
						ggaFields[field] = sentence.substring(oldIndex, index);
							if(ggaFields[field].equals(""))
								ggaFields[field] = null;
						field++;
						oldIndex = index + 1;
					}									
					
					// Transfer values to fields to external fields
					fields[TYPE_CODE] = sentence;
					
					// Extract the time
					try {
						// Turns a "123519" time into "12:35:19". A missing or short time leaves
						// the previous value in place.
						fields[PRESENT_TIME] = ggaFields[1].substring(0, 2) + ":" + ggaFields[1].substring(2, 4) +
							":" + ggaFields[1].substring(4, 6);
					} catch (Exception ex) {}
					
					// Extract latitude and longitude
					fields[PRESENT_LAT] = parsePosition(ggaFields[2], ggaFields[3]);
					// ggaFields[3] and ggaFields[5] are the hemisphere letters that parsePosition uses
					// for the sign.
					fields[PRESENT_LON] = parsePosition(ggaFields[4], ggaFields[5]);
					
					fields[FIX_QUALITY] = ggaFields[6];
					fields[SATELLITES] = ggaFields[7];
					fields[HDOP] = ggaFields[8];
					fields[MSL_ALTITUDE] = ggaFields[9];			
					fields[GEOD_SEP] = ggaFields[11];
					fields[9] = ggaFields[13];
					fields[10] = ggaFields[14];
					fields[11] = ggaFields[15];
				}
			}
			
			// Extract speed info
			if (type.equals("GPVTG")) {			
				try { // parsing stops where a truncated sentence ends
					comma = sentence.indexOf(',');
					// The track angle is the text between the first and second commas.
					fields[TRACK_ANGLE_TN] = sentence.substring(comma+1, sentence.indexOf(',', comma+1));
					if (fields[TRACK_ANGLE_TN].equals("")) fields[TRACK_ANGLE_TN] = null;				
					// Moves past six more commas, so the speed is the seventh field after the type. In
					// "GPVTG,054.7,T,034.4,M,005.5,N,010.2,K" that is 010.2.
					for (int i = 0; i < 6; i++)
						comma = sentence.indexOf(',', comma+1);				
					fields[SPEED_KMH] = sentence.substring(comma+1, sentence.indexOf(',', comma+1));
					if (fields[SPEED_KMH].equals("")) fields[SPEED_KMH] = null;				
				} catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Converts the lat or lon fields to decimal degrees in a string.
	 * @param source Input string representing lat or lon value in degrees and decimal minutes.
	 * @param direction Input string representing the <i>hemisphere</i> 
	 * and retrieved after the <code>source</code> field.
	 * @return Position in decimal degrees (as a String object), or null if it cannot be parsed. 
	**/
	private static String parsePosition(String source, String direction) {
		int dotIndex;
		double degrees, minutes;
		try {
			dotIndex = source.indexOf('.');
			// The last two digits before the dot start the minutes. "4807.038" gives 48 degrees
			// and 7.038 minutes, so 48.1173, and S or W adds a minus sign.
			degrees = Double.parseDouble(source.substring(0, dotIndex-2));
			minutes = Double.parseDouble(source.substring(dotIndex-2));
			if (direction.equals("S") || direction.equals("W"))
				return "-" + (degrees + minutes/60);
			else
				return (degrees + minutes/60) + "";
		} catch (Exception ex) {
			// A null source or direction, or a value without a dot, throws and gives null.
			return null;
		}
	}
}
