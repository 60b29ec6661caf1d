/*
 * Each subclass is one event of an update check or download and carries only its own data, so a
 * receiver matches on the subclass with an exhaustive when.
 */
package cn.com.talletia.router.appupdate

import java.io.File

/**
 * 升级检查与下载的各个阶段, in the order the update service posts them.
 */
sealed class AppUpdateStatus {
    data class OnStart(val appId: String) : AppUpdateStatus()
    data class OnServerResponse(val hasNewVersion: Boolean) : AppUpdateStatus()
    /**
     * The app id may be null on download events, unlike on OnStart.
     */
    data class OnDownloadStart(val appId: String?, val downloadUrl: String) : AppUpdateStatus()
    data class OnDownloadProgress(val appId: String?, val currentOffset: Long, val totalLength: Long) : AppUpdateStatus()
    data class OnDownloadComplete(val url: String, val file: File) : AppUpdateStatus()
    data class OnError(val throwable: Throwable) : AppUpdateStatus()
}
