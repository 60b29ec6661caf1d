package cn.com.talletia.app.ztelogupload

import cn.com.talletia.app.base.logger.model.LogFile
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.router.logupload.LogConfig
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * 崩溃日志: finds the crash files the app wrote and sends them to the crash-log server.
 */
object CrashReport {

    private const val TAG = "CrashReport"

    /** The Java/Kotlin and native crash files, oldest first. */
    fun checkCrashLog(): List<File> {
        val context = BaseApp.instance
        return listOf(File(LogFile.getCrashLogFileDir(context)), File(LogFile.getSoCrashLogFileDir(context)))
            .flatMap { dir -> dir.listFiles()?.filter { it.isFile }.orEmpty() }
            .sortedBy { it.lastModified() }
    }

    fun upload(appBuildVersionName: String, file: File, logConfig: LogConfig,
               process: ((Long, Long) -> Unit)? = null): Single<Boolean> =
        LogUploadManager.getInstance(logConfig)
            .uploadCrashLog(file, mapOf("appVersion" to appBuildVersionName, "platform" to "Android"), process)

    /** Uploads every crash file in the background; each one sent is deleted. */
    fun uploadCrashLog(appBuildVersionName: String, config: LogConfig) {
        Observable.fromIterable(checkCrashLog())
            .concatMapSingle { file ->
                upload(appBuildVersionName, file, config).doOnSuccess { if (it) file.delete() }
            }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { ZLogger.i(TAG, "crash log uploaded") },
                { ZLogger.w(TAG, "crash log upload failed", it) })
    }
}
