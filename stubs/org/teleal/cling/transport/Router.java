/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. The network side of the stack.
 */
package org.teleal.cling.transport;

public interface Router {
    boolean isEnabled();
}
