/*
 * Sends asynchronous JSON GET and POST requests to a server through one shared OkHttp client. The
 * public helpers append a query string built from a parameter map to the URL. The senders then
 * build a request with freshly read headers and enqueue it, and the given ResponseHandler gets the
 * outcome on OkHttp's callback thread. The client is fetched lazily; if none is available, the
 * request is dropped without calling the handler.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.cloundrequet;

import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelZLink2Device;
import cn.com.talletia.scan.cn.com.zte.rn.bridge.rnmodel.CustomOkHttpClient;

import com.tencent.mars.xlog.Log;

import java.util.HashMap;
import java.util.Map;

import lib.zte.homecare.Log.NewLog;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.znative.ZTELib;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class CloudRequest {

    private static final String TAG = "CloudRequest";
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");
    /**
     * Filled from the shared client factory on the first send and reused afterwards. If the
     * factory returns null, the next send tries again.
     */
    private OkHttpClient okHttpClient = null;

    /**
     * 将请求加入队列异步执行
     * @param request OkHttp Call对象
     * @param handler 响应回调
     */
    private void addToRequestQueue(final Call request, final ResponseHandler handler) {
        if (NewLog.isbConsole()) {
            Log.d("http request", String.valueOf(request.request().url().uri()));
        }
        // enqueue returns at once, so the synchronized public methods hold their lock only while
        // building the URL, not during the network call.
        request.enqueue(handler);
    }

    /**
     * Each request builds its headers, so that the user agent and bearer token are the current
     * ones. Passing "" makes appFrom fall back to smartLife.
     */
    private CloudRequest() {
    }

    // 传入 appFrom字段
    private Headers getHeaders(String appFrom) {

        Map<String, String> headerMap = new HashMap<String, String>();

        headerMap.put("User-Agent", ZTEHomecareSDK.getUserAgent());
        headerMap.put("Authorization", "Bearer " + ZTEHomecareSDK.getAccessToken());
        if(TextUtils.isEmpty(appFrom)){
            headerMap.put("appFrom", "smartLife");
        }else {
            headerMap.put("appFrom", appFrom);
        }
        headerMap.put("Content-Type", "application/json;charset=utf-8");
        headerMap.put("Accept","application/json;charset=utf-8");
        return Headers.of(headerMap);
    }

    private static volatile CloudRequest instance = null;

    /**
     * Double-checked locking: the volatile field lets a thread that sees a non-null instance also
     * see it fully constructed, and the lock ensures only one instance is created.
     */
    public static CloudRequest getInstance() {
        if (instance == null) {
            synchronized (ModelZLink2Device.class) {
                if (instance == null) {
                    instance = new CloudRequest();
                }
            }
        }
        return instance;
    }

    private void sendGetRequest(String url, ResponseHandler mCallback) {

        Request request = new Request.Builder()
                .get()
                .url(url)
                .headers(getHeaders(""))
                .build();

        if (okHttpClient == null) {
            okHttpClient = CustomOkHttpClient.Companion.getOkHttpClientFttr2();
        }
        if (okHttpClient != null) {
            addToRequestQueue(okHttpClient.newCall(request), mCallback);
        }
    }

    /**
     * get请求
     */
    public synchronized void sendCloudGetRequest(String url, Map<String, String> mParams, ResponseHandler mCallback) {

        // A trailing ? is added only when missing. "/api" becomes "/api?" while "/api?" is left
        // alone, so the appended query follows exactly one ?.
        String fullUr = (!url.endsWith("?")) ? (url + "?") : url;

        // A null map becomes an empty one so the query builder always gets a map.
        if (mParams == null) {
            mParams = new HashMap<String, String>(0);
        }
        fullUr = fullUr + ZTELib.getInstence().getLandingQuery(mParams);

        Log.d(TAG, "sendCloudGetRequest: fullUr = " + fullUr);
        sendGetRequest(fullUr, mCallback);
    }


    /**
     * post请求
     */
    public synchronized void sendCloudPostRequest(String url, Map<String, String> mParams,
                                                  JSONObject json, ResponseHandler mCallback) {

        // Same URL building as the GET path: the parameters go in the query string and only the
        // JSON object goes in the body.
        String fullUr = (!url.endsWith("?")) ? (url + "?") : url;

        if (mParams == null) {
            mParams = new HashMap<String, String>(0);
        }
        fullUr = fullUr + ZTELib.getInstence().getLandingQuery(mParams);

        Log.d(TAG, "sendCloudPostRequest: fullUr = " + fullUr);
        sendPostRequest(fullUr, json, mCallback);
    }

    public void sendPostRequest(String url, JSONObject json, ResponseHandler mCallback) {

        // json must be non-null, and its toString text is sent as UTF-8 JSON. This public method
        // takes the URL as given and adds no query.
        RequestBody requestBody = RequestBody.create(json.toString(), MEDIA_TYPE_JSON);

        Request request = new Request.Builder()
                .post(requestBody)
                .url(url)
                .headers(getHeaders(""))
                .build();
        if (okHttpClient == null) {
            okHttpClient = CustomOkHttpClient.Companion.getOkHttpClientFttr2();
        }
        if (okHttpClient != null) {
            addToRequestQueue(okHttpClient.newCall(request), mCallback);
        }
    }

}
