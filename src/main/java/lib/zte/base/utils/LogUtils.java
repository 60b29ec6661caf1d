package lib.zte.base.utils;

import com.tencent.mars.xlog.Log;

/**
 * The SDK's log helper: debug and error lines go to the app's logger.
 */
public class LogUtils {

    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void loge(String tag, String msg, Throwable tr) {
        Log.e(tag, msg + (tr == null ? "" : ": " + android.util.Log.getStackTraceString(tr)));
    }
}
