package app.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a {@link PowerManager#SCREEN_DIM_WAKE_LOCK} while active.
 */
public class WakeLockManager {

    public PowerManager.WakeLock wakeLock = null;
    public Context context;

    public WakeLockManager(Context ctx) {
        context = ctx;
    }

    /** Creates and acquires the wake lock if none exists yet. */
    public void acquire() {
        // Only one lock is ever created. A second acquire() while the field is set does nothing,
        // so calls do not stack and one release() is enough.
        if (wakeLock == null) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "com.example.common:MyWakeLock"
            );
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /** Releases the wake lock if held and nulls it to allow re-acquisition later. */
    public void release() {
        // The field is cleared only when the lock was held. That lets the next acquire() create
        // and take a fresh lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
