/*
 * HttpRequestThread runs one request to a tag server on a worker thread, and the thread's name
 * picks the request type. query and send store their arguments in shared fields, start the worker
 * and join it, so the caller blocks until the request ends. Both methods are synchronized, so two
 * callers cannot overwrite each other's fields mid-request. fetch sends latitude, longitude and
 * radius, then turns each non-empty line of the reply into a Tag in results. post sends
 * hex-encoded content and ignores the reply.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread that handles an HTTP transaction
 */
public final class HttpRequestThread implements Runnable {

	/**
	 * Holds the last thread started; query and send join it.
	 */
	public Thread worker;
	public String baseUrl, latitude, longitude, content;
	public int radius;
	public Vector results;
	
	/*
	 * Constructor
	 */
	public HttpRequestThread(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Starts a fetch with whatever the fields currently hold and returns at once, so results must
	 * be read later.
	 */
	public final void start() {
		worker = new Thread(this, "GET");
		worker.start();
	}
	
	/*
	 * Start the query transaction
	 */
	public final synchronized Vector query(String latitude, String longitude, int radius) {

		// Missing coordinates return null without any request, the same value a failed fetch
		// gives.
		if (latitude == null || longitude == null) {
			return null;
		}
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		
		worker = new Thread(this, "GET");
		worker.start();
		try {
			// wait until thread finishes
			worker.join();
		} catch (InterruptedException e) { }

		return results;
	}
	
	/*
	 * Start the send transaction
	 */
	public final synchronized void send(String latitude, String longitude, String content) {
		
		if (latitude == null || longitude == null) {
			return;
		}
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.content = content;
		
		worker = new Thread(this, "SET");
		worker.start();
		try {
			// wait until thread finishes
			worker.join();
		} catch (InterruptedException e) { }
	}
	
	/*
	 * Depending on the thread's name, fetch or post
	 **/
	public final void run() {
		
		// endsWith matches even when the runtime prefixes the name; any name not ending in GET
		// posts.
		if (Thread.currentThread().getName().endsWith("GET")) { // MicroEmulator prefixes "MIDletThread-"
			fetch();
		}
		else {
			post();
		}
	}

	private void fetch() {
		
		HttpConnection c = null;
		DataInputStream dis = null;
		int length;
		String url = baseUrl + "?lat=" + latitude + "&lon=" + longitude +
			"&radius=" + radius;
		
		byte response[] = null;
		
		try {
			c = (HttpConnection)Connector.open(url);
			length = (int)(c.getLength());
			// a length of -1 (none given, as in a chunked answer): read up to the end
			dis = new DataInputStream(c.openInputStream());
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// With a known length it reads exactly that many bytes, e.g. 1500 as 1024 then 476. If
			// the stream ends early, EOFException leaves response null.
			while (length < 0 || buffer.size() < length) {
				int n = dis.read(chunk, 0, length < 0 ? chunk.length : Math.min(chunk.length, length - buffer.size()));
				if (n == -1) {
					if (length < 0) {
						break;
					}
					throw new EOFException();
				}
				buffer.write(chunk, 0, n);
			}
			response = buffer.toByteArray();
		}
		catch (Exception e) {
			// any exception means there's no data
			results = null;
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				
				if (c != null) {
					c.close();
				}
			}
			catch (IOException e) { }
		}
		
		// Every fetch resets results: null on failure, otherwise one Tag per non-empty line, e.g.
		// "a\n\nb\n" gives two tags.
		results = (response == null) ? null : new Vector();
		
		if (response != null) {
			String[] tags = split(new String(response), '\n');
			
			for (int i = 0; i < tags.length; i++) {
				if (tags[i] != null && !tags[i].equals("")) {
					results.addElement(new Tag(tags[i]));
				}
			}
		}
	}

	private void post() {
		
		String url = baseUrl + "?lat=" + latitude + "&lon=" + longitude +
			"&content=" + GeoUtils.toHex(content);
		
		HttpConnection c = null;
		
		try {
			c = (HttpConnection)Connector.open(url);
			// Asking for the response code makes the request actually go out; the body is never
			// read.
			c.getResponseCode();
		}
		catch (Exception e) {
			LogForm.getInstance().log("Tag not sent to the tag server: " + e);
		}
		finally {
			
			try {
				if (c != null) {
					c.close();
				}
			}
			catch (IOException e) { }
		}
	}

	/* Split a string into a string array given a delimiter */
	private static String[] split(String original, char delimiter) {

		if (original == null) {
			return null;
		}
		
		// count how many times the delimiter appears
		int count = 0, pos = 0;
		// The array gets one more slot than there are delimiters, so "a\nb\n" splits into "a", "b"
		// and "".
		for (int i = 0; i < original.length(); i++) {
			if (original.charAt(i) == delimiter) {
				count++;
			}
		}

		// split
		String[] result = new String[count + 1];
		for (int i = 0; i < result.length; i++)
		{
			int start = pos;
			pos = original.indexOf(delimiter, pos);

			if (pos == -1) {
				pos = original.length();
			}

			result[i] = original.substring(start, pos);
			// Moves past the delimiter so the next piece starts after it.
			pos++;
		}

		return result;
	}
}
