package lib.zte.router.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import lib.zte.router.ZTERouterSDK;

/**
 * Shows a short notice to the user, from any thread.
 */
public class ZNotify {

    public static void Notify(final String info) {
        if (ZTERouterSDK.getContext() == null || info == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(ZTERouterSDK.getContext(), info, Toast.LENGTH_SHORT).show());
    }
}
