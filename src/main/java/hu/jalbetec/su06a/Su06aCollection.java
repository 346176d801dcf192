/*
 * Tracks the connected devices through one shared instance, keyed by native handle. deviceArrived
 * wraps a new handle in a Su06a and stores it, and deviceRemoved takes it out and marks it
 * disconnected. deactivate runs that removal for every stored device before handing over to the
 * superclass. The static block sets dllLoaded before get() reads it, and get() uses it to decide
 * whether to start the native side and check its version.
 */
package hu.jalbetec.su06a;

import com.knorrbremse.esra.comm.ftdi.FTDIDeviceNotificationHandler;
import com.knorrbremse.util.LibraryLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Su06aCollection extends FTDIDeviceNotificationHandler {
	/**
	 * The initializer runs before the later static block in textual order, so a successful load
	 * there leaves this true.
	 */
	static boolean dllLoaded = false;

    private static Su06aCollection singleton;

    private Su06aCollection(String name) {
        super(name);
    }

    /**
     * Works on a copy, made under the lock, because deviceRemoved removes entries from the map
     * during the loop.
     */
    public void deactivate(boolean usingIt) {
        // We deactivate the Su06aCollection by removing SU's one by one.
        Vector toBeInformed;
        synchronized (devices) {
        	toBeInformed = new Vector(devices.values());
        }
        for (Iterator it = toBeInformed.iterator(); it.hasNext(); ) {
            Su06a su = (Su06a)it.next();
            deviceRemoved(su.getHandle());
        }
        super.deactivate(usingIt);
    }

    public synchronized static Su06aCollection get() {
        if (singleton == null) {
            singleton = new Su06aCollection("su06a");
            singleton.setDllLoaded(dllLoaded);

            if (dllLoaded) {
                singleton.initNativeImplementation();
                // Only the first five characters of the API version, "1.01.", must prefix the
                // native version; a mismatch is printed but the instance is still returned.
                if (!singleton.getNativeImplementationVersion().startsWith(singleton.getAPIVersion().substring(0,5))) {
                    System.out.println("Su06aCollection: ERROR: Incompatible native implementation found.");
                    System.out.println("Su06aCollection: SU06A Java API version:   "+singleton.getAPIVersion());
                    System.out.println("Su06aCollection: SU06A native API version: "+singleton.getNativeImplementationVersion());
                }
            }
        }
        return singleton;
    }

    private native void initNativeImplementation();

    private String nativeImplementationVersion = "0.00.00";
    public String getNativeImplementationVersion() {
        return nativeImplementationVersion;
    }

    public String getAPIVersion() {
        return "1.01.02";
    }

    protected native void activateDevice(String serial);
    protected native void deactivateDevice();

    private final HashMap devices = new HashMap(1);

    static {
		try {
		    LibraryLoader.load("SU06A");
		    dllLoaded = true;
		}
		catch(Throwable e) {
			e.printStackTrace();
			System.out.println("Su06aCollection: ERROR: Native SU06A API implementation could not be loaded.");
		}
	}

    protected void deviceArrived(int handle) {
        Su06a device = new Su06a(handle);

        synchronized (devices) {
            // A handle that is already stored is replaced without su06aRemoved being called on the
            // older object.
            devices.put(new Integer(handle), device);
        }

        deviceArrived();
    }

    private void deviceRemoved(int handle) {
    	Su06a device;

        synchronized (devices) {
        	device = (Su06a) devices.remove(new Integer(handle));
        }

        // The superclass notification runs even when the handle was not in the map.
        deviceRemoved();

        // Remove listeners etc. of the SU06A API class. Also mark it as disconnected state:
        if(device != null)
        	device.su06aRemoved();
    }

    public Vector getDevices() {
        synchronized (devices) {
        	return new Vector(devices.values());
        }
    }

    /**
     * Scans a snapshot comparing getHandle() instead of looking up the key, and returns null when
     * nothing matches.
     */
    Su06a getDevice(int handle) {
        Vector v;
        synchronized (devices) {
        	v = new Vector(devices.values());
        }

        Su06a result = null;

        for (int i = 0; i < v.size(); i++) {
            Su06a su06a = (Su06a)v.get(i);
            if (su06a.getHandle() == handle) {
                result = su06a;
                break;
            }
        }

        return result;
    }
}
