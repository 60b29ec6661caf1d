/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. A network side that can be switched on and off; searches go out only while it is on.
 */
package org.teleal.cling.transport;

public interface SwitchableRouter extends Router {
    boolean enable();

    boolean disable();
}
