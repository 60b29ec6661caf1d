/*
 * Re-sends a request while the response is not 2xx, closing each rejected response before it sends
 * the request again.
 */
package lib.zte.homecare.okhttp;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {

    public static final String TAG = "RetryInterceptor";
    public final int maxRetries;

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        int retryCount = 0;
        Response response = chain.proceed(request);
        // With maxRetries 2 a request is sent at most three times, and zero or a negative value
        // means no retry. An IOException from proceed propagates immediately. OkHttp allows
        // repeated proceed calls only from application interceptors.
        while (!response.isSuccessful() && retryCount < maxRetries) {
            Log.d(TAG, "RetryInterceptor retry number:" + retryCount);
            retryCount++;
            // 确保关闭之前的响应
            response.close();
            // 重新发送请求
            response = chain.proceed(request);
        }
        return response;
    }
}
