package cn.com.talletia.framework.data.utils

import java.io.File

/**
 * 下载回调 (okdownload's events, in the app's own types)
 */
interface DownloadCallback {
    fun onTaskStart(file: File?) {}
    fun onProgress(file: File?, currentOffset: Long, totalLength: Long) {}
    fun onTaskEnd(file: File?, endCause: TaskEndCause, exception: Exception?) {}
    fun onRetry(file: File?, cause: RetryCause) {}
}

/** Why a download ended (okdownload's EndCause). */
enum class TaskEndCause { COMPLETED, ERROR, CANCELED, FILE_BUSY, SAME_TASK_BUSY, PRE_ALLOCATE_FAILED }

/** Why a download restarted (okdownload's ResumeFailedCause). */
enum class RetryCause {
    INFO_DIRTY, FILE_NOT_EXIST, OUTPUT_STREAM_NOT_SUPPORT, RESPONSE_ETAG_CHANGED, RESPONSE_PRECONDITION_FAILED,
    RESPONSE_CREATED_RANGE_NOT_FROM_0, RESPONSE_RESET_RANGE_NOT_FROM_0, CONTENT_LENGTH_CHANGED
}

/**
 * 下载参数 of an okdownload task.
 */
class DownloadConfig {
    var wifiRequired = false
    var syncBufferIntervalMillis = 2000
    var syncBufferSize = 65536
    var flushBufferSize = 16384
    var readBufferSize = 4096
    var priority = 0
    var minIntervalMillisCallbackProcess = 300
    var autoCallbackToUIThread = true
    var connectionCount = 1
}
