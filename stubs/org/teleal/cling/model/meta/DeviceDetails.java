/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * What a device's description says about it.
 */
package org.teleal.cling.model.meta;

public class DeviceDetails {
    private final org.jupnp.model.meta.DeviceDetails details;

    public DeviceDetails(org.jupnp.model.meta.DeviceDetails details) {
        this.details = details;
    }

    public String getSerialNumber() {
        return details.getSerialNumber();
    }

    @Override
    public String toString() {
        return details.toString();
    }
}
