/*
 * Sends a GET through the shared OkHttp client of OkHttpManager and reports the outcome to a
 * ResponseListener asynchronously. Each report carries the caller's api string, so one listener
 * can tell several requests apart. Failures that happen before a response exists are reported with
 * status -1. Failures after a response arrives carry its HTTP code.
 */
package cn.com.talletia.rn.bridge;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import lib.zte.homecare.okhttp.OkHttpManager;
import lib.zte.homecare.okhttp.ResponseListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cloud requests of the RN bridge that answer on the HTTP client's thread: the listener gets the
 * JSON object of a successful answer, or the status (-1 when no answer came) and the message.
 */
public final class OkHttpClientUtils {
    /**
     * The private constructor means the class only holds static methods.
     */
    private OkHttpClientUtils() {
    }

    public static void sendGetRequestAsync(String url, final String api, final ResponseListener listener) {
        Request request = new Request.Builder().url(url).get().build();
        OkHttpManager.getInstance().okHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // No response arrived at all, for example because of a timeout. String.valueOf
                // turns a null exception message into the text "null".
                listener.onError(api, -1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body;
                try {
                    // The body can be read only once, so it is kept here. A missing body is
                    // treated as "".
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    listener.onError(api, -1, String.valueOf(e.getMessage()));
                    return;
                }
                // A non-2xx status reports the real code with the raw body text. For example, a
                // 404 passes 404 and the server's error text.
                if (!response.isSuccessful()) {
                    listener.onError(api, response.code(), body);
                    return;
                }
                try {
                    listener.onSuccess(api, new JSONObject(body));
                } catch (JSONException e) {
                    // A 2xx answer whose body is not a JSON object, such as "" or an array, is
                    // reported as an error with that 2xx code.
                    listener.onError(api, response.code(), body);
                }
            }
        });
    }
}
