/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * A device that this app itself offers.
 */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device {
    public LocalDevice(org.jupnp.model.meta.LocalDevice device) {
        super(device);
    }
}
