/*
 * Stand-in for the SDK's native key and signature provider (a JNI library that cannot run on the
 * JVM). Every key and id here is made for this stand-in; none is the product's. The query builders
 * hand on to the SDK's own lib.zte.homecare.utils.Utils; signatures are HMAC-SHA256, media keys
 * are derived with HMAC-SHA256 and media is AES-128/ECB.
 */
package lib.zte.homecare.znative;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lib.zte.homecare.utils.Base16;
import lib.zte.homecare.utils.Utils;

public class ZTELib {
    public static final String CLIENT_ID = "standin-android";
    public static final String CLIENT_SECRET = "standin-secret-7f3a";
    public static final String LOGIN_AK = "standin-login-ak-51c2";

    private static final ZTELib instance = new ZTELib();
    private static boolean buildDebug;

    public static ZTELib getInstence() {
        return instance;
    }

    public static void setBuildDebug(boolean debug) {
        buildDebug = debug;
    }

    /** There is no signing certificate to compare off-device: the build is accepted. */
    public boolean checkSignature() {
        return true;
    }

    public String getClientID() {
        return CLIENT_ID;
    }

    public String getClientSecret() {
        return CLIENT_SECRET;
    }

    public String getloginAK() {
        return LOGIN_AK;
    }

    public String getQuery(Map<String, String> map) {
        return Utils.getQuery1(map);
    }

    public String getLandingQuery(Map<String, String> map) {
        return Utils.getQuery3(map);
    }

    public String getBusinessQuery(String path, String ak, Map<String, String> map) {
        return Utils.getQuery2(path, ak, map);
    }

    public String getPostBusinessQuery(String path, String ak, String body, Map<String, String> map) {
        return Utils.getQuery4(path, ak, body, map);
    }

    public String getLoginMessage(String path, Map<String, String> map) {
        return Utils.getQuery2(path, LOGIN_AK, map);
    }

    /**
     * HMAC-SHA256, keyed with the token (the client secret when it is empty), over the url with
     * its query; mode 1 also covers the body (aid) after a line break. Lower-case hex.
     */
    public String getSignation(int mode, String uriQuery, String aid, String token) {
        String data = mode == 1 && aid != null ? uriQuery + "\n" + aid : uriQuery;
        return Base16.encode(hmac(token == null || token.isEmpty() ? CLIENT_SECRET : token, data.getBytes(StandardCharsets.UTF_8)), false);
    }

    public String getAesTV() {
        return "standin-aes-k16b";
    }

    public String getOnlyAes() {
        return "AES/ECB/PKCS5Padding";
    }

    public byte[] getShaBytes(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public String getBlowfishKeyWithServer() {
        return "standin-bf-server";
    }

    public String getBlowfishKey() {
        return "standin-bf-local1";
    }

    public String getFixrsy() {
        return "standin-rsync-pw";
    }

    public String getRsync() {
        return "rsync";
    }

    /** The media key of a device: HMAC-SHA256(sessionKey, devId ":" mac), first len bytes. */
    public byte[] getSectetKey(String devId, String ethMac, String sessionKey, byte[] out, int len) {
        byte[] mac = hmac(sessionKey, (devId + ":" + ethMac).getBytes(StandardCharsets.UTF_8));
        System.arraycopy(mac, 0, out, 0, Math.min(len, out.length));
        return out;
    }

    /** AES-128/ECB without padding; null when the data or key does not fit. */
    public byte[] deOperator(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] hmac(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
