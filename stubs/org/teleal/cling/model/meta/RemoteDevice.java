/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. A device found on the network, with the URL of its description.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public class RemoteDevice extends Device {
    private final String descriptorURL;

    public RemoteDevice(String udn, DeviceType type, DeviceDetails details, String descriptorURL) {
        super(udn, type, details);
        this.descriptorURL = descriptorURL;
    }
}
