/*
 * Gathers static helpers used across the SDK: query strings for server calls, AES string
 * encryption, hashing, file and asset copying, logging and guarded activity launches. Each of
 * getQuery1 to getQuery4 passes the caller's map through getBaseMap, which adds the client id,
 * time zone, locale, timestamp and device name. Each entry is then URL-encoded into key=value
 * pairs joined by '&'. getQuery2 and getQuery4 also add the access token and user id and append a
 * signature from ZTELib. The cached Context and the per-oid timezoneOffset table are static state
 * shared by all callers.
 */
package lib.zte.homecare.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mars.xlog.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lib.zte.base.utils.LogUtils;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.znative.ZTELib;

public class Utils {
    /**
     * Longest piece logd writes in one call; a longer message goes out as this many characters
     * followed by all the rest.
     */
    private static final int CHUNK_SIZE = 4000;

    /**
     * Time zone offsets keyed by oid; when the entry for a request's oid is non-empty, getBaseMap
     * sends it as localtz in place of the SDK-wide offset.
     */
    public static HashMap<String, String> timezoneOffset = new HashMap<String, String>();
    private static Context context;

    /**
     * Wakes every thread waiting on mObj. notifyAll requires the object's monitor, which the
     * synchronized block holds; without it the call throws IllegalMonitorStateException.
     */
    public static void DownlooadNotify(Object mObj) {
        synchronized (mObj) {
            mObj.notifyAll();

        }
    }

    /**
     * Null is ignored and a failing close is only logged, so this can be called from finally
     * blocks without extra checks.
     */
    public static void closeStream(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            LogUtils.logd("Utils", e.toString());
        }
    }

    /**
     * Copies an asset to the path dst 1024 bytes at a time. An IOException is logged and not
     * rethrown.
     */
    public static void copyFromAssets(Context aContext, String filename,
                                      String dst) {
        AssetManager assetManager = aContext.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            out = new FileOutputStream(dst);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            out.flush();
        } catch (IOException e) {
            LogUtils.logd("Utils", e.toString());
        } finally {
            closeStream(in);
            closeStream(out);
        }
    }

    /**
     * Reverses encrypt: Base64-decodes the input, decrypts with the key from getAesTV and the
     * transformation from getOnlyAes, then reads the bytes as UTF-8. Throws if the input is not
     * valid Base64 or if decryption fails.
     */
    public static String decrypt(String oriStr) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(
                ZTELib.getInstence().getAesTV().getBytes(),
                "AES");
        Cipher cipher = Cipher.getInstance(ZTELib.getInstence().getOnlyAes());
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(Base64.decode(oriStr, Base64.DEFAULT));

        return new String(decrypted, "utf-8");
    }

    /**
     * A missing file makes this a no-op; any exception is printed, not thrown.
     */
    public static void deleteFile(String fname) {
        try {
            File f = new File(fname);
            if (f.exists())
                f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String encrypt(String oriStr) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(
                ZTELib.getInstence().getAesTV().getBytes(),
                "AES");
        Cipher cipher = Cipher.getInstance(ZTELib.getInstence().getOnlyAes());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(oriStr.getBytes());

        // Base64.DEFAULT inserts line breaks into long output and ends it with a newline, and
        // decrypt's Base64.decode accepts that form.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Adds the common parameters to the caller's own map and returns that same map, so the
     * caller's map ends up holding them too. apptype defaults to "3" only when absent; every other
     * key written here replaces any value the caller gave.
     */
    private static Map<String, String> getBaseMap(Map<String, String> map) {
        map.put("clientid", ZTELib.getInstence().getClientID());
        if (map.containsKey("oid") && !TextUtils.isEmpty(timezoneOffset.get(map.get("oid"))))
            map.put("localtz", timezoneOffset.get(map.get("oid")));
        else
            map.put("localtz", ZTEHomecareSDK.getTimeOffsetInSecond() + "");

        map.put("osname", "android");
        if (!map.containsKey("apptype"))
            map.put("apptype", "3");
        // The locale is the language, then "_", then the country, e.g. "en" and "US" give "en_US".
        // Chinese always gives "zh_CN", and an empty country leaves only the language, e.g. "fr".
        String country = getContext().getResources().getConfiguration().locale.getCountry();
        if (!TextUtils.isEmpty(country))
            country = "_" + country;
        String lan = getContext().getResources().getConfiguration().locale.getLanguage();
        if ("zh".equalsIgnoreCase(lan))
            lan += "_CN";
        else
            lan += country;
        map.put("locale", lan);
        // Milliseconds since the epoch, so the query string differs from one call to the next.
        map.put("_ts", System.currentTimeMillis() + "");
        if (ZTEHomecareSDK.getDevName().length() == 0)
            map.put("udev", Build.BRAND.replace(" ", "") + "-" + Build.MODEL.replace(" ", ""));
        else
            map.put("udev", ZTEHomecareSDK.getDevName());
        return map;

    }

    /**
     * Fetches the SDK context on first use and caches it for later calls.
     */
    private static Context getContext() {
        if (context == null)
            context = ZTEHomecareSDK.getContext();
        return context;
    }

    /**
     * Builds an unsigned query from the base parameters. getBaseMap always adds entries, so the
     * builder is never empty and substring(1) only drops the leading '&'.
     */
    public static String getQuery1(Map<String, String> map) {
        map = getBaseMap(map);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                Log.d("bindUser1:" + entry.getKey(), entry.getValue());
                builder.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return builder.toString().substring(1);
    }

    /**
     * Builds a signed query. After the base parameters it adds the access token and, when sign-in
     * info exists, the uid. It then asks ZTELib for a mode 0 signature over uri + "?" + query with
     * the given token. The signature covers the exact string returned, in the map's iteration
     * order, and is appended last, outside what it signs.
     */
    public static String getQuery2(String uri, String token, Map<String, String> map) {
        map = getBaseMap(map);
        map.put("_token", ZTEHomecareSDK.getAccessToken());

        if (ZTEHomecareSDK.getSigninfo() != null)
            map.put("uid", ZTEHomecareSDK.getSigninfo().getUser().getUid());
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                // the access token is not written to the log
                Log.d("bindUser2:" + entry.getKey(), "_token".equals(entry.getKey()) ? "***" : entry.getValue());
                builder.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String query = builder.toString().substring(1);
        query += "&_signature=" + ZTELib.getInstence().getSignation(0, uri + "?" + query, null, token);
        return query;
    }

    /**
     * Like getQuery1, but it also sends the SDK access token as access_token; nothing is signed.
     */
    public static String getQuery3(Map<String, String> map) {
        map = getBaseMap(map);
        map.put("access_token", ZTEHomecareSDK.getAccessToken());
        StringBuilder builder = new StringBuilder();
        // A failing entry is skipped and the rest are still added to the query.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                // the access token is not written to the log
                Log.d("bindUser3:" + entry.getKey(), "access_token".equals(entry.getKey()) ? "***" : entry.getValue());
                builder.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return builder.toString().substring(1);
    }

    /**
     * Same as getQuery2, except that the signature uses mode 1 and passes aid to ZTELib in place
     * of null.
     */
    public static String getQuery4(String uri, String token, String aid, Map<String, String> map) {
        map = getBaseMap(map);
        map.put("_token", ZTEHomecareSDK.getAccessToken());

        if (ZTEHomecareSDK.getSigninfo() != null)
            map.put("uid", ZTEHomecareSDK.getSigninfo().getUser().getUid());
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                // the access token is not written to the log
                Log.d("bindUser4:" + entry.getKey(), "_token".equals(entry.getKey()) ? "***" : entry.getValue());
                builder.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String query = builder.toString().substring(1);
        query += "&_signature=" + ZTELib.getInstence().getSignation(1, uri + "?" + query, aid, token);
        return query;
    }

    public static String getVersionName() {
        PackageInfo packInfo;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = getContext().getPackageManager();
            // The getContext call just above has already set context. A null PackageInfo or any
            // failure yields an empty string.
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo != null ? packInfo.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Messages over CHUNK_SIZE are written in two calls, e.g. 9000 characters go out as 4000 and
     * then 5000. A null msg throws inside the try and is only printed.
     */
    public static void logd(String tag, String msg) {
        try {
            if (msg.length() > CHUNK_SIZE) {
                LogUtils.logd(tag, msg.substring(0, CHUNK_SIZE));
                LogUtils.logd(tag, msg.substring(CHUNK_SIZE));
            } else {
                LogUtils.logd(tag, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the SHA-1 of secret as lowercase hex, or an empty string on failure. The 20-byte
     * digest gives the format "%040x", so the positive BigInteger is left-padded with zeros to a
     * fixed 40 characters.
     */
    public static String pattern(byte[] secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(secret);
            byte messageDigest[] = digest.digest();
            BigInteger bi = new BigInteger(1, messageDigest);
            return String.format(null, "%0" + (messageDigest.length * 2) + 'x', new Object[]{bi}).toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hashes twice through ZTELib. First it hashes email + pwd and Base16-encodes the result; that
     * text plus clientId is hashed again, and the second Base16 text is returned. If either hash
     * returns null, the result is an empty string.
     */
    public static String pwEncrypt(String email, String pwd, String clientId) {
        byte[] ret = ZTELib.getInstence().getShaBytes(email + pwd);
        if (ret == null) {
            return "";
        }
        String pwShaBase16 = Base16.encode(ret, false);

        byte[] codePwRet = ZTELib.getInstence().getShaBytes(pwShaBase16 + clientId);
        if (codePwRet == null) {
            return "";
        }

        return Base16.encode(codePwRet, false);
    }

    /**
     * Writes bytes to path/filename, replacing any existing file. The stream is closed even when
     * the write fails, and exceptions reach the caller.
     */
    public static void saveFile(String path, String filename, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(path, filename));
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Each startActivity overload does nothing, rather than throwing, when the context or intent
     * is null.
     */
    public static void startActivity(Activity context, Intent intent) {
        if (context == null || intent == null)
            return;
        context.startActivity(intent);
    }

    public static void startActivity(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        context.startActivity(intent);
    }

    public static void startActivity(Fragment context, Intent intent) {
        if (context == null || intent == null)
            return;
        context.startActivity(intent);
    }

    /**
     * Compares with an absolute tolerance of 1e-6, e.g. 0.1 + 0.2 and 0.3 count as equal; the
     * tolerance does not scale with the size of the values.
     */
    public static boolean doubleIsEqual(double a, double b) {
        return Math.abs(a - b) < 0.000001;
    }

    /**
     * Uses the same 1e-6 tolerance; b is unboxed for the subtraction.
     */
    public static boolean floatIsEqual(float a, Float b) {
        return Math.abs(a - b) < 0.000001;
    }

    public static int getIntRan(Random aRandom) {

        // A null Random yields 0 rather than an exception.
        if (aRandom == null)
            return 0;
        return aRandom.nextInt();
    }

    // splits the text into pieces of at most 250 characters
    public static String[] getLogSplit(String source) {
        // \G anchors each match at the end of the previous one, so a split falls after every 250th
        // character, e.g. 600 characters give pieces of 250, 250 and 100.
        return source.split("(?<=\\G.{250})");
    }

    public static long getLongRan(Random aRandom) {

        // Follows the same null rule as getIntRan.
        if (aRandom == null)
            return 0;
        return aRandom.nextLong();
    }

    /**
     * resultCode is passed on as the request code; a null context or intent makes this a no-op.
     */
    public static void startActivityForResult(Activity context, Intent intent, int resultCode) {
        if (context == null || intent == null)
            return;
        context.startActivityForResult(intent, resultCode);
    }

    public static String strcatStrings(String a, String b) {
        // Null or empty arguments count as "", e.g. (null, "b") gives "b" and two nulls give "".
        return (TextUtils.isEmpty(a) ? "" : a) +
                (TextUtils.isEmpty(b) ? "" : b);
    }
}
