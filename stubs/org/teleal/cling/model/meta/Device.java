/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * A UPnP device: its type and details; two wrappers of one device are equal.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public abstract class Device {
    private final org.jupnp.model.meta.Device<?, ?, ?> device;

    protected Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    public DeviceType getType() {
        return new DeviceType(device.getType());
    }

    public DeviceDetails getDetails() {
        return new DeviceDetails(device.getDetails());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && ((Device) o).device.equals(device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
