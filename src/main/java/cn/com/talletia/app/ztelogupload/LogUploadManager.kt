/*
 * Uploads a crash log file as a multipart request through Retrofit and RxJava and reports the
 * outcome as a Single. One shared instance is reached through getInstance, which stores the given
 * LogConfig on it each time it is called. crashRetrofit reads that config for its host, so a
 * config must be set before it is first accessed. uploadCrashLog wraps the file in a request body,
 * optionally one that reports progress, and sends it via uploadRetrofit built on uploadHttpClient.
 * The response then passes through checkSuccess, which turns a failed response into a
 * LogException.
 */
package cn.com.talletia.app.ztelogupload

import android.util.Log
import cn.com.talletia.app.base.logger.exception.LogException
import cn.com.talletia.app.base.logger.http.LogResponse
import cn.com.talletia.app.base.logger.http.ProgressRequestBody
import cn.com.talletia.app.ztelogupload.api.LogUploadApi
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.DefaultOkHttpClient
import cn.com.talletia.framework.data.utils.RetrofitCache
import cn.com.talletia.framework.data.utils.getDefaultRetrofit
import cn.com.talletia.router.logupload.LogConfig
import io.reactivex.Single
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class LogUploadManager private constructor() {
    /**
     * Set by getInstance on every call; reading it before any call throws
     * UninitializedPropertyAccessException, which crashRetrofit's initializer would hit.
     */
    lateinit var logConfig: LogConfig

    /**
     * 上传日志 log request http client
     * timeout 10s
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .cache(null)
                .apply {
                    val logging = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                        override fun log(message: String) {
                            ZLogger.i("LogHttpManager", message)
                            Log.i("LogHttpManager", message)
                        }
                    })
                    logging.level = HttpLoggingInterceptor.Level.HEADERS
                    addInterceptor(logging)
                    addInterceptor(DefaultOkHttpClient.headerInterceptor)
                    connectTimeout(10L, TimeUnit.SECONDS)
                    readTimeout(10L, TimeUnit.SECONDS)
                    writeTimeout(10L, TimeUnit.SECONDS)
                    retryOnConnectionFailure(true)
                }.build()
    }

    /**
     * Uses the 75-second uploadTimeout for connect, read and write, instead of the 10 seconds
     * above, plus the upload-specific header interceptor; HEADERS level keeps file bodies out of
     * the log.
     */
    private val uploadHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .cache(null)
                .apply {
                    val logging = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                        override fun log(message: String) {
                            ZLogger.i("LogHttpManager", message)
                        }
                    })
                    logging.level = HttpLoggingInterceptor.Level.HEADERS
                    addInterceptor(logging)
                    addInterceptor(DefaultOkHttpClient.uploadLogheaderInterceptor)
                    connectTimeout(uploadTimeout, TimeUnit.SECONDS)
                    readTimeout(uploadTimeout, TimeUnit.SECONDS)
                    writeTimeout(uploadTimeout, TimeUnit.SECONDS)
                    retryOnConnectionFailure(true)
                }.build()
    }

    private val crashRetrofit by lazy {
        // The host is chosen once, on first access, so a later getInstance call with a different
        // testEnv does not switch it.
        val baseUrl = if (logConfig.testEnv) logConfig.crashTestHost else logConfig.crashProdHost
        RetrofitCache.getRetrofit(baseUrl, getDefaultRetrofit(
                baseUrl,
                GsonConverterFactory.create(),
                RxJava2CallAdapterFactory.create(),
                uploadHttpClient))
    }
    private val uploadRetrofit by lazy {
        // BASE_URL is read at first access only; later changes to that top-level var are not seen
        // once this Retrofit exists.
        val baseUrl = BASE_URL
        RetrofitCache.getRetrofit(
                baseUrl, getDefaultRetrofit(baseUrl,
                GsonConverterFactory.create(), RxJava2CallAdapterFactory.create(), uploadHttpClient))
    }


    fun uploadCrashLog(
            file: File,
            param: Map<String, String>,
            process: ((now: Long, total: Long) -> Unit)? = null
    ): Single<Boolean> {
        // The file is streamed as the part body with a multipart/form-data type; its contents are
        // read when the request is written, not here.
        var requestFile: RequestBody = file.asRequestBody("multipart/form-data".toMediaType())
        // With a callback, ProgressRequestBody wraps the body and receives process as (now,
        // total); otherwise the plain body is sent.
        val reply = if (null != process) {
            ProgressRequestBody(requestFile, process)
        } else requestFile
        // The server sees the file under the form field multipartFile, with the file's own name as
        // filename.
        val body = MultipartBody.Part.createFormData("multipartFile", file.name, reply)
        // The Single emits true only for a successful response; an unsuccessful one ends in error
        // through checkSuccess.
        return uploadRetrofit
                .create(LogUploadApi::class.java)
                .uploadCrashLog(body, param)
                .map { checkSuccess(it) }
    }

    companion object {
        /**
         * Created once on first use, so every getInstance call returns the same object and the
         * most recent config replaces the previous one.
         */
        private val instance: LogUploadManager by lazy {
            LogUploadManager()
        }

        fun getInstance(config: LogConfig): LogUploadManager {
            instance.logConfig = config
            return instance
        }

        /**
         * Throws a LogException with code 4001 and the server's error message instead of returning
         * false, so uploadCrashLog's Single never emits false.
         */
        private fun checkSuccess(it: LogResponse<*>): Boolean {
            if (!it.success()) {
                throw LogException.create(4001, it.errorMsg())
            }
            return true
        }
    }

}
