/*
 * Holds the SDK's process-wide state in static fields: application context, listeners, login token
 * and account, server settings, user agent and an account-error flag. init must run first because
 * getRawID, getString and setDebugLog read the context it stores, and ServerAPI is set up from it.
 * resetResource clears only the login state; the context, server info and listeners stay as they
 * are.
 */
package lib.zte.homecare;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Calendar;

import lib.zte.homecare.Log.NewLog;
import lib.zte.homecare.entity.Login.SigninInfo;
import lib.zte.homecare.entity.ServerInfo;
import lib.zte.homecare.okhttp.APPExitListener;
import lib.zte.homecare.okhttp.ServerAPI;
import lib.zte.homecare.resContainer.ResContainer;

public class ZTEHomecareSDK {

    public static Context context;
    public static AppErrorListener errorListener;
    public static String accountId = "";

    public static SigninInfo signinInfo;

    public static ServerInfo serverInfo;
    public static ServerInfo serverInfoUac;
    public static String accessToken;

    public static String userAgent = "";

    public static String devName = "";

    public static boolean isChina = true;

    /**
     * -1 means not yet set; init fills it from the device's time zone only while it still holds
     * -1.
     */
    public static long timeOffsetInSecond = -1l;

    public static APPExitListener appExitListener;

    /**
     * Changed only through setAccountError, so that just one caller sees the change from false to
     * true.
     */
    public static boolean accountError = false;

    public static boolean responseCodeSwitch = true;

    /**
     * Accepts only values starting with "http:" or "https:". For example, "example.com" returns
     * false and leaves ServerAPI's host unchanged.
     */
    public static boolean changeServerHost(String hostname) {
        if (TextUtils.isEmpty(hostname)) {
            return false;
        }

        if (!(hostname.startsWith("http:") || hostname.startsWith("https:"))) {
            return false;
        }
        ServerAPI.setHOSTNAME(hostname);
        return true;
    }

    /**
     * The new host is applied before the old one is checked. A false result can therefore come
     * after the host has already changed. The old host is stored only when both values are valid.
     */
    public static boolean changeServerHost(String hostname, String oldHostName) {
        if (TextUtils.isEmpty(hostname)) {
            return false;
        }

        if (!(hostname.startsWith("http:") || hostname.startsWith("https:"))) {
            return false;
        }

        ServerAPI.setHOSTNAME(hostname);

        if (TextUtils.isEmpty(oldHostName)) {
            return false;
        }

        if (!(oldHostName.startsWith("http:") || oldHostName.startsWith("https:"))) {
            return false;
        }

        ServerAPI.setOldHostname(oldHostName);
        return true;
    }

    /**
     * A null token is replaced by "" and stored, so after resetResource this returns "" rather
     * than null.
     */
    public static String getAccessToken() {
        if (accessToken == null) {
            accessToken = "";
        }
        return accessToken;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static APPExitListener getAppExitListener() {
        return appExitListener;
    }

    public static Context getContext() {
        return context;
    }

    public static String getDevName() {
        return devName;
    }

    public static AppErrorListener getErrorListener() {
        return errorListener;
    }

    public static int getRawID(String path) {
        return ResContainer.getInstence().getRawID(context, path);
    }

    public static boolean getResponseCodeSwitch() {
        return responseCodeSwitch;
    }

    public static SigninInfo getSigninfo() {
        return signinInfo;
    }

    public static String getString(String strMsg) {
        return ResContainer.getInstence().getString(context, strMsg);
    }

    /**
     * Created lazily and kept; after setServerInfo(null) the next call creates a fresh, empty
     * instance.
     */
    public static ServerInfo getServerInfo() {
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
        }
        return serverInfo;
    }

    public static ServerInfo getServerInfoUac() {
        if (serverInfoUac == null) {
            serverInfoUac = new ServerInfo();
        }
        return serverInfoUac;
    }

    public static long getTimeOffsetInSecond() {
        return timeOffsetInSecond;
    }


    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Stores the application context rather than the one passed in. ZONE_OFFSET is in
     * milliseconds, so UTC+8 gives 28800000 / 1000 = 28800 seconds. The user agent takes the form
     * "Homecare/<versionName> (<model>;Android <release>)". Any exception, such as a null context,
     * returns false, and fields already set before the failure stay set.
     */
    public static boolean init(Context context, AppErrorListener appErrorListener, String devName) {
        try {
            setContext(context.getApplicationContext());
            ServerAPI.initInstance(getContext());
            setErrorListener(appErrorListener);
            if (getTimeOffsetInSecond() == -1) {
                timeOffsetInSecond = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000;
            }
            userAgent = "Homecare/" + ZTEHomecareSDK.context.getPackageManager().getPackageInfo(ZTEHomecareSDK.context.getPackageName(), 0).versionName + " (" + Build.MODEL + ";" + "Android " + Build.VERSION.RELEASE + ")";
            accountError = false;
            ZTEHomecareSDK.devName = devName;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void resetResource() {
        setAccessToken(null);
        setAccountId("");
        setSigninfo(null);
    }

    public static void setAccessToken(String accessToken) {
        ZTEHomecareSDK.accessToken = accessToken;
    }

    /**
     * Synchronized so that two threads reporting an error at once cannot both get true. Raising
     * the flag returns true only when it was clear before; clearing it always returns true.
     */
    public static synchronized boolean setAccountError(boolean bAccountError) {
        boolean result = false;
        if (bAccountError) {
            if (!accountError) {
                accountError = true;
                result = true;
            }
        } else {
            accountError = false;
            result = true;
        }
        return result;
    }

    public static void setAccountId(String accountId) {
        ZTEHomecareSDK.accountId = accountId;
    }

    public static void setAppExitListener(APPExitListener appExitListener) {
        ZTEHomecareSDK.appExitListener = appExitListener;
    }

    public static void setContext(Context context) {
        ZTEHomecareSDK.context = context;
    }

    /**
     * Opening the debug log file uses the stored context, so init should run first.
     */
    public static void setDebugLog(boolean isDebug) {
        if (isDebug) {
            NewLog.debugfileopen(context, true);
        } else {
            NewLog.debugConsoleClose();
        }
    }

    public static void setDevName(String devName) {
        ZTEHomecareSDK.devName = devName;
    }

    public static void setErrorListener(AppErrorListener errorListener) {
        ZTEHomecareSDK.errorListener = errorListener;
    }

    public static void setResponseCodeSwitch(boolean responseCodeSwitch) {
        ZTEHomecareSDK.responseCodeSwitch = responseCodeSwitch;
    }

    public static void setServerInfo(ServerInfo serverInfo) {
        ZTEHomecareSDK.serverInfo = serverInfo;
    }

    public static void setServerInfoUac(ServerInfo serverInfoUac) {
        ZTEHomecareSDK.serverInfoUac = serverInfoUac;
    }

    public static void setSigninfo(SigninInfo signinfo) {
        ZTEHomecareSDK.signinInfo = signinfo;
    }

}
