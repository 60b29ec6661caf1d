package lib.zte.homecare.net.cloud;

import androidx.annotation.NonNull;

import java.io.IOException;

import lib.zte.homecare.Log.NewLog;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each RPC request's method and url and the reply's status through the SDK's debug log.
 */
public class LogInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        NewLog.debug(CloudRpc.TAG, request.method() + " " + request.url());
        Response response = chain.proceed(request);
        NewLog.debug(CloudRpc.TAG, response.code() + " " + request.url());
        return response;
    }
}
