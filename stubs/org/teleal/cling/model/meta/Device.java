/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. A UPnP device: its unique id (UDN), type and details.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public abstract class Device {
    private final String udn;
    private final DeviceType type;
    private final DeviceDetails details;

    protected Device(String udn, DeviceType type, DeviceDetails details) {
        this.udn = udn;
        this.type = type;
        this.details = details;
    }

    public String getUdn() {
        return udn;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && o.getClass() == getClass() && ((Device) o).udn.equals(udn);
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + udn + " " + type;
    }
}
