/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * A device type, e.g. urn:schemas-upnp-org:device:MediaServer:1 has type "MediaServer".
 */
package org.teleal.cling.model.types;

public class DeviceType {
    private final org.jupnp.model.types.DeviceType type;

    public DeviceType(org.jupnp.model.types.DeviceType type) {
        this.type = type;
    }

    public String getType() {
        return type.getType();
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
