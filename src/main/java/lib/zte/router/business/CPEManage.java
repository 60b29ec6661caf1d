/*
 * Keeps one process-wide holder, made lazily under a lock, for the router the app is working with
 * now.
 */
package lib.zte.router.business;

/**
 * Holds the router that the app works with now.
 */
public class CPEManage {

    public static CPEManage instance;
    /**
     * Volatile, so that a device set on one thread is seen by readers on other threads.
     */
    public volatile CPEDevice currentCPEDevice;

    public static synchronized CPEManage getInstance() {
        if (instance == null) {
            instance = new CPEManage();
        }
        return instance;
    }

    public CPEDevice getCurrentCPEDeivce() {
        return currentCPEDevice;
    }

    public void setCurrentCPEDevice(CPEDevice device) {
        currentCPEDevice = device;
    }
}
