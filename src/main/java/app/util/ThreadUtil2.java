package app.util;

import android.os.SystemClock;

/**
 * Sleeping and clocks. now() is the monotonic clock that the tasks compare with
 * SystemClock.elapsedRealtime(); nowMs() and the currentTime forms are wall-clock milliseconds.
 */
public class ThreadUtil2 {
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static long nowMs() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
