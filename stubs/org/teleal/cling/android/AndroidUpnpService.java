/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * The binder of the UPnP service that an Android client binds to.
 */
package org.teleal.cling.android;

import org.teleal.cling.UpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {
    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
