/*
 * Stand-in for Tencent mars xlog's Log facade (the real library is native code that is not served).
 * Only the members that the app calls. With no LogImp set, lines go to android.util.Log.
 */
package com.tencent.mars.xlog;

public class Log {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    public static final int LEVEL_NONE = 6;

    /** Where the static calls go. */
    public interface LogImp {
        void logWrite(int level, String tag, String msg);
    }

    private static volatile LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static LogImp getImpl() {
        return logImp;
    }

    public static void v(String tag, String format, Object... args) { write(LEVEL_VERBOSE, tag, format, args); }
    public static void d(String tag, String format, Object... args) { write(LEVEL_DEBUG, tag, format, args); }
    public static void i(String tag, String format, Object... args) { write(LEVEL_INFO, tag, format, args); }
    public static void w(String tag, String format, Object... args) { write(LEVEL_WARNING, tag, format, args); }
    public static void e(String tag, String format, Object... args) { write(LEVEL_ERROR, tag, format, args); }
    public static void f(String tag, String format, Object... args) { write(LEVEL_FATAL, tag, format, args); }

    private static void write(int level, String tag, String format, Object... args) {
        String msg = format == null ? "" : format;
        if (args != null && args.length > 0) {
            try {
                msg = String.format(format, args);
            } catch (RuntimeException ignored) {
                // a message with % signs but no format: keep it as it is
            }
        }
        LogImp imp = logImp;
        if (imp != null) {
            imp.logWrite(level, tag, msg);
        } else {
            android.util.Log.println(Math.min(android.util.Log.ASSERT, level + 2), String.valueOf(tag), msg);
        }
    }
}
