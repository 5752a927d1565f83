import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * A searcher for the services running in a remote Bluetooth device.
 */
public final class BluetoothServiceFinder implements Runnable, DiscoveryListener {
    public ServiceRecord []services;    // The list of discovered services
    public RemoteDevice device;         // The remote device to check
    public boolean searching;           // Whether we're still searching


    /**
     * Class constructor; starts a service search for the specified device.
     */
    public BluetoothServiceFinder(RemoteDevice device) {
        this.device = device;
        searching = true;

        new Thread(this).start();
    }

    public String getServiceUrl(int index) {
        if (services == null) {
            return null;
        }
        if (services.length <= index) {
            return null;
        }

        return this.services[index].getConnectionURL(0, false);
    }

    /**
     * Blocks until service search is complete.
     */
    public void awaitSearch() {
        while (searching) {
            Thread.yield();
        }
    }

    /**
     * The worker thread that performs the actual searching.
     */
    public void run() {
        try {
            DiscoveryAgent agent = LocalDevice.getLocalDevice()
                                              .getDiscoveryAgent();

            // Search for the Serial Port service
            agent.searchServices(null,
                                 new UUID[] { new UUID(0x1101) },
                                 this.device, this);
        } catch (Exception e) {
            System.out.println ("BTServices.run: " + e);
            searching = false;
        }
    }


    /**
     * The callback invoked when there are some services discovered.
     */
    public void servicesDiscovered(int transID, ServiceRecord []records) {
        if (services != null) { // keep the records of earlier callbacks
            ServiceRecord[] all = new ServiceRecord[services.length + records.length];
            System.arraycopy(services, 0, all, 0, services.length);
            System.arraycopy(records, 0, all, services.length, records.length);
            records = all;
        }
        this.services = records;
    }


    /**
     * The callback invoked when the search has been completed.
     */
    public void serviceSearchCompleted(int transID, int reply) {
        this.searching = false;
    }


    public void deviceDiscovered(RemoteDevice remDev, DeviceClass dc) {
    }

    public void inquiryCompleted(int discType) {
    }
}
