/*
 * Runs a thread that flashes the display backlight every OptionsForm.flashDelay seconds, rereading
 * the delay on each cycle. While the delay is zero or less, it checks again every three seconds.
 * stop only raises the flag, so the thread ends after its current sleep.
 */
import javax.microedition.lcdui.Display;

/**
 * Class that periodically calls the flashBacklight method.
 */
public final class BacklightFlasher implements Runnable {
	
	/** Display on which <code>flashBacklight()</code> is called */
	public Display display;

	/** Determines whether thread is stopped */
	public boolean stopped;
	
	/** Worker thread that runs periodically */
	public Thread thread;
	
	
	/**
	 * Creates the flasher and starts its thread.
	 * @param display The display whose backlight is flashed.
	 */
	public BacklightFlasher(Display display) {
		super();
		this.display = display;
		
		// Start runnable or flash method
		restart();
	}
	
	/**
	 * Stops execution of the waiting thread.
	**/
	public final void stop() {
		stopped = true;
	}
	
	/** Stops and restarts execution of the waiting thread. */
	private void restart() {
		stopped = true;
		// join waits for the previous thread to finish its current sleep before a new one starts.
		// On the first call there is no thread to join.
		try {if (thread != null) thread.join();} catch (InterruptedException iex) {}
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}		
	

	/** Thread which starts continuous execution of threads */
    public final void run() {
		while (!stopped) {

			// Flash delay set: repeatedly flash (and wait the flash delay)
			if (OptionsForm.flashDelay > 0) {
				display.flashBacklight(1);
				try {Thread.sleep(OptionsForm.flashDelay * 1000);} catch (InterruptedException iex) {}
			}
			
			// Runnable not stopped: repeatedly check flash delay 
			else
				try {Thread.sleep(3000);} catch (InterruptedException iex) {}
		}
		System.out.println("FlashBacklight.run: finished execution");
    }
}
