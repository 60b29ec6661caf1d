/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call, handed on to the served jUPnP (org.jupnp, Cling's continuation).
 * The devices known now, and who hears of changes.
 */
package org.teleal.cling.registry;

public interface Registry {
    void addListener(RegistryListener listener);

    void removeListener(RegistryListener listener);

    void removeAllRemoteDevices();
}
