/*
 * Shared base for the request classes: it turns host strings and API paths into URLs, builds the
 * common JSON headers with the current access token, and sends POST, DELETE and GET calls on the
 * shared OkHttp client. Each send method builds a Request, makes a Call, passes it to enqueueCall
 * with the caller's ResponseHandler, and returns the Request at once. Results arrive only through
 * the handler. Subclasses supply the URL and body, and read server base addresses through the
 * getters at the end.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import android.text.TextUtils;

import com.tencent.mars.xlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lib.zte.homecare.Log.NewLog;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.okhttp.OkHttpManager;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ServerAPI;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class BaseRequest {
    public static final String tag = "BaseRequest";

    /**
     * Media type given to every request body built here; it is parsed once and shared.
     */
    public static final MediaType jsonMediaType  = MediaType.parse("application/json;charset=utf-8");

    /**
     * The send methods shown build fresh headers on each call and do not read this field.
     */
    public Headers headers;

    public BaseRequest() {
        // Built once with the default appFrom. The overloads without an appFrom build theirs at
        // send time, so they carry the current access token.
        headers = buildHeaders("");
    }

    /**
     * The host from ServerAPI is used as is, with nothing prefixed. The trailing "?" lets callers
     * append a query string directly.
     */
    public static String getServerURL(String api) {
        return ServerAPI.getHOSTNAME() + api + "?";
    }

    public static String getServerURL(String hostname, String api) {
        if (hostname.startsWith("https://") || hostname.startsWith("http://")){
            return hostname + api + "?";
        }
        return "https://" + hostname + api + "?";
    }

    /**
     * Puts aspect in the path, e.g. api "/a" and aspect "b" give host + "/a/b?".
     */
    public static String getServerURLWithPathParam(String api, String aspect) {
        return ServerAPI.getHOSTNAME() + api + "/" + aspect + "?";
    }

    /**
     * Logs the full URL only when console logging is on, then queues the call. OkHttp runs it on
     * its dispatcher threads and reports to the handler, so no send method blocks its caller.
     */
    public final void enqueueCall(Call call, ResponseHandler handler) {
        if (NewLog.isbConsole()) {
            Log.d("http request", call.request().url().uri().toString());
        }
        call.enqueue(handler);
    }

    /**
     * The access token is read from the SDK each time, so every request carries the token current
     * at send time. A null or empty appFrom becomes "smartLife".
     */
    public final Headers buildHeaders(String appFrom) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", ZTEHomecareSDK.getUserAgent());
        headers.put("Authorization", "Bearer " + ZTEHomecareSDK.getAccessToken());
        headers.put("appFrom", TextUtils.isEmpty(appFrom) ? "smartLife" : appFrom);
        headers.put("Content-Type", "application/json;charset=utf-8");
        headers.put("Accept", "application/json;charset=utf-8");
        return Headers.of(headers);
    }

    /**
     * Same as the three-argument POST, but the caller chooses the appFrom header.
     */
    public Request sendPostRequest(String url, JSONObject reqData, ResponseHandler callback, String appFrom) {
        // A null reqData is sent as an empty body, still tagged with the JSON media type.
        RequestBody reqBody = RequestBody.create(reqData == null ? "" : reqData.toString(), jsonMediaType);
        Request request = new Request.Builder().post(reqBody).url(url).headers(buildHeaders(appFrom)).build();
        Call call = OkHttpManager.getInstance().okHttpClient().newCall(request);
        enqueueCall(call, callback);
        return request;
    }

    public Request sendPostRequest(String url, int requestTimeout,JSONObject reqData, ResponseHandler callback) {
        RequestBody reqBody = RequestBody.create(reqData == null ? "" : reqData.toString(), jsonMediaType);
        Request request = new Request.Builder().post(reqBody).url(url).headers(buildHeaders("")).build();
        // newBuilder shares the base client's connection pool and dispatcher and changes only the
        // connect timeout, in milliseconds. Read and write timeouts stay as set on the shared
        // client.
        OkHttpClient httpClient =   OkHttpManager.getInstance().okHttpClient().newBuilder().
                connectTimeout(requestTimeout, TimeUnit.MILLISECONDS).build();
        Call call = httpClient.newCall(request);
        enqueueCall(call, callback);
        return request;
    }

    public Request sendPostRequest(String url, JSONObject reqData, ResponseHandler callback) {
        RequestBody reqBody = RequestBody.create(reqData == null ? "" : reqData.toString(), jsonMediaType);
        Request request = new Request.Builder().post(reqBody).url(url).headers(buildHeaders("")).build();
        Call call = OkHttpManager.getInstance().okHttpClient().newCall(request);
        enqueueCall(call, callback);
        return request;
    }

    /**
     * DELETE with a JSON body, built like the POST variants; a null reqData gives an empty body.
     */
    public Request sendDeleteRequest(String url, JSONObject reqData, ResponseHandler callback) {
        RequestBody reqBody = RequestBody.create(reqData == null ? "" : reqData.toString(), jsonMediaType);
        Request request = new Request.Builder().delete(reqBody).url(url).headers(buildHeaders("")).build();
        Call call = OkHttpManager.getInstance().okHttpClient().newCall(request);
        enqueueCall(call, callback);
        return request;
    }

    /**
     * appFrom goes into the headers as in the matching POST overload; GET requests carry no body.
     */
    public Request sendGetRequest(String url, String appFrom, ResponseHandler callback) {
        Request request = new Request.Builder().get().url(url).headers(buildHeaders(appFrom)).build();
        Call call = OkHttpManager.getInstance().okHttpClient().newCall(request);
        enqueueCall(call, callback);
        return request;
    }

    public Request sendGetRequest(String url, int requestTimeout, ResponseHandler callback) {
        Request request = new Request.Builder().get().url(url).headers(buildHeaders("")).build();
        // Per-call connect timeout in milliseconds, derived from the shared client as in the timed
        // POST.
        OkHttpClient httpClient =   OkHttpManager.getInstance().okHttpClient().newBuilder().
                connectTimeout(requestTimeout, TimeUnit.MILLISECONDS).build();
        Call call = httpClient.newCall(request);
        enqueueCall(call, callback);
        return request;
    }

    public Request sendGetRequest(String url, ResponseHandler callback) {
        Request request = new Request.Builder().get().url(url).headers(buildHeaders("")).build();
        Call call = OkHttpManager.getInstance().okHttpClient().newCall(request);
        enqueueCall(call, callback);
        return request;
    }

    public String getCloudDisUrl() {
        return ZTEHomecareSDK.getServerInfo().getDisUrl();
    }

    public String getMessageCenterUrl() {
        return ZTEHomecareSDK.getServerInfo().getEmcurl();
    }

    public String getMessageCenterUrlSCP2() {
        return ZTEHomecareSDK.getServerInfoUac().getEmcurlSCP2();
    }

    public String getCloudServerUrl() {
        return ZTEHomecareSDK.getServerInfo().getCloudstorageurl();
    }

    public String getAppNorthUrlSCP2() { return ZTEHomecareSDK.getServerInfoUac().getAppnorthurl();}
}
