/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. What a device's description says about it.
 */
package org.teleal.cling.model.meta;

public class DeviceDetails {
    private final String friendlyName;
    private final String serialNumber;

    public DeviceDetails(String friendlyName, String serialNumber) {
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "(DeviceDetails) " + friendlyName + ", serial " + serialNumber;
    }
}
