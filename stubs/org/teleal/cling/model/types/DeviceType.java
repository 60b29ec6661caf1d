/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. A device type, e.g. urn:schemas-upnp-org:device:MediaServer:1 has type "MediaServer".
 */
package org.teleal.cling.model.types;

public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Reads "urn:NAMESPACE:device:TYPE:VERSION"; null when it is none. */
    public static DeviceType valueOf(String s) {
        String[] p = s == null ? new String[0] : s.trim().split(":");
        if (p.length != 5 || !p[0].equals("urn") || !p[2].equals("device")) {
            return null;
        }
        try {
            return new DeviceType(p[1], p[3], Integer.parseInt(p[4]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
