/*
 * Sends ZLink 2.0 device commands to the cloud over HTTP and reports the outcome through a
 * ZLink2Callback. A caller gets the single lazily created instance and calls sendCmdFromRemote.
 * That call wraps the caller's JSON content in a message with the device id, a timestamp serial
 * and a service code, builds the endpoint URL from stored station settings and the access token,
 * and posts it asynchronously. Outcomes handled here reach the callback either as onResult with
 * the raw body or as onError with a ResultCode value.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model;

import androidx.annotation.NonNull;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.scan.cn.com.zte.rn.bridge.rnmodel.CustomOkHttpClient;

import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import lib.zte.homecare.znative.ZTELib;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ModelZLink2Device {

    /**
     * Double-checked locking: volatile makes the fully built instance visible to threads that skip
     * the synchronized block.
     */
    private static volatile ModelZLink2Device instance = null;
    /**
     * Created on the first send from CustomOkHttpClient and reused after that; only touched inside
     * the synchronized sendCmdFromRemote.
     */
    private OkHttpClient okHttpClient = null;
    /**
     * Ends with '?' so that getUrl can append the query string directly.
     */
    private static final String ZLINK2_SERVER_API = "/api/v3/appnorth/api/exec-cmd?";
    private static final String TAG = "ModelZLink2Device";
    private static final String ACCESS_TOKEN = "access_token";

    private ModelZLink2Device() {
    }

    public static ModelZLink2Device getInstance() {
        if (instance == null) {
            synchronized (ModelZLink2Device.class) {
                if (instance == null) {
                    instance = new ModelZLink2Device();
                }
            }
        }
        return instance;
    }

    /**
     * 网络请求参数获取
     */
    private String getRemoteRequestBody(String vsValue, String content, String serviceCode) {
        // Returns null when content is not a valid JSON object, because msgBody is only created
        // after that parse succeeds; sendCmdFromRemote turns null into ERROR_UNKNOWN.
        String body = null;
        JSONObject params;
        JSONObject msgBody = null;
        try {
            params = new JSONObject(content);
            msgBody = new JSONObject();
            msgBody.put("params", params);
            msgBody.put("ak", "000");
            // The serial id is the current UTC time from getUTCTime, with millisecond precision.
            msgBody.put("serialId", getUTCTime());
            msgBody.put("deviceId", vsValue);
            // Example: RequestESStatusTask passes "propertyGet", giving
            // "device.zlink20.propertyGet"; the index tasks pass "method", giving
            // "device.zlink20.method".
            msgBody.put("serviceCode", "device.zlink20." + serviceCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (msgBody != null) {
            body = msgBody.toString();
        }
        Log.d(TAG, "getRemoteRequestBody:" + body);
        return body;
    }

    /**
     * Formats the current time in GMT with the pattern yyyy-MM-dd HH:mm:ss.SSS. Each call creates
     * a new formatter, so none is shared between threads.
     */
    private String getUTCTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatter.format(new Date());
        String utc = formatter.format(new Date());
        return utc;
    }

    private String getUrl() {
        StringBuilder url = new StringBuilder();
        String scpDomain = "";
        // Station settings are stored as a JSON string. If they are missing or cannot be parsed,
        // scpDomain stays empty and the URL begins with the API path.
        String choice = MmkvUtils.INSTANCE.getString("choice", "", "stationChoice", null);
        try {
            JSONObject jsonObject = new JSONObject(choice);
            scpDomain = jsonObject.optString("scpDomain");
        } catch (Exception e) {
            e.printStackTrace();
        }
        url.append(scpDomain).append(ZLINK2_SERVER_API);
        Map<String, String> params = new HashMap<>();
        // The token and the client id go into the query built by ZTELib.getQuery, which is
        // appended after the '?'.
        String accessToken = MmkvUtils.INSTANCE.getString(ACCESS_TOKEN, "", "", null);
        params.put(ACCESS_TOKEN, accessToken);
        params.put("clientid", ZTELib.getInstence().getClientID());
        url.append(ZTELib.getInstence().getQuery(params));
        // 查询参数含访问令牌，日志中只输出不含参数的部分
        Log.d(TAG, "getUrl:" + scpDomain + ZLINK2_SERVER_API);
        return url.toString();
    }


    /**
     * synchronized covers only building and enqueuing the call. The response arrives later on an
     * OkHttp thread, so callbacks run outside this lock and several tasks can have requests in
     * flight at once.
     */
    public synchronized void sendCmdFromRemote(String deviceId, String content, String serviceCode, final ZLink2Callback callback) {
        Log.d(TAG, "sendCmdFromRemote");
        if (okHttpClient == null) {
            okHttpClient = CustomOkHttpClient.Companion.getOkHttpClientFttr2();
        }
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String body = getRemoteRequestBody(deviceId, content, serviceCode);
        if (body != null) {
            RequestBody requestBody = RequestBody.create(JSON, body);
            Request request = new Request.Builder()
                    .url(getUrl())
                    .post(requestBody).build();
            Call call = okHttpClient.newCall(request);
            Log.d(TAG, "sendCmdFromRemote:" + call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.d(TAG, "onFailure:" + call + "--content：" + body + "--IOException e" + e.getMessage());
                    returnError(ResultCode.ERROR_REMOTE_NETWORK, callback);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    int code = response.code();
                    Log.d(TAG, "onResponse:" + call + "--code" + code + "--content：" + body + "--callback:" + callback);
                    // Only HTTP 200 counts as success. The body is passed on unparsed, so any
                    // error inside the JSON is left to the callback.
                    if (code == 200) {
                        String responseString;
                        try {
                            // string() reads the whole body and closes the response, so this path
                            // needs no explicit close.
                            responseString = response.body().string();
                        } catch (IOException e) {
                            returnError(ResultCode.ERROR_REMOTE_NETWORK, callback);
                            return;
                        }
                        Log.d(TAG, "onResponse:" + responseString);
                        if (callback != null) {
                            callback.onResult(responseString);
                        }
                    } else {
                        // Closed here because the body is never read on this path. Callers get
                        // ERROR_REMOTE_OTHER with a null message, so the HTTP code only appears in
                        // the log.
                        response.close();
                        if (callback != null) {
                            callback.onError(ResultCode.ERROR_REMOTE_OTHER, null);
                        }
                    }
                }
            });
        } else {
            //上传内容解析时发生异常
            returnError(ResultCode.ERROR_UNKNOWN, callback);
        }
    }

    /**
     * A null callback is tolerated; the error is then only logged.
     */
    private void returnError(int errorCode, ZLink2Callback callback) {
        Log.d(TAG, "returnError:" + errorCode + "--callback:" + callback);
        if (callback != null) {
            callback.onError(errorCode, null);
        }
    }

    /**
     * Negative codes are errors. ERROR_OFFLINE shares -5 with ERROR_LOCAL, so a receiver cannot
     * tell them apart. This class itself only emits ERROR_UNKNOWN, ERROR_REMOTE_NETWORK and
     * ERROR_REMOTE_OTHER; it never passes OK, because success goes through onResult.
     */
    public static class ResultCode {
        /**
         * 发生未知错误
         */
        public static final int ERROR_UNKNOWN = -2;

        /**
         * 发送失败，vsid不存在
         */
        public static final int ERROR_DEVICE_ID = -1;

        /**
         * 发送失败，本地连接失败
         */
        public static final int ERROR_LOCAL = -5;

        /**
         * 设备下线
         */
        public static final int ERROR_OFFLINE = ERROR_LOCAL;

        /**
         * 网络发生异常
         */
        public static final int ERROR_REMOTE_NETWORK = -3;

        /**
         * 远端其他错误
         */
        public static final int ERROR_REMOTE_OTHER = -4;

        /**
         * 发送成功
         */
        public static final int OK = 0;
    }

    /**
     * ZLink 2.0 回调,调用时，通过此回调获取指令发送情况
     */
    public interface ZLink2Callback {
        /**
         * Receives the raw response body of an HTTP 200 reply, on the OkHttp callback thread
         * rather than the caller's thread.
         */
        void onResult(String json);

        /**
         * 发生错误时回调
         *
         * @param code int值，参考 {@link ResultCode}下的常量定义
         */
        void onError(int code, String message);
    }
}
