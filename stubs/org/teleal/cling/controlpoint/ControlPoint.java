/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * Sends searches; what answers lands in the registry.
 */
package org.teleal.cling.controlpoint;

public interface ControlPoint {
    /** Searches the LAN (SSDP multicast) for all devices. */
    void search();

    /** Searches one host (SSDP unicast) for all devices. */
    void search(String host);
}
