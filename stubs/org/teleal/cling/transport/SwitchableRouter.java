/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * A network side that can be switched on.
 */
package org.teleal.cling.transport;

public interface SwitchableRouter extends Router {
    boolean enable();
}
