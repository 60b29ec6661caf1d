/*
 * Builds a single shared client for a remote log service and turns its responses into Rx results.
 * Two OkHttp/Retrofit stacks are built lazily. One serves the task, feedback and file endpoints,
 * with a base URL chosen by logConfig.testEnv and 10-second timeouts. The other serves the
 * crash-task endpoints at BASE_URL, using the upload header interceptor and longer timeouts. Each
 * API call is mapped through a companion converter that throws a coded LogException on failure.
 * The higher-level task, zip, salvage and upload operations are handed to LogTaskHelper,
 * configured from MFLog's config.
 */
package cn.com.talletia.app.base.logger.http

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.annotation.CheckResult
import cn.com.talletia.app.base.logger.MFLog
import cn.com.talletia.app.base.logger.exception.LogException
import cn.com.talletia.app.base.logger.model.LogTask
import cn.com.talletia.app.base.logger.model.LogTaskFeedback
import cn.com.talletia.app.base.logger.model.LogTaskHelper
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.app.ztelogupload.BASE_URL
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.DefaultOkHttpClient
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.framework.data.utils.getDefaultRetrofit
import cn.com.talletia.router.logupload.LogConfig
import cn.com.talletia.router.logupload.ZTELogUploadInterface
import com.alibaba.android.arouter.launcher.ARouter
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class LogHttpManager private constructor() {

    companion object{
        private val instanceLazy = lazy { LogHttpManager() }

        /**
         * Overwrites logConfig on the one shared instance at every call and returns that same
         * instance. The config must be set before the first request that uses retrofitLazy.
         */
        fun getInstance(config: LogConfig): LogHttpManager {
            getSharedInstance().logConfig = config
            return getSharedInstance()
        }

        fun getSharedInstance(): LogHttpManager {
            return instanceLazy.value
        }

        /**
         * Fails with code 1000 when the call is unsuccessful or has no task. On success it writes
         * the requested appId into the returned task object, so later steps can read which app the
         * task belongs to.
         */
        private fun toLogTask(appId:String, it: LogResponse<LogTask>): LogTask {
            if (!it.success() || it.bo == null) {
                throw LogException.create(1000, it.errorMsg())
            } else {
                it.bo.appId = appId
                return it.bo!!
            }
        }

        /**
         * Only the success flag counts here, so any payload type is accepted. A failure becomes
         * code 3000.
         */
        private fun toFeedbackResult(it: LogResponse<*>): Boolean {
            if (!it.success()) {
                throw LogException.create(3000, it.errorMsg())
            } else {
                return true
            }
        }

        /**
         * Failure gives code 1002. A successful response with a null bo ends in a
         * NullPointerException from the !! rather than a LogException.
         */
        private fun toTaskCount(it: LogResponse<Int>): Int {
            if (!it.success()) {
                throw LogException.create(1002, it.errorMsg())
            } else {
                return it.bo!!
            }
        }

        /**
         * Works like toTaskCount but uses code 1001.
         */
        private fun toUpdateStatusResult(it: LogResponse<Int>): Int {
            if (!it.success()) {
                throw LogException.create(1001, it.errorMsg())
            } else {
                return it.bo!!
            }
        }

        /**
         * Failure gives code 2200. On success the returned string is handed straight to
         * uploadFile's subscriber.
         */
        private fun toUploadedPath(it: LogResponse<String>): String {
            if (!it.success()) {
                throw LogException.create(2200, it.errorMsg())
            } else {
                return it.bo!!
            }
        }
    }

    /**
     * Only retrofitLazy reads this value. Reading it before getInstance(config) has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logConfig: LogConfig

    /**
     * Derived with newBuilder, so the shared default client's settings and interceptors carry
     * over. Here the response cache is switched off and header-level logging is added, written to
     * both ZLogger and Logcat.
     */
    private val httpClientLazy = lazy {
        DefaultOkHttpClient.httpClient.value.newBuilder()
                .cache(null)
                .apply {
                    //初始化日志拦截器
                    addInterceptor(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                        override fun log(message: String) {
                            ZLogger.i("LogHttpManager", message)
                            Log.i("LogHttpManager", message)
                        }
                    }).apply {

                        // HEADERS logs request and response lines and headers but no bodies, so
                        // file uploads are not dumped into the log.
                        level = HttpLoggingInterceptor.Level.HEADERS
                    })
                    //初始化请求头拦截器
                    addInterceptor(DefaultOkHttpClient.headerInterceptor)
                    connectTimeout(10, TimeUnit.SECONDS)
                    readTimeout(10, TimeUnit.SECONDS)
                    writeTimeout(10, TimeUnit.SECONDS)
                }
                .retryOnConnectionFailure(true)
                .build()
    }

    /**
     * This client backs the crash Retrofit. It logs to ZLogger only, and its timeouts use
     * uploadTimeout instead of 10 seconds.
     */
    private val uploadHttpClientLazy = lazy {
        DefaultOkHttpClient.httpClient.value.newBuilder()
                .cache(null)
                .apply {
                    //初始化日志拦截器
                    addInterceptor(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                        override fun log(message: String) {
                            ZLogger.i("LogHttpManager", message)
                        }
                    }).apply {
                        level = HttpLoggingInterceptor.Level.HEADERS
                    })

                    // The builder's interceptor list is a mutable copy of the base client's list.
                    // Taking out the default header interceptor here leaves only the upload header
                    // interceptor to set headers. If it is absent, nothing is removed.
                    if (this.interceptors().contains(DefaultOkHttpClient.headerInterceptor)) {
                        this.interceptors().remove(DefaultOkHttpClient.headerInterceptor)
                    }

                    //初始化请求头拦截器
                    addInterceptor(DefaultOkHttpClient.uploadLogheaderInterceptor)
                    connectTimeout(uploadTimeout, TimeUnit.SECONDS)
                    readTimeout(uploadTimeout, TimeUnit.SECONDS)
                    writeTimeout(uploadTimeout, TimeUnit.SECONDS)
                }
                .retryOnConnectionFailure(true)
                .build()
    }


    /**
     * Always uses the fixed BASE_URL and the upload client, whatever logConfig.testEnv says.
     */
    private val crashRetrofitLazy = lazy {
        getDefaultRetrofit(BASE_URL,
                GsonConverterFactory.create(), RxJava2CallAdapterFactory.create(), getUploadHttpClient())
    }

    private fun getCrashRetrofit(): Retrofit = crashRetrofitLazy.value

    private fun getUploadHttpClient(): OkHttpClient {
        return uploadHttpClientLazy.value
    }

    private fun getHttpClient(): OkHttpClient {
        return httpClientLazy.value
    }

    private val retrofitLazy = lazy {
        // Evaluated once, on first use. Changing logConfig through a later getInstance call does
        // not move an already built Retrofit to the other host.
        val baseUrl = when (logConfig.testEnv) {
            true -> "https://test.logs.example/emp/"
            false -> "https://logs.example/emp/"
        }
        getDefaultRetrofit(baseUrl, GsonConverterFactory.create(),
                RxJava2CallAdapterFactory.create(), getHttpClient())
    }

    private fun getRetrofit(): Retrofit = retrofitLazy.value


    /**
     * 检查日志上传任务
     * @param appId 被注册的AppId
     */
    fun checkLogTasks(appId:String) {
        // A missing ConnectivityManager, no active network, or a network that is not connected all
        // count as offline. In that case the check is skipped with a warning.
        if ((BaseApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true) {
            if (appId.isNotEmpty()) {
                LogTaskHelper.config(MFLog.getConfig()).checkLogTask(appId)
            } else {
                MFLog.mflogger.w("MFLog", "日志任务查询需要指定appId")
            }
        } else {
            MFLog.mflogger.w("MFLog", "无可用网络，取消日志任务检查")
        }
    }

    /**
     * 日志任务拉取
     */
    internal fun checkLogTask(appId: String): Single<LogTask> {
        MFLog.mflogger.i("MFLog", "查询日志任务...")
        // A new API proxy is created on each call. A failed conversion ends the Single with the
        // LogException.
        return getRetrofit().create(ILogApi::class.java)
                .getTask(appId)
                .map { toLogTask(appId, it) }
    }

    /**
     * 日志任务结果上告
     */
    internal fun feedbackTask(feedback: LogTaskFeedback): Single<Boolean> {
        MFLog.mflogger.i("MFLog", "开始上报日志任务 $feedback")
        return getRetrofit().create(ILogApi::class.java)
                .feedbackLogTask(feedback)
                .map { toFeedbackResult(it) }
    }

    /**
     * 日志崩溃任务拉取
     */
    internal fun getLogTask(empId: String): Single<Int> {
        return getCrashRetrofit().create(ILogApi::class.java)
                .getLogTask(empId)
                .map { toTaskCount(it) }
    }

    /**
     * 日志崩溃任务状态更新
     */
    internal fun updateLogTaskStatue(empNo: String, status: Int, taskId: Int): Single<Int> {
        return getCrashRetrofit().create(ILogApi::class.java)
                .updateLogTaskStatue(empNo, status, taskId)
                .map { toUpdateStatusResult(it) }
    }

    /** 上传崩溃日志 **/
    fun uploadCrashLog(appBuildVersionName:String) {
        // The upload service is found by its route path and the lookup is logged with a call
        // trace. If navigation returns null or an object of another type, the cast below throws.
        val service = ARouter.getInstance().build("/com_talletia_log_ztelogupload/zteloguploadservice").navigation()
        ZLogger.w("Router", "[getRouterService]: /com_talletia_log_ztelogupload/zteloguploadservice = "
                + (service?.javaClass?.simpleName ?: "null") + ", " + TraceUtil.of(6))
        (service as ZTELogUploadInterface)
                .uploadCrashLog(appBuildVersionName, MFLog.getConfig())
    }

    /**
     * 上传日志文件
     * @param file 待上传文件
     * @param process 上传进度监听器
     */
    internal fun uploadFile(file: File, process: ((Long, Long) -> Unit)? = null): Single<String> {
        MFLog.mflogger.i("MFLog", "开始上传日志压缩包 $file")
        // The file is sent from disk as the request body. It is wrapped in ProgressRequestBody
        // only when a progress callback is given, so callers without one get the plain body.
        val requestFile = file.asRequestBody("multipart/form-data".toMediaType())
        val requestBody  = process?.let { ProgressRequestBody(requestFile, it) } ?: requestFile
        // The server receives the part under the form field name file, with the local file name as
        // its filename.
        val body = MultipartBody.Part.createFormData("file", file.name, requestBody)

        return getRetrofit().create(ILogApi::class.java)
                .uploadLogFile(body)
                .map { toUploadedPath(it) }
    }

    /**
     * 上传日志压缩包到ICenter
     * @param zipFile 待上传文件
     * @param uploadProcess 上传进度监听器
     * @param onSuccess 上传成功并回调
     * @param onError 上传失败回调
     *
     * @return 上传任务Disposable
     */
    @CheckResult
    fun uploadLogToICenter(appBuildVersionName: String = "",
                           zipFile: File,
                           uploadProcess: ((Long, Long) -> Unit)? = null,
                           onSuccess: () -> Unit,
                           onError: (Throwable) -> Unit): Disposable {
        // The returned Disposable is the only way to cancel the upload, so callers have to keep
        // it.
        return LogTaskHelper.config(MFLog.getConfig()).uploadICenterLog(appBuildVersionName,zipFile,uploadProcess,onSuccess,onError)
    }

    /**
     * 压缩指指定模块日志
     * @param modules 需要压缩的模块列表，默认为"all"
     * @param description 附加描述
     * @param onSuccess 压缩日志文件成功回调 File压缩日志文件，()->Unit 上传日志文件的闭包
     * @param onError 压缩日志文件失败回调
     *
     * @return 日志压缩任务Disposable
     */
    @CheckResult
    fun zipModuleLog(modules: List<String> = listOf("all"), description: String,
                     onSuccess: (File, () -> Unit) -> Unit,
                     onError: (Throwable) -> Unit): Disposable {
        // With the default modules list, all logs are zipped. onSuccess gets the zip file plus a
        // closure that starts its upload.
        return LogTaskHelper.config(MFLog.getConfig()).zipLogWithModules(modules,description,onSuccess,onError)
    }

    fun salvageCheck(empId: String,appBuildVersionName: String) {
        LogTaskHelper.config(MFLog.getConfig()).salvageCheck(empId,appBuildVersionName)
    }

    fun salvageTask(empId: String,appBuildVersionName: String){
        LogTaskHelper.config(MFLog.getConfig()).salvageTask(empId,appBuildVersionName)
    }

    /**
     * 日志上传
     */
    fun uploadLog(modules: List<String> = listOf("all"),
                  process: ((Long, Long) -> Unit)? = null): Completable {
        return LogTaskHelper.config(MFLog.getConfig()).uploadLog(modules,process)
    }


}
