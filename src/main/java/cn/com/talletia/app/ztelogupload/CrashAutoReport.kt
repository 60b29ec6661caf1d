/*
 * Sends a saved crash log to a server through Retrofit and RxJava, using values kept in MMKV.
 * crashEventReport gathers user, app and device fields, returns early without a server URL or log
 * path, and drops the path of an unreadable log. The whole log text goes into a CrashRequest,
 * which is sent only when the stored capability list mentions crashEventReport; otherwise the path
 * is cleared. The stored path is also cleared on an "ok" response, while a failed request keeps it
 * for the next call.
 */
package cn.com.talletia.app.ztelogupload

import android.os.Build
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.R
import cn.com.talletia.app.ztelogupload.api.CrashApi
import cn.com.talletia.app.ztelogupload.http.BaseParameter
import cn.com.talletia.app.ztelogupload.http.CrashRequest
import cn.com.talletia.app.ztelogupload.http.CrashResponse
import cn.com.talletia.app.ztelogupload.manager.resettableLazy
import cn.com.talletia.app.ztelogupload.manager.resettableManager
import cn.com.talletia.commons.getCurrentTime
import cn.com.talletia.framework.base.getString
import cn.com.talletia.framework.data.utils.DefaultOkHttpClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.UUID
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class CrashAutoReport {
    /**
     * Holds each upload subscription; nothing in this class disposes it, so the owner decides when
     * to clear it.
     */
    val disposables = CompositeDisposable()
    lateinit var mReportParams: CrashRequest
    var crashLogFile: File? = null

    /**
     * Builds a Retrofit service of type T for the given base URL, with Gson conversion and RxJava2
     * call adaptation.
     */
    private inline fun <reified T> createCrashApi(
        baseUrl: String
    ): T {
        val gsonFactory: GsonConverterFactory = GsonConverterFactory.create()
        val rxJava2CallAdapterFactory: RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()
        val retrofit: Retrofit = Retrofit.Builder()
            .apply {
                this.baseUrl(baseUrl)
                this.addConverterFactory(gsonFactory)
                this.addCallAdapterFactory(rxJava2CallAdapterFactory)
                // newBuilder().build() makes a client that shares the common client's connection
                // pool and settings.
                this.client(DefaultOkHttpClient.httpClient.value.newBuilder().build())
            }
            .build()
        return retrofit.create(T::class.java)
    }

    fun crashEventReport(flavor: String) {
        var userName =MmkvUtils.getString("userName","")
        var appUserType =MmkvUtils.getString("appUserType","")
        var uuid=UUID.randomUUID().toString()
        // Flavor "fttr" picks one app name resource, and every other flavor picks the other.
        var appName=if(flavor=="fttr"){
            getString(R.string.app_name_zlife)
        }else{
            getString(R.string.app_name_elife)
        }
        var platform="Android"
        var systemVersion=Build.VERSION.RELEASE
        var deviceModel=Build.MODEL
        var reportingTime= getCurrentTime("yyyy-MM-dd'T'HH:mm:ss")
        var appNorthUrl=MmkvUtils.getString("appNorthUrl","")
        // Without a server address nothing can be sent, and the log path is left stored.
        if(appNorthUrl==""){return}
        // The service's base URL is the appNorthUrl read just above.
        val crashApi: CrashApi by resettableLazy(resettableManager()) {
            val gsonFactory: GsonConverterFactory = GsonConverterFactory.create()
            val rxJava2CallAdapterFactory: RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()
            val retrofit: Retrofit = Retrofit.Builder()
                .apply {
                    this.baseUrl(appNorthUrl)
                    this.addConverterFactory(gsonFactory)
                    this.addCallAdapterFactory(rxJava2CallAdapterFactory)
                    this.client(DefaultOkHttpClient.httpClient.value.newBuilder().build())
                }
                .build()
            retrofit.create(CrashApi::class.java)
        }
        var logPath=MmkvUtils.getString("crashLogFilePath","")
        if(logPath==""){
            return
        }else{
            crashLogFile = File(logPath)
            // A log that is gone or cannot be read can never be sent, so its path is dropped.
            if(!File(logPath).canRead()){
                MmkvUtils.put("crashLogFilePath","")
                return
            }
        }
        // The whole log file is read into memory as the report body.
        crashLogFile?.run {
            var param = CrashRequest.CrashParam(
                userName = userName,
                appUserType = appUserType,
                appName = appName,
                systemType = platform,
                systemVersion = systemVersion,
                deviceModel = deviceModel,
                eventReportTime = reportingTime,
                eventReportContent = CrashRequest.CrashParam.ReportContent(this.readText())
            )
            // Each call uses a new random serialId, and deviceId is sent empty.
            mReportParams = CrashRequest(
                serialId = uuid,
                deviceId = "",
                serviceCode = "eventReporting.crashEventReport",
                params = param
            )
            // Base parameters are packaged before they are encrypted and before baseParams is read
            // below.
            BaseParameter.packageBaseParams()
            var enBasParams = BaseParameter.encryptParams()
            val gettedCapability = MmkvUtils.getString("capabilityList")
            // A substring check on the stored capability text.
            if (gettedCapability.contains("crashEventReport")) {
                val fileUploadApi: CrashApi= crashApi!! //创建网络接口
                var declaredFields= BaseParameter.baseParams
                // Each header value is cast to String?, so a missing key gives null, while a value
                // of another type would throw ClassCastException.
                var clientid=declaredFields["clientid"] as String?
                var localtz=declaredFields["localtz"] as String?
                var osname=declaredFields["osname"] as String?
                var apptype= declaredFields["apptype"] as String?
                var locale= declaredFields["locale"] as String?
                var _ts= declaredFields["_ts"] as String?
                var upDev= declaredFields["udev"] as String?
                var _ak= declaredFields["_ak"] as String?
                disposables.add(
                    fileUploadApi.crashEventReport(
                        clientid,
                        localtz,
                        osname,
                        apptype,
                        locale,
                        _ts,
                        upDev,
                        _ak,
                        enBasParams,"",
                        enBasParams,"",
                        mReportParams
                    )
                        .subscribeOn(Schedulers.io()) //发送任务
                        .observeOn(AndroidSchedulers.mainThread()) //主线程返回结果
                        .subscribe(::onReportResult)
                )
            }else{
                // Without the capability the log can never be reported, so its path is dropped.
                MmkvUtils.put("crashLogFilePath","")
            }
        }
    }

    /**
     * 处理发送错误日志Callback消息
     */
    private fun onReportResult(
        crashResponse: CrashResponse?,
        throwable: Throwable?
    ) {
        // 请求失败时没有响应，保留日志路径以便下次上报
        crashResponse?.let { handleReportResponse(it) }
    }

    /**
     * Only status "ok" clears the path; any other status keeps it, so the next crashEventReport
     * call sends the log again.
     */
    fun handleReportResponse(crashResponse: CrashResponse) {
        if(crashResponse.status=="ok"){
            MmkvUtils.put("crashLogFilePath","")
        }
    }
}
