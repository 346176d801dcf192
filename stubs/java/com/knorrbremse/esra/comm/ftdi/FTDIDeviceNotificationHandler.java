package com.knorrbremse.esra.comm.ftdi;

/**
 * Stand-in for the framework that notices FTDI USB devices and hands them to a named handler,
 * which cannot be had here. activate(serial) does the framework's part when a unit with that
 * serial is plugged in.
 */
public abstract class FTDIDeviceNotificationHandler {
    private final String name;
    private boolean dllLoaded;

    protected FTDIDeviceNotificationHandler(String name) {
        this.name = name;
    }

    public void setDllLoaded(boolean dllLoaded) {
        this.dllLoaded = dllLoaded;
    }

    protected abstract void activateDevice(String serial);

    protected abstract void deactivateDevice();

    public void activate(String serial) {
        if (dllLoaded) {
            activateDevice(serial);
        }
    }

    public void deactivate(boolean usingIt) {
        if (dllLoaded) {
            deactivateDevice();
        }
    }

    protected void deviceArrived() {
        System.out.println(name + ": device arrived");
    }

    protected void deviceRemoved() {
        System.out.println(name + ": device removed");
    }
}
