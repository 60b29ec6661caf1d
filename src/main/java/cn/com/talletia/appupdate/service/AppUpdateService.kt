/*
 * Checks a remote version service for newer releases of either the host native app or an RN
 * module, and reports the outcome through LiveData or a listener. A Retrofit AppVersionApi is
 * built lazily by setRNServer on first use and shared by the single, batch and info queries. Their
 * RxJava subscriptions are collected in one CompositeDisposable that onDestroy clears. For a
 * native app, checkNewVersion hands the response to parseVersionResponse and then
 * showUpdateDialog, which reuses a finished download, downloads over WiFi with OkDownload, or goes
 * straight to the update dialog. For an RN module the response goes to downloadRNPackageAndPatch
 * instead.
 */
package cn.com.talletia.appupdate.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.android.util.NetworkType
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.appupdate.R
import cn.com.talletia.appupdate.api.AppDownloadCallback
import cn.com.talletia.appupdate.api.AppVersionApi
import cn.com.talletia.appupdate.data.AppVersionBatchRequest
import cn.com.talletia.appupdate.data.AppVersionInfoRequest
import cn.com.talletia.appupdate.data.AppVersionRequest
import cn.com.talletia.appupdate.data.AppVersionResponse
import cn.com.talletia.appupdate.ui.AppUpdateDialog
import cn.com.talletia.appupdate.utils.downloadRNPackageAndPatch
import cn.com.talletia.framework.data.logger.Logger
import cn.com.talletia.framework.data.logger.Printer
import cn.com.talletia.framework.data.utils.DefaultOkHttpClient
import cn.com.talletia.framework.data.utils.DownloadConfig
import cn.com.talletia.framework.data.utils.RetrofitCache
import cn.com.talletia.framework.data.utils.TaskEndCause
import cn.com.talletia.router.appupdate.AppUpdateConfig
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.appupdate.AppUpdateStatus
import cn.com.talletia.router.appupdate.AppVersionInfo
import cn.com.talletia.router.appupdate.RNConfig
import cn.com.talletia.router.appupdate.RnUpdateInfoListener
import cn.com.talletia.router.appupdate.VersionInfoItem

import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.Gson
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.tencent.mars.xlog.Log

import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Des：应用升级
 */
@Route(path = "/cn_com_talletia_app_update/appUpdateService")
class AppUpdateService : AppUpdateInterface {


    /**
     * Null until setRNServer runs; every query method calls setRNServer when this is null, so the
     * first query fixes the base URL until setRNServer is called again.
     */
    private var versionApi: AppVersionApi? = null

    private val logger: Printer by lazy { Logger.t(TAG) }

    /**
     * Every network subscription made here is added to this container, so clearing it in onDestroy
     * disposes pending requests and their callbacks stop posting status.
     */
    private val disposables: CompositeDisposable  = CompositeDisposable()

    companion object {
        private const val TAG = "AppUpdateService"
        const val EVENT_ID_RN_JS_FAIL_UPDATE = "RN_JS_FAIL_UPDATE_"
        const val EVENT_TAG_RN_JS_FAIL_UPDATE = "RN应用更新接口失败"
        const val EVENT_ID_RN_JS_SUCCESS_UPDATE = "RN_JS_SUCCESS_UPDATE_"
        const val EVENT_TAG_RN_JS_SUCCESS_UPDATE = "RN应用更新接口成功"
        const val EVENT_PATH_RN = "fttrelife"
    }

    /**
     * Read only when setRNServer builds the formal server; changing it through setRNServerProdUrl
     * does not rebuild versionApi, so a new URL takes effect on the next setRNServer call.
     */
    private var serverUrl: String? =
        "https://prod.example:443/"
    /**
     * Only logs, so no network objects exist after init; the API client is created on the first
     * query instead.
     */
    override fun init(context: Context?) {
        Log.d(TAG, "[INIT] AppUpdateService init")
        Log.i(TAG, "[INIT] AppUpdateService init end")
    }

    override fun setRNServerProdUrl(url: String) {
        this.serverUrl = url
    }

    /**
     * Returns the LiveData at once and fills it asynchronously: OnStart first, then OnError or the
     * states posted by parseVersionResponse and the download code.
     */
    override fun checkNewVersion(activity: FragmentActivity?, appId: String,
            config: AppUpdateConfig, showToast: Boolean): LiveData<AppUpdateStatus> {
        Log.i(TAG, "[CHECK] start check new version for $appId")
        val statusData: MutableLiveData<AppUpdateStatus> = MutableLiveData()

        // postValue hands values to the main thread, and LiveData delivers only the latest pending
        // one, so an observer may miss OnStart if a later state is posted before dispatch.
        statusData.postValue(AppUpdateStatus.OnStart(appId))
        // 1. 切换更新服务器参数
        if (versionApi == null) {
            setRNServer()
        }

        // 2. 构建版本更新api入参
        val requestBody = AppVersionRequest()

        // For the native app the request carries the installed package name and versionCode, which
        // falls back to 0 when the package manager is null; patchAble is 1 only when
        // config.usePatch is set.
        if (config.isNativeApplication){
            requestBody.patchAble = if(config.usePatch){1}else{0}
            val appInfo = AppVersionRequest.AppBean()
            appInfo.packageName = BaseApp.instance.packageName
            appInfo.appId = appId
            appInfo.versionCode = BaseApp.instance.packageManager?.getPackageInfo( BaseApp.instance.packageName, 0)?.versionCode ?:0
            requestBody.app = appInfo
        }else {
            // RN模块 可选择增量更新或补丁包更新
            // 1. 查询上一次的版本，并判断本地有没有本应用和这个版本的包
            val oldAppInfo = File(BaseApp.instance.getExternalFilesDir(null),
                    "rn${File.separator}${appId}${File.separator}app.json")
            // Reads rn/<appId>/app.json under the external files dir; a missing file, unparsable
            // JSON or a null versionCode all give 0. Example: appId demo with versionCode 12 in
            // app.json leads to rn/demo/demo_V12.zip below.
            val oldVersionCode = if (oldAppInfo.exists()) {
                try {
                    Gson().fromJson(oldAppInfo.readText(), RNConfig::class.java)?.versionCode
                } catch (e: Exception) {
                    0
                }
            } else {
                0
            }?: 0
            val oldVersionFile = File(BaseApp.instance.getExternalFilesDir(null),
                    "rn${File.separator}${appId}${File.separator}${appId}_V$oldVersionCode.zip")

            Log.d(TAG, "oldVersionFile:${oldVersionFile.absolutePath}")

            // 2. 有包并且用户选择了增量更新，则告诉服务器用户有该APP
            requestBody.patchAble = if(config.usePatch && oldVersionFile.exists()){1}else{0}

            // The versionCode sent is read from app.json by the same rule as oldVersionCode, so
            // the server sees the version whose zip was just checked.
            val appInfo = AppVersionRequest.AppBean()
            appInfo.appId = appId
            appInfo.versionCode = if (oldAppInfo.exists()) {
                try {
                    Gson().fromJson(oldAppInfo.readText(), RNConfig::class.java)?.versionCode
                } catch (e: Exception) {
                    0
                }
            } else {
                0
            }?:0
            requestBody.app = appInfo
        }

        // Both branches send the RN version from config; batchCheckAppsVersion sends a fixed value
        // instead.
        val env = AppVersionRequest.Env()
        env.rnVer = config.rnVersion
        requestBody.env = env

        // 3. 发起网络请求，并处理返回结果
        disposables.add(versionApi!!.checkNewVersion(requestBody)
                .flatMap { response ->
                    wrapAsSingle(response)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response: AppVersionResponse?, e: Throwable? ->
                    Log.i(TAG, "[CHECK] thread: ${Thread.currentThread()}")
                    // observeOn puts this callback on the main thread, which parseVersionResponse
                    // needs for its Toasts and dialogs; exactly one of response and e is non-null.
                    if (e != null) {
                        Log.w(TAG, "[CHECK] app version update check on error: ", e)
                        statusData.postValue(AppUpdateStatus.OnError(e))
                    } else {
                        Log.i(TAG, "[CHECK] app version update check on success. ")
                        parseVersionResponse(activity, response, config, statusData, showToast)
                    }
                })
        return statusData
    }

    /**
     * Emits the given response unchanged, so the flatMap in checkNewVersion passes the API result
     * through as is.
     */
    private fun wrapAsSingle(response: AppVersionResponse): SingleSource<AppVersionResponse> {
        return SingleSource<AppVersionResponse> { observer ->
            observer.onSuccess(response)
        }
    }

    /**
     * Runs on the main thread after a successful request; it decides between the no-update path,
     * the native dialog and download path, and the RN package path.
     */
    private fun parseVersionResponse(
            host: FragmentActivity?, versionResponse: AppVersionResponse?,
            config: AppUpdateConfig,
            statusData: MutableLiveData<AppUpdateStatus>, showToast: Boolean) {
        Log.i(TAG, "[PARSE] start parse data.")
        // 1. 判断activity是否支持弹出框，尽早释放线程
        if (config.isNativeApplication) {
            // A native check needs a non-null host, since the !! throws otherwise, and it must be
            // RESUMED; otherwise it returns without posting anything more, so the LiveData stays
            // at OnStart.
            if (host!!.lifecycle.currentState != Lifecycle.State.RESUMED) {
                Log.w(TAG, "[PARSE] the activity($host) has ${host.lifecycle.currentState.name}, skip pop dialog.")
                return
            }
        }
        // 2. 检查是否有新版本
        val responseCode = versionResponse?.code?.code
        // Only code "0000" means a new version; any other code, or a null response or code, is
        // treated as no new version.
        if (responseCode == "0000") {
            Log.i(TAG, "[PARSE] There is a new version(${versionResponse?.bo?.versionCode}).")
            statusData.postValue(AppUpdateStatus.OnServerResponse(true))
            if (config.isNativeApplication) {
                // 原生APP升级
                showUpdateDialog(host!!, versionResponse!!, statusData, showToast)
            } else {
                // The RN package download and patch step receives statusData so it can post its
                // own progress and completion states.
                downloadRNPackageAndPatch(versionResponse, statusData)
            }
        } else {
            // 无宿主时记录为 null
            val ver = host?.let {
                // Used only for the log line; it is 0 when the host has no package manager.
                it.packageManager?.getPackageInfo(it.packageName, 0)?.versionCode ?: 0
            }
            Log.i(TAG, "[PARSE] no new version. current is $ver")
            statusData.postValue(AppUpdateStatus.OnServerResponse(false))
            // For native checks the host is known to be non-null here, because the RESUMED check
            // above already dereferenced it.
            if (config.isNativeApplication && showToast) {
                Toast.makeText(host!!, R.string.lib_update_no_new_version,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns silently when the response has no download URL, so observers see
     * OnServerResponse(true) with no later state.
     */
    private fun showUpdateDialog(host: FragmentActivity,
            versionResponse: AppVersionResponse,
            statusData: MutableLiveData<AppUpdateStatus>, showToast: Boolean) {
        val url: String = versionResponse.bo?.url ?: return
        Log.i(TAG, "[DOWNLOAD] show tips.")

        val downloadDir: File? = host.externalCacheDir
        // The file is named after the URL's last path segment, e.g. a URL ending in /app-2.3.apk
        // is saved as app-2.3.apk in the external cache dir.
        val downloadFile = File(downloadDir, url.substringAfterLast("/"))
        // OkDownload's StatusUtil reports whether this URL, directory and file name already
        // finished downloading; if so, the file is reused and the dialog shown without a new
        // download.
        if (StatusUtil.isCompleted(url, downloadFile.parentFile.absolutePath,
                        downloadFile.name)) {
            Log.i(TAG,
                    "[DOWNLOAD] getDownloadComplete(url, downloadFile) == true")
            statusData.postValue(AppUpdateStatus.OnDownloadComplete(url, downloadFile))
            alertUpdateDialog(host, versionResponse)
        } else {
            // WiFi 网络自动下载；fttr 系列应用由用户设置决定，其余应用总是自动下载
            val isFttr = "fttrelife" == "fttrelife"
                    || "fttrelife" == "fttr"
                    || "fttrelife" == "pelralor"
            // When isFttr holds, auto download follows the stored wifiAutoDownload preference,
            // which is false when unset; otherwise it is always on.
            val autoDownload =
                    if (isFttr) MmkvUtils.getBoolean("wifiAutoDownload", false) else true
            val connectivityManager =
                    host.getSystemService(Context.CONNECTIVITY_SERVICE)
                            as? ConnectivityManager
            val networkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
            // No connectivity service, no active network or a network that is not connected gives
            // NONE; connected types other than mobile and WiFi give OTHER.
            val networkType =
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                        when (networkInfo.type) {
                            ConnectivityManager.TYPE_MOBILE -> {
                                NetworkType.MOBILE
                            }
                            ConnectivityManager.TYPE_WIFI -> {
                                NetworkType.WIFI
                            }
                            else -> {
                                NetworkType.OTHER
                            }
                        }
                    } else {
                        NetworkType.NONE
                    }
            // Only WiFi with autoDownload enabled starts a background download; mobile, other and
            // no network go straight to the dialog in the else branch.
            if (networkType == NetworkType.WIFI && autoDownload) {
                // WiFi 网络，显示下载动态
                if (showToast) {
                    Toast.makeText(host, R.string.downloading_new_version, Toast.LENGTH_SHORT)
                            .show()
                }
                Log.i(TAG, "[DOWNLOAD] auto download package for wifi.")
                // Turns download events into status posts. A COMPLETED end posts
                // OnDownloadComplete and opens the dialog, while any other end posts OnError only
                // when an exception is present, so an end without one posts nothing.
                val callback: AppDownloadCallback = object : AppDownloadCallback() {
                    override fun onProgress(file: File?, currentOffset: Long,
                            totalLength: Long) {
                        super.onProgress(file, currentOffset, totalLength)
                        statusData.postValue(
                                AppUpdateStatus.OnDownloadProgress(versionResponse.bo?.appId, currentOffset,
                                        totalLength))
                    }

                    override fun onTaskEnd(file: File?, endCause: TaskEndCause,
                            exception: java.lang.Exception?) {
                        super.onTaskEnd(file, endCause, exception)
                        Log.w(TAG, "[DOWNLOAD] Download task end. cause: ${endCause.name}",
                                exception)
                        // The dialog opens only after the file is complete, so the same download
                        // file is what the completed-download path above finds on a later check.
                        if (endCause == TaskEndCause.COMPLETED) {
                            statusData.postValue(AppUpdateStatus.OnDownloadComplete(url, downloadFile))
                            alertUpdateDialog(host, versionResponse)
                        } else {
                            if (exception != null) {
                                statusData.postValue(AppUpdateStatus.OnError(exception))
                            }
                        }
                    }

                    override fun onTaskStart(file: File?) {
                        super.onTaskStart(file)
                        Log.i(TAG, "[DOWNLOAD] Download task start")
                        statusData.postValue(
                                AppUpdateStatus.OnDownloadStart(versionResponse.bo?.appId, url))
                    }
                }

                // Every builder option comes from the framework's DownloadConfig, so tuning such
                // as buffer sizes, priority and connection count is changed there rather than
                // here.
                val downloadConfig = DownloadConfig()
                val task = DownloadTask.Builder(url, downloadFile.parentFile)
                        .setFilename(downloadFile.name)
                        .setWifiRequired(downloadConfig.wifiRequired)
                        .setSyncBufferIntervalMillis(downloadConfig.syncBufferIntervalMillis)
                        .setSyncBufferSize(downloadConfig.syncBufferSize)
                        .setFlushBufferSize(downloadConfig.flushBufferSize)
                        .setReadBufferSize(downloadConfig.readBufferSize)
                        .setPriority(downloadConfig.priority)
                        .setMinIntervalMillisCallbackProcess(
                                downloadConfig.minIntervalMillisCallbackProcess)
                        .setAutoCallbackToUIThread(downloadConfig.autoCallbackToUIThread)
                        .setConnectionCount(downloadConfig.connectionCount)
                        .build()
                // 将下载事件转发给回调
                task.enqueue(object : DownloadListener1() {
                    // Adapts OkDownload's DownloadListener1 to the callback; retry and connected
                    // are intentionally left empty, so only start, progress and end reach
                    // statusData.
                    override fun taskStart(task: DownloadTask,
                            model: Listener1Assist.Listener1Model) {
                        callback.onTaskStart(task.file)
                    }

                    override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                    }

                    override fun connected(task: DownloadTask, blockCount: Int,
                            currentOffset: Long, totalLength: Long) {
                    }

                    override fun progress(task: DownloadTask, currentOffset: Long,
                            totalLength: Long) {
                        callback.onProgress(task.file, currentOffset, totalLength)
                    }

                    override fun taskEnd(task: DownloadTask, cause: EndCause,
                            realCause: java.lang.Exception?,
                            model: Listener1Assist.Listener1Model) {
                        // Maps OkDownload's EndCause to TaskEndCause by constant name; enum
                        // valueOf throws IllegalArgumentException if TaskEndCause has no constant
                        // with that name.
                        callback.onTaskEnd(task.file, TaskEndCause.valueOf(cause.name), realCause)
                    }
                })
            } else {
                Log.i(TAG, "[DOWNLOAD] not wifi.")
                alertUpdateDialog(host, versionResponse)
            }
        }
    }

    /**
     * Shows the dialog only when the host exists, is not destroyed and has not saved its state,
     * since committing a fragment after state save throws; the dialog object is returned even when
     * it was not shown.
     */
    private fun alertUpdateDialog(host: FragmentActivity?,
            versionResponse: AppVersionResponse): AppUpdateDialog {
        Log.i(TAG, "Alert update dialog. host is $host")
        val dialog = AppUpdateDialog()
        if (host != null && !host.isDestroyed && !host.supportFragmentManager.isStateSaved) {
            // showNow commits the fragment synchronously, so the dialog is attached before
            // refreshData hands it the response.
            dialog.showNow(host.supportFragmentManager, AppUpdateDialog::class.java.simpleName)
            dialog.refreshData(versionResponse)
        }
        return dialog
    }

    override fun queryServerId(appId: String): String? {
        return ""
    }

    /**
     * clear disposes all pending requests but leaves the container usable, so queries made after
     * onDestroy still work and are tracked again.
     */
    override fun onDestroy() {
        disposables.clear()
    }

    /**
     * Builds the API client with Gson conversion and the RxJava2 call adapter on the shared OkHttp
     * client; the adapter is what lets the API methods be subscribed as reactive sources.
     * RetrofitCache receives the URL and a builder lambda.
     */
    override fun setRNServer(isFormalServer: Boolean) {
        val url: String = if (isFormalServer) {
            serverUrl.toString()
        } else {
            "https://test.example/"
        }
        Log.d("setRNServer", "setRNServer: $url")
        val gsonConverterFactory = GsonConverterFactory.create()
        val rxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()
        val okHttpClient = DefaultOkHttpClient.httpClient.value

        versionApi = RetrofitCache.getRetrofit(url) {
            Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(gsonConverterFactory)
                    .addCallAdapterFactory(rxJava2CallAdapterFactory)
                    .client(okHttpClient)
                    .build()
        }
                .create(
                        AppVersionApi::class.java)
    }

    /**
     * Sends one request for all listed app ids, each with its locally stored versionCode. It
     * reports through the listener instead of LiveData: the JSON of bo with true on "0000",
     * otherwise null with false. force is passed back unchanged.
     */
    override fun batchCheckAppsVersion(appIdList: ArrayList<String>,
            context: Context, force: Boolean,
            listener: RnUpdateInfoListener) {
        Log.d("batchCheckAppsVersion", "appIdList: $appIdList")
        if (versionApi == null) {
            setRNServer()
        }
        val requestBody = AppVersionBatchRequest()
        val apps = ArrayList<AppVersionBatchRequest.AppBean>(appIdList.size)
        appIdList.forEach {
            AppVersionBatchRequest.AppBean().run {
                appId = it
                versionCode = appId?.run {
                    File(BaseApp.instance.getExternalFilesDir(null),
                        "rn${File.separator}$this${File.separator}app.json").let {
                        if(it.exists()) {
                            try {
                                Gson().fromJson(it.readText(), RNConfig::class.java)?.versionCode
                            } catch (e: Exception) {
                                0
                            }
                        } else {
                            0
                        }?:0
                    }
                }?:0
                apps.add(this)
            }
        }
        requestBody.apps = apps
        Log.d("batchCheckAppsVersion", "apps.size: ${requestBody.apps?.size}")
        val env = AppVersionBatchRequest.Env()
        // The RN version here is fixed, unlike checkNewVersion, which takes it from the caller's
        // config.
        env.rnVer = "2.2"
        requestBody.env = env
        disposables.add(versionApi!!.checkVersionBatch(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response, e ->
                    if (e != null) {
                        Log.w("batchCheckAppsVersion", "[CHECK] app version update check on error: ", e)
                        listener.onResult(null, false, force)
                    } else {
                        Log.i("batchCheckAppsVersion", "[CHECK] app version update check on success. ")
                        Log.d("batchCheckAppsVersion", "checkNewVersion: response = ${response}")
                        val code = response?.code?.code
                        if (code == "0000") {
                            Log.d("batchCheckAppsVersion", "batchCheckAppsVersion: 0000")
                            val responseBean = Gson().toJson(response?.bo)
                            listener.onResult(responseBean, true,force)
                        } else {
                            Log.d("batchCheckAppsVersion", "batchCheckAppsVersion: else")
                            listener.onResult(null, false,force)
                        }
                    }
                })
    }

    /**
     * Posts null on a request error or a code other than "0000". Otherwise it posts an
     * AppVersionInfo whose missing text fields become empty strings and whose missing version list
     * becomes an empty list.
     */
    override fun getRNVersionInfo(appId: String, versionCode: Long): LiveData<AppVersionInfo> {
        val statusData = MutableLiveData<AppVersionInfo>()

        if (versionApi == null) {
            setRNServer()
        }

        val requestData = AppVersionInfoRequest()
        requestData.appId = appId
        requestData.versionCode = versionCode

        disposables.add(versionApi!!.getRNVersionInfo(requestData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response, e ->
                    if (e != null) {
                        statusData.postValue(null)
                    } else {
                        val code = response?.code?.code
                        if (code == "0000") {
                            statusData.postValue(
                                    AppVersionInfo(
                                            response?.bo?.summaryLocal ?: "",
                                            response?.bo?.provider ?: "",
                                            response?.bo?.versionSummaryLocal ?: "",
                                            response?.bo?.versionName ?: "",
                                            response?.bo?.versionInfoList
                                                    ?.map {
                                                        // Each server item is copied field by field into the
                                                        // router's VersionInfoItem, so callers never see the
                                                        // API data classes.
                                                        VersionInfoItem(
                                                                it.id,
                                                                it.versionName,
                                                                it.publishTime,
                                                                it.versionSummaryLocal
                                                        )
                                                    }
                                                    ?: arrayListOf()
                                    )
                            )
                        } else {
                            statusData.postValue(null)
                        }
                    }
                })

        return statusData
    }

}
