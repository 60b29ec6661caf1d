/*
 * Acts as the OkHttp callback for one request. It reads and parses the JSON body on OkHttp's
 * callback thread, then posts every outcome to the main thread through handler, where
 * handleResponse chooses between success and error. handleSuccess updates SDK state for the token,
 * sign-in, sign-out and server-info paths, then gives raw or Gson-converted data to the ZResponse
 * listener. Errors go through notifyError to the request listener and the SDK-wide error listener,
 * with optional toasts from showToast and the message stored by recordError.
 */
package lib.zte.homecare.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.com.talletia.app.base.ui.BaseApp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

import lib.zte.base.utils.LogUtils;
import lib.zte.homecare.Log.NewLog;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.Login.SigninInfo;
import lib.zte.homecare.entity.ServerInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description    : http回调结果处理
 */
public class ResponseHandler implements Callback {
    public static final String TAG = "ResponseHandler";
    /**
     * Bound to the main looper, so every posted handler runs on the UI thread, where toasts and
     * listener callbacks are delivered.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays empty when no ZResponse is given, so the api.equals checks below never see null.
     */
    public String api = "";
    public ZResponse response;
    public Context context;
    /**
     * When null, handleSuccess delivers the raw JSONObject instead of a Gson-converted value.
     */
    public Type listType;

    public ResponseHandler(ZResponse response) {
        // A null response skips all per-request listener calls and toasts, but the SDK-wide error
        // listener is still notified.
        this.api = response != null ? response.getApi() : "";
        this.response = response;
        this.context = ZTEHomecareSDK.getContext();
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Log.d(TAG, "onFailure api=" + api);
        // 细化异常分类处理
        if (e instanceof SocketTimeoutException) {
            Log.e(TAG, "Socket timeout: " + e.getMessage());
            // Only a timeout can show a toast, and only when the SDK response-code switch is on;
            // the other exception types are just logged.
            if (ZTEHomecareSDK.getResponseCodeSwitch())
                handler.post(() -> showToast(ZTEHomecareSDK.getString("zhsdk_http_response_timeouterror")));
        } else if (e instanceof UnknownHostException) {
            Log.e(TAG, "Unknown host: " + e.getMessage());
        } else if (e instanceof ConnectException) {
            Log.e(TAG, "Connection refused: " + e.getMessage());
        } else if (e instanceof SSLHandshakeException) {
            Log.e(TAG, "SSL handshake failed: " + e.getMessage());
        } else if (e instanceof ProtocolException) {
            Log.e(TAG, "Protocol error: " + e.getMessage());
        } else {
            Log.e(TAG, "I/O error: " + e.getMessage());
        }
        // Every exception type ends here, so the listener gets exactly one onError with code -1
        // and the exception message.
        handler.post(() -> handleFailure(e));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        Log.d(TAG, "onResponse api=" + api);
        JSONObject jsonObject = null;
        // The body is read and parsed here, off the main thread, because string() does blocking
        // I/O. A read or parse failure leaves jsonObject null, and handleResponse reports that as
        // a data error. Non-2xx responses close the body unread.
        if (response.isSuccessful()) {
            try {
                String responseString = response.body().string();
                jsonObject = new JSONObject(responseString);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            response.close();
        }
        // The lambda needs an effectively final copy because jsonObject is reassigned inside the
        // try block.
        JSONObject finalJsonObject = jsonObject;
        handler.post(() -> {
            handleResponse(response, finalJsonObject);
        });
    }

    private void handleResponse(Response response, JSONObject jsonObject) {
        // A non-2xx response had its body closed unread in onResponse; it reports -1 with an empty
        // message and shows no toast.
        if (!response.isSuccessful()) {
            Log.d(TAG, "onResponse code=" + response.code() + " , msg=" + response.message());
            notifyError(-1, "");
            return;
        }
        if (jsonObject == null) {
            showToast(ZTEHomecareSDK.getString("zhsdk_http_data_error"));
            notifyError(-1, "");
            return;
        }
        if (NewLog.isbConsole()) {
            LogUtils.logd(TAG, " ========= dump \"" + api + "\" start ========= ");
            // If pretty-printing fails, result stays empty and only a blank line is logged.
            String result = "";
            try {
                result = jsonObject.toString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Splits the dump so each logd call gets at most 4000 characters, e.g. 9500 characters
            // become chunks 0–4000, 4000–8000 and 8000–9500.
            if (result.length() > 4000) {
                for (int i = 0; i < result.length(); ) {
                    if (i + 4000 < result.length()) {
                        LogUtils.logd(TAG, "\n" + result.substring(i, i + 4000));
                        i += 4000;
                    } else {
                        LogUtils.logd(TAG, "\n" + result.substring(i));
                        // Sets i to the length, which ends the loop after the last partial chunk.
                        i += (result.length() - i);
                    }
                }
            } else {
                LogUtils.logd(TAG, "\n" + result);
            }
            LogUtils.logd(TAG, " ========== dump \"" + api + "\" end ========= ");
        }

        // Only the values "ok" and "error" trigger a callback; any other status value returns with
        // no listener call.
        if (jsonObject.has("status")) {
            try {
                String status = jsonObject.getString("status");
                if (status.equals("ok")) {
                    handleSuccess(jsonObject);
                } else if (status.equals("error")) {
                    // A missing error object or field throws JSONException, which the catch below
                    // turns into notifyError(-1, "").
                    String message = jsonObject.getJSONObject("error").getString("message");
                    int code = jsonObject.getJSONObject("error").getInt("code");
                    // For these two codes the listener is told first, then SDK resources are
                    // reset; they return before recordError, and only 9101 with a non-empty
                    // message toasts.
                    if (code == 9101 || code == 9100) {
                        notifyError(code, message);
                        // 重置操作
                        ZTEHomecareSDK.resetResource();
                        if (code == 9101 && !TextUtils.isEmpty(message))
                            showToast(message);
                        return;
                    } else if (code == 9102) {
                        // With no access token, 9102 returns with no callback at all; otherwise it
                        // resets resources and falls through to the silent-error path below.
                        if (TextUtils.isEmpty(ZTEHomecareSDK.getAccessToken()))
                            return;

                        // 重置操作
                        ZTEHomecareSDK.resetResource();
                    }
                    if (code == 1000) {// 用户已存在
                        if (TextUtils.isEmpty(message))
                            message = ZTEHomecareSDK.getString("zhsdk_http_user_already_exist");
                        // This code is handed to handleSuccess with the whole response object, so
                        // the listener sees onSuccess, not onError.
                        handleSuccess(jsonObject);
                        return;
                    } else if (!((code == 2001 && "/api/v3/vsquare/get-pubcam".equals(api))
                            || code == 9102
                            || code == 1101
                            || code == 2021
                            || (code == 1007 && api.equals("/oauth/token"))
                            || code == 30007
                            || code == 1030
                            || code == 1045)) {// 以上错误码不弹出提示
                        // Reached only for codes outside the exempt list; 2001 is exempt only for
                        // the pubcam path and 1007 only for /oauth/token, so on other paths those
                        // codes still toast.
                        if (TextUtils.isEmpty(message))
                            message = ZTEHomecareSDK.getString("zhsdk_http_data_error");
                        showToast(message);
                    }
                    // Except for the 9100/9101, 1000 and token-less 9102 cases, which return
                    // earlier, every error code ends here and is both stored and reported.
                    recordError(message);
                    notifyError(code, message);
                }
            } catch (Exception e) {// 捕获数据解析异常，防止崩溃
                e.printStackTrace();
                notifyError(-1, "");
            }
        } else {
            // 兼容无status字段的返回
            if ("/oauth/token".equalsIgnoreCase(api)) {
                // Only /oauth/token (matched case-insensitively) is handled without a status
                // field; any other path without one gets no callback.
                try {
                    if (jsonObject.has("error")) {//如果有error，认为授权失败
                        String message = jsonObject.has("error_description") ? jsonObject.getString("error_description") : "";
                        if (message.equals("")) {
                            message = ZTEHomecareSDK.getString("zhsdk_http_data_error");
                        }
                        recordError(message);
                        showToast(message);
                        // The listener receives an empty message; the description reaches only the
                        // toast and the stored errorString.
                        notifyError(-1, "");
                        return;
                    } else {//否则认为授权成功
                        // Wraps the raw token reply as {"result": ..., "status": "ok"}, so
                        // handleSuccess finds access_token under "result" as it does for other
                        // paths.
                        JSONObject data = new JSONObject();
                        data.put("result", jsonObject);
                        data.put("status", "ok");
                        handleSuccess(data);
                    }

                } catch (Exception e) {
                    // A failure here is only printed, and no listener is called.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the message on the ZResponse so callers can read it later through getErrorString.
     */
    public final void recordError(String message) {
        try {
            if (response != null)
                response.setErrorString(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 错误后Toast提示信息
     *
     * @param message
     */
    public final void showToast(String message) {
        // Shows the toast only when the request allows tips, the app is in the foreground, and
        // BaseApp.checkOnResumeActivity returns false for the two listed activity names; any
        // exception is swallowed.
        try {
            if (response != null
                    && response.isAutoShowErrorTips()
                    && !BaseApp.isBackground
                    && !BaseApp.checkOnResumeActivity(new ArrayList<>(Arrays.asList("AddHomecareRouterActivity", "RNServiceActivity"))))
                Toast.makeText(ZTEHomecareSDK.getContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request listener is called first, and an exception from it is swallowed, so the global
     * listener still runs.
     */
    public final void notifyError(int ret, String message) {
        try {
            if (response != null && response.getListener() != null)
                response.getListener().onError(api, ret, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The SDK-wide listener is skipped for /api/signout errors.
        if (ZTEHomecareSDK.getErrorListener() != null && !api.equals("/api/signout")) {
            ZTEHomecareSDK.getErrorListener().onError(api, ret, message);
        }
    }

    public final void handleSuccess(JSONObject jsonObject) {
        JSONObject result = null;
        // Each of these paths updates SDK state before the listener is called, so the listener
        // already sees the new token, sign-in info, server info or reset resources.
        if (api.equals("/oauth/token")) {
            try {
                result = jsonObject.getJSONObject("result");
                // A missing access_token is only printed; the listener below is still called with
                // success.
                ZTEHomecareSDK.setAccessToken(result.getString("access_token"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (api.equals("/api/signin")) {
            try {
                result = jsonObject.getJSONObject("result");
                Gson gson = new Gson();
                Type type = new TypeToken<SigninInfo>() {
                }.getType();
                // Gson failures are caught by the general catch and only printed, leaving the
                // stored sign-in info unchanged.
                SigninInfo signinInfo = gson.fromJson(result.toString(), type);
                ZTEHomecareSDK.setSigninfo(signinInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (api.equals("/api/signout")) {
            ZTEHomecareSDK.resetResource();
        } else if (api.equals("/api/server-info")) {
            try {
                result = jsonObject.getJSONObject("result");
                Gson gson = new Gson();
                Type type = new TypeToken<ServerInfo>() {
                }.getType();
                ServerInfo serverInfo = gson.fromJson(result.toString(), type);
                ZTEHomecareSDK.setServerInfo(serverInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (response != null && response.getListener() != null) {
            // UNTREATED or no list type means the whole JSON object is passed raw; otherwise
            // "result" (or the whole object if absent) is converted to getListType().
            if (response.getFlavour() == ZResponse.UNTREATED || getListType() == null) {
                response.getListener().onSuccess(api, jsonObject);
            } else {
                try {
                    if (jsonObject.has("result")) {
                        result = jsonObject.getJSONObject("result");
                        // For bind-camera the nested "ability" object is converted, and success
                        // with null data is reported when it is missing.
                        if (api.equals("/api/bind-camera")) {
                            if (!result.has("ability")) {
                                response.getListener().onSuccess(api, null);
                                return;
                            }
                            result = result.getJSONObject("ability");
                        }
                        Gson gson = new Gson();
                        // Gson parse errors are not JSONException, so they propagate to the caller
                        // instead of reaching notifyError below.
                        response.getListener().onSuccess(api, gson.fromJson(result.toString(), getListType()));
                    } else {
                        Gson gson = new Gson();
                        response.getListener().onSuccess(api, gson.fromJson(jsonObject.toString(), getListType()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyError(-1, "");
                }
            }
        }
    }

    /**
     * 失败
     *
     * @param e
     */
    private void handleFailure(IOException e) {
        // The exception message can be null, and it is passed through unchanged.
        notifyError(-1, e.getMessage());
    }

    public Type getListType() {
        return this.listType;
    }

    /**
     * Must be set before the response is handled on the main thread; otherwise the raw JSON is
     * delivered.
     */
    public void setListType(Type listType) {
        this.listType = listType;
    }
}
