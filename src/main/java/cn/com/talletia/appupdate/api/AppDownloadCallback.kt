/*
 * Implements DownloadCallback by logging the start, end and retry events of an update-package
 * download. Progress is ignored, and subclasses override what they need.
 */
package cn.com.talletia.appupdate.api

import cn.com.talletia.appupdate.utils.Log
import cn.com.talletia.framework.data.utils.DownloadCallback
import cn.com.talletia.framework.data.utils.RetryCause
import cn.com.talletia.framework.data.utils.TaskEndCause
import java.io.File

/**
 * 升级包下载回调: logs each event; subclasses add what they show.
 */
open class AppDownloadCallback : DownloadCallback {
    override fun onTaskStart(file: File?) = Log.i("[DOWNLOAD] start $file")
    override fun onProgress(file: File?, currentOffset: Long, totalLength: Long) {}
    /**
     * The exception is appended only when there is one, so a normal end logs only the file and its
     * cause.
     */
    override fun onTaskEnd(file: File?, endCause: TaskEndCause, exception: Exception?) =
        Log.i("[DOWNLOAD] end $file: $endCause ${exception ?: ""}")
    override fun onRetry(file: File?, cause: RetryCause) = Log.i("[DOWNLOAD] retry $file: $cause")
}
