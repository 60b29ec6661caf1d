/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, writes a
 * text report to a crash log directory before handing control on. init stores the context and
 * remembers the previous default handler; it must run before a crash, because collectDeviceInfo
 * reads that stored context. On an uncaught exception, handleException fills deviceInfo with the
 * package version and Build fields, and saveCrashLog writes those entries plus the stack traces to
 * a timestamped file. After that, the registered app-exit listener runs if one exists; otherwise
 * the previous handler receives the exception.
 */
package lib.zte.homecare.okhttp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lib.zte.homecare.Log.NewLog;
import lib.zte.homecare.ZTEHomecareSDK;

public class CrashHandlerSDK implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";
    public static CrashHandlerSDK  instance;
    public Context context;
    /**
     * The default handler that was in place before init, kept so that exceptions can still be
     * passed on to it.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandlerSDK getInstance() {
        if (instance == null) {
            instance = new CrashHandlerSDK();
        }
        return instance;
    }

    /**
     * Shared between collectDeviceInfo, which fills it, and saveCrashLog, which reads it; a second
     * crash overwrites keys with the same name instead of adding new ones.
     */
    public final Map<String, String> deviceInfo = new HashMap<>();
    /**
     * Produces the local-time part of crash file names, with dashes between fields so the names
     * contain no colons or spaces.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Uses the external storage root only when its state equals MEDIA_MOUNTED and the directory
     * exists; otherwise it uses the app's internal files directory, taken from ZTEHomecareSDK's
     * context rather than the one stored by init. Both paths end in "/crashlog/", so a file name
     * can be appended directly.
     */
    public final String crashDirectory() {

        String sdcardmounted = Environment.MEDIA_MOUNTED;
        String storageState = Environment.getExternalStorageState();
        boolean available = Environment.getExternalStorageDirectory().exists();

        if (sdcardmounted.equals(storageState) && available) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/crashlog/";
        } else {
            return ZTEHomecareSDK.getContext().getFilesDir().getAbsolutePath() +
                    "/crashlog/";
        }
    }

    /**
     * Returns false only for a null throwable, which lets uncaughtException hand it to the
     * previous handler; otherwise it returns true even when writing the file fails, because
     * saveCrashLog's result is ignored.
     */
    public final boolean handleException(final Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        collectDeviceInfo(context);
        saveCrashLog(throwable);
        return true;
    }

    public void collectDeviceInfo(final Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Only NameNotFoundException is caught here; a null context would throw a
            // NullPointerException that escapes this method.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                // A missing versionName is recorded as the text "null", and versionCode is turned
                // into text by string concatenation.
                String versionName = packageInfo.versionName == null
                        ? "null" : packageInfo.versionName;
                String versionCode = "" + packageInfo.versionCode;
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
        // Reads every declared field of Build statically with get(null); a field whose value is
        // null makes toString throw, and the per-field catch skips just that field.
        Field[]fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                NewLog.debug(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                NewLog.debug(TAG, "an error occured when collect crash info");
            }
        }
    }

    public final String saveCrashLog(final Throwable throwable){
        // The report lists the device info first, one "key=value" line per entry in HashMap order,
        // and then the stack traces.
        StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> entry : deviceInfo.entrySet()){
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        // After the top-level trace, each cause in the chain is printed again as a trace of its
        // own, although printStackTrace already includes the "Caused by" sections.
        for (Throwable cause = throwable.getCause();
             cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }
        printWriter.close();
        String result = writer.toString();

        sb.append(result);
        FileOutputStream outputStream = null;
        try {
            // The name combines the formatted time with the raw milliseconds, so two crashes in
            // the same second still get different files.
            long timestamp = System.currentTimeMillis();
            String fileName = "crash-" + dateFormat.format(new Date()) +
                    "-" + timestamp + ".txt";
            String path = crashDirectory();
            File dir = new File(path);
            // The result of mkdirs is not checked; if the directory cannot be made, the file
            // creation or the stream opening throws, and the catch below logs it.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File logFile = new File(path + fileName);
            if (!logFile.exists()){
                logFile.createNewFile();
            }
            outputStream = new FileOutputStream(logFile);
            // getBytes uses the platform default charset.
            outputStream.write(sb.toString().getBytes());
            // Returns only the bare file name, not the full path; null is returned when any step
            // in the try block throws.
            return fileName;
        } catch (Exception e){
            Log.e(TAG, "an error occured while writing file...", e);
        } finally {
            // The stream is closed in every case; a failure while closing is printed and never
            // propagates.
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    public void init(Context context) {

        this.context = context;
        // The current default handler is read before this one replaces it; otherwise
        // defaultHandler would point back to this object.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // A false result happens only for a null throwable; in that case, if there is no previous
        // handler, the code falls through to the listener logic below.
        if(!handleException(e)){
            if (defaultHandler != null) {
                // 如果用户没有处理则让系统默认的异常处理器来处理
                defaultHandler.uncaughtException(t, e);
                return;
            }
        }
        // When a listener is registered, onExit runs and the previous handler is not called;
        // without one, the previous handler receives the exception if it exists.
        if(ZTEHomecareSDK.getAppExitListener() != null){
            ZTEHomecareSDK.getAppExitListener().onExit();
        } else if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
