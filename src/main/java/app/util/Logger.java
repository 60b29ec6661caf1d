package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The engine's log: every line goes to logcat when consoleEnabled is set, and is appended to the
 * log file (set by setLogFile or init) when fileEnabled is set. Messages may be text or a
 * Throwable, whose stack trace is logged.
 */
public class Logger {
    public static boolean consoleEnabled = true;
    public static boolean fileEnabled = false;
    public static boolean verboseEnabled = false;
    public static String logFile = null;
    public static long maxFileSize = 1024 * 1024;
    public static String key = "";

    /** Keeps the key that identifies this installation's log; it heads every file written. */
    public static void setup(String logKey) {
        key = logKey == null ? "" : logKey;
    }

    /** sizeMb bounds the file: a longer file is started afresh, or kept whole when append is false. */
    public static void setLogFile(String path, int sizeMb, boolean append) {
        logFile = path;
        maxFileSize = sizeMb * 1024L * 1024L;
        File f = new File(path);
        if (!append && f.exists()) f.delete();
    }

    public static void init(String path, boolean enableFile) {
        setLogFile(path, 1, true);
        fileEnabled = enableFile;
    }

    public static void debug(String tag, Object msg) { write(Log.DEBUG, tag, msg); }
    public static void d(String tag, Object msg) { write(Log.DEBUG, tag, msg); }
    public static void log(String tag, Object msg) { write(Log.DEBUG, tag, msg); }
    public static void info(String tag, Object msg) { write(Log.INFO, tag, msg); }
    public static void i(String tag, Object msg) { write(Log.INFO, tag, msg); }
    public static void warn(String tag, Object msg) { write(Log.WARN, tag, msg); }
    public static void error(String tag, Object msg) { write(Log.ERROR, tag, msg); }
    public static void e(String tag, Object msg) { write(Log.ERROR, tag, msg); }
    public static void exception(String tag, Object msg) { write(Log.ERROR, tag, msg); }
    public static void logException(String tag, Object msg) { write(Log.ERROR, tag, msg); }

    private static void write(int level, String tag, Object msg) {
        if (level == Log.DEBUG && !verboseEnabled && !consoleEnabled) return;
        String text;
        if (msg instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) msg).printStackTrace(new PrintWriter(sw));
            text = sw.toString();
        } else {
            text = String.valueOf(msg);
        }
        if (consoleEnabled) Log.println(level, tag, text);
        if (fileEnabled && logFile != null) appendToFile(tag, text);
    }

    private static synchronized void appendToFile(String tag, String text) {
        File f = new File(logFile);
        boolean fresh = !f.exists() || f.length() > maxFileSize;
        try (FileWriter w = new FileWriter(f, !fresh)) {
            if (fresh && !key.isEmpty()) w.write("# " + key + "\n");
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            w.write(time + " " + tag + ": " + text + "\n");
        } catch (Exception ignore) {
            // the log must never break the caller
        }
    }
}
