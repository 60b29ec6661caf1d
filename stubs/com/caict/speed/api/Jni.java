/*
 * Stand-in for the network-test SDK's native library (native code, not on the JVM). The licence
 * check aa() always refuses. The key that e() gives is one made here for this stand-in, not the
 * SDK's; b() signs with it, a() is the media-URL parser (it hands the page URL on as the media
 * URL), ff() gives the page-timing script and its console marker.
 */
package com.caict.speed.api;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jni {
    /** AES-128 key and CBC vector, hex; generated for this stand-in. */
    private static final String KEY = "5be1c07a94d3268f1e70b4c9a2d85f3e0c6a1b9d7e4f2830a5c9d1e6b7f40a2c";
    private static final String DOM_MARKER = "speed-dom-content-loaded";
    private static String workDir = "";

    /** The licence check: always refuses. */
    public static boolean aa(Context context, String token) {
        return false;
    }

    public static String e() {
        return KEY;
    }

    /** Signs the request text: hex HMAC-SHA1 under the key. */
    public static String b(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    public static void bb(String dir) {
        workDir = dir;
    }

    public static void cc() {
        workDir = "";
    }

    /** Parses a media page URL: code 0 with the URL to play, or code 1 for a URL it cannot take. */
    public static String a(String url, int quality) {
        try {
            JSONObject o = new JSONObject();
            boolean ok = url != null && (url.startsWith("http://") || url.startsWith("https://"));
            o.put("code", ok ? 0 : 1);
            o.put("message", ok ? "" : "unsupported url");
            o.put("headlist", new JSONArray().put("X-Media-Quality: " + quality));
            o.put("url", ok ? url : "");
            return o.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /** 123: the script a measured page gets; 321: the console text it prints at DOMContentLoaded. */
    public static String ff(int which) {
        if (which == 123) {
            return "javascript:document.addEventListener('DOMContentLoaded',function(){console.log('" + DOM_MARKER + "');});";
        }
        return which == 321 ? DOM_MARKER : "";
    }
}
