/*
 * Reads NMEA text from a stream connection in a background thread and passes each complete
 * sentence to the NmeaParser, whose field array the screens share. startReading restarts the
 * parser, clears its fields, waits for any previous reader thread to finish, and then starts a new
 * one. stopReading sets the flag that ends the loop and stops the parser. The loop reconnects
 * after an end of stream or any error, pausing one second between attempts.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class GpsReader implements Runnable
{  
  public NmeaParser parser;
  public String url;
  public Thread thread;
  public boolean stopped;
   
  
  public GpsReader() {
    parser = new NmeaParser();
  }
  
  
  public final void startReading(String gpsUrl) { 
    parser.start();
    parser.clearFields();
    if (gpsUrl == null) return;
    url = gpsUrl;
    stopped = true;
    // Waits for the old thread to see stopped, so the old reader ends before the new one starts.
    try { if (thread != null) thread.join(); }
    catch (InterruptedException ie) { }
    stopped = false;   
    thread = new Thread(this);
    thread.start();
  }  
    
  
  public final boolean isRunning() {
    if (thread != null && thread.isAlive()) { return true; }
    return false;
  }
  
  
  public final String[] getSentences() {    
    // Returns the parser's array itself. Callers keep this reference and re-read its slots.
    return parser.fields;   
  }
  
  
  public final void stopReading() {
    stopped = true;
    parser.stop();    
  }
  
    
  public final void run() {
    while ( !stopped) {
      StreamConnection connection = null;
      InputStream inputStream = null;  
      try {
        connection = (StreamConnection) Connector.open(url);
        inputStream = connection.openInputStream();
        StringBuffer buffer = new StringBuffer();
        // read stream      
        int c;
        do {
          // read next char        
          c = inputStream.read();
          // remove last 2 characters between sentences (\r \n sequence)
          buffer.append((char)c);
          if (c == '$') {
            if (parser.waiting && (buffer.length() > 5)) {
              // At each '$' the buffer holds the previous sentence body plus CR, LF and this '$'.
              // Dropping the last 3 characters leaves, for example, 'GPGGA,...*47'. Sentences are
              // skipped unless the parser is waiting.
              parser.feedSentence(buffer.toString().substring(0, buffer.length()-3));
            }
            buffer.delete(0, buffer.length());
          }
        } while ((c != -1) && !stopped);
      }
      catch (Exception e) { System.out.println("GPS: " + e); }
      finally {
        try { inputStream.close(); } 
        catch (Exception e) { } 
        try { connection.close(); } 
        catch (Exception e) { } 
      }
      // wait before reconnecting
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException ie) { }
    }
  }

}

// end of class
