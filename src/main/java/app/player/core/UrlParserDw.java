/*
 * Obtains a playable URL and request headers by calling Jni entry points with the page URL and
 * quality, then reading the returned JSON. doParse makes at most two attempts, and addVideoPath
 * moves the header list and URL from each reply into the collections inherited from UrlParserBase.
 */
package app.player.core;

import android.content.Context;

import app.util.HttpUtil;
import app.util.Logger;

import com.caict.speed.api.Jni;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class UrlParserDw extends UrlParserBase {
    private final static String TAG = "UrlParseDW";

    private Context context;
    private String lastResult = "";

    UrlParserDw(Context context) {
        super();
        this.context = context;
    }

    @Override
    public boolean doParse(String url, int quality) {
        Logger.i(TAG, "doParse.");

        int try_num = 0;
        // Attempts run with try_num 1 and 2. A null or empty reply stops at once, an accepted
        // reply also stops, and only a reply that addVideoPath rejects gets a second attempt.
        while (try_num++ < 2) {
            Logger.i(TAG, "getParseResult try_time:" + try_num);
            String view_result = fetchParseResult(url, quality);
            if (view_result != null && !view_result.isEmpty()) {
                Logger.i(TAG, "dolit parse result:" + view_result);
                lastResult = view_result;
                if (addVideoPath(view_result, quality)) {
                    break;
                }
            } else {
                break;
            }
        }

        return !urls.isEmpty();
    }

    /**
     * Expects the keys code, headlist and url; a nonzero code, a missing key or bad JSON returns
     * false. A header such as "Accept: text/html" is split at its first colon into a trimmed key
     * and value, and each raw line, even one without a colon, also joins a CRLF-separated block
     * stored under extras "headers".
     */
    private boolean addVideoPath(String view_result, int quality) {
        boolean bRet = true;
        Logger.i(TAG, "AddVideoPath()");
        try {
            JSONObject obj = new JSONObject(view_result);
            int errorCode = obj.getInt("code");
            if (errorCode != 0) {
                String errMsg = obj.getString("message");
                Logger.e(TAG, "Result has error. code:" + errorCode + " message:" + errMsg);
                return false;
            }

            ArrayList<String> arrHeaders = new ArrayList<>();
            JSONArray headerList = obj.getJSONArray("headlist");
            StringBuilder sbHeaders = new StringBuilder();
            for (int i = 0; i < headerList.length(); ++i) {
                String header = headerList.get(i).toString();
                String[] keys = header.split(":", 2);
                if (keys.length == 2) {
                    this.headers.put(keys[0].trim(), keys[1].trim());
                }
                sbHeaders.append(header).append("\r\n");
            }
            extras.put("headers", sbHeaders.toString());

            String url_dw = obj.getString("url");
            // A URL on this one host is replaced by the target of its redirect.
            if (url_dw.contains("aweme.snssdk.com")) {
                url_dw = HttpUtil.getRedirectUrl(url_dw);
                Logger.i(TAG, "getRedirectUrl:" + url_dw);
            }
            // An empty url still returns true, so doParse stops retrying and then reports false
            // because urls stays empty.
            if (!url_dw.isEmpty()) {
                this.urls.add(url_dw);
            }
        } catch (Exception e) {
            bRet = false;
            Logger.e(TAG, "AddVideoPath failed. msg:" + e);
        }

        return bRet;
    }

    private String fetchParseResult(String url, int quality) {
        Logger.i(TAG, "getParseResult.");
        // The three Jni calls run in this order, and only the string from the middle call is
        // returned.
        Jni.bb("/tmp/notexistpath/");
        String result = Jni.a(url, quality);
        Jni.cc();
        return result;
    }


}
