/*
 * Declares the crash-log operations: finding crash log files, uploading them, and uploading one
 * file with its result as a Single.
 */
package cn.com.talletia.router.logupload

import cn.com.talletia.framework.base.IBaseServiceInterface
import io.reactivex.Single
import java.io.File

/**
 * 日志与崩溃日志上传服务 (ARouter path /com_talletia_log_ztelogupload/zteloguploadservice)
 */
interface ZTELogUploadInterface : IBaseServiceInterface {
    fun uploadCrashLog(appBuildVersionName: String, config: LogConfig)

    fun checkCrashLog(): List<File>

    /**
     * process defaults to null, so callers may skip progress reporting.
     */
    fun upload(appBuildVersionName: String, crashLog: File, config: LogConfig,
               process: ((Long, Long) -> Unit)? = null): Single<Boolean>
}
