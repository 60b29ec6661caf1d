package lib.zte.homecare.Log;

import android.content.Context;

import com.tencent.mars.xlog.Log;

/**
 * The SDK's debug log switch. While the console is open, debug lines go to the log; otherwise they
 * are dropped.
 */
public class NewLog {
    private static boolean bConsole = false;

    public static void debugfileopen(Context context, boolean console) {
        bConsole = console;
    }

    public static void debugConsoleClose() {
        bConsole = false;
    }

    public static boolean isbConsole() {
        return bConsole;
    }

    public static void debug(String tag, String msg) {
        if (bConsole) {
            Log.d(tag, msg);
        }
    }
}
