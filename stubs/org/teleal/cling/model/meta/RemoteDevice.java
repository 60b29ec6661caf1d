/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * A device found on the network.
 */
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device {
    public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
        super(device);
    }
}
