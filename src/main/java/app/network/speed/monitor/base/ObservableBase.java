package app.network.speed.monitor.base;

import java.util.Observable;

/**
 * A monitor that observers subscribe to. start() and stop() are idempotent; a subclass either
 * registers its receiver (register/unregister) or overrides startMonitor/stopMonitor.
 */
public abstract class ObservableBase extends Observable {
    public boolean started = false;

    public synchronized void start() {
        if (started) return;
        started = true;
        startMonitor();
    }

    public synchronized void stop() {
        if (!started) return;
        started = false;
        stopMonitor();
    }

    public void startMonitor() {
        register();
    }

    public void stopMonitor() {
        unregister();
    }

    public void register() {
    }

    public void unregister() {
    }
}
