import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Searches for nearby Bluetooth devices.
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener {
	
	public Vector devices;
	public Vector deviceNames;
	public boolean searching = true;
	
	// constructor
	public BluetoothScanner() {
		devices = new Vector();
		deviceNames = new Vector();
		new Thread(this).start();
	}
	
	/**
	 * Get an object of the device from the vector
	 */
	public final RemoteDevice getDevice(int index) {
		return (RemoteDevice) devices.elementAt(index);
	}
	
	// waits until search is completed
	public final void waitForSearch() {
		while (searching) {
			Thread.yield();
		}
	}

	public final void run() {
		
		try {
			// get the local device
			LocalDevice local = LocalDevice.getLocalDevice();
			
			// get the agent and start searching the devices
			DiscoveryAgent agent = local.getDiscoveryAgent();
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			
		} catch (Exception e) {
			System.out.println("BTDevices.run: " + e);
			searching = false;
		}
	}

	/**
	 * Store the detected devices in a vector
	 */
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass deviceClass) {
		try {
			deviceNames.addElement(btDevice.getFriendlyName(false));
			devices.addElement(btDevice);
			
		} catch (Exception e) {
			System.out.println("BTDevice.deviceDiscovered: " + e);
		}
	}

	public final void inquiryCompleted(int discType) {
		searching = false;
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] records) { }

	public final void serviceSearchCompleted(int transID, int respCode) { }
}
