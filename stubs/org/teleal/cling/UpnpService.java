/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * A running UPnP stack: its registry, control point and network router.
 */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;

public interface UpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();

    Router getRouter();

    void shutdown();
}
