/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. A device that this app itself offers.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public class LocalDevice extends Device {
    public LocalDevice(String udn, DeviceType type, DeviceDetails details) {
        super(udn, type, details);
    }
}
