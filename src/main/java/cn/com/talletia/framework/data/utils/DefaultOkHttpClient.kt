package cn.com.talletia.framework.data.utils

import android.os.Build
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's shared OkHttp client; the other clients are built from it with newBuilder().
 */
object DefaultOkHttpClient {

    /** Adds the app's language and client type to every request. */
    val headerInterceptor: Interceptor = Interceptor { chain ->
        chain.proceed(chain.request().newBuilder()
            .header(X_LANG_ID, Languages.localLanType)
            .header(CLIENT, "Android")
            .header(AGENT, "Android ${Build.VERSION.RELEASE}; ${Build.MODEL}")
            .build())
    }

    /** Headers of the log upload requests: the client type only. */
    val uploadLogheaderInterceptor: Interceptor = Interceptor { chain ->
        chain.proceed(chain.request().newBuilder().header(CLIENT, "Android").build())
    }

    @JvmStatic
    var httpClient: Lazy<OkHttpClient> = lazy {
        OkHttpClient.Builder()
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }
}
