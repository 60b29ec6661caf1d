/*
 * Downloads and installs one app id's RN package with okdownload and reports each stage as an
 * AppUpdateStatus. The function only enqueues the task and returns at once. The listener posts
 * start and progress, and after a completed task it builds the versioned zip, unpacks it and posts
 * either completion or an error. postValue is used throughout, and it accepts calls from any
 * thread.
 */
package cn.com.talletia.appupdate.utils

import androidx.lifecycle.MutableLiveData
import cn.com.talletia.appupdate.data.AppVersionResponse
import cn.com.talletia.framework.data.utils.DownloadConfig
import cn.com.talletia.framework.data.utils.bs.BS
import cn.com.talletia.framework.data.utils.getRNPackageFolder
import cn.com.talletia.framework.data.utils.getRNPackageVersion
import cn.com.talletia.framework.data.utils.unZipFile
import cn.com.talletia.router.appupdate.AppUpdateStatus
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import java.io.File

/**
 * 下载 RN 包: the package (or a patch against the installed <appId>_V<old>.zip) is downloaded
 * into rn/<appId>, made into <appId>_V<new>.zip, unpacked there, and that zip is kept for the
 * next patch. The stages are posted to [statusData].
 */
fun downloadRNPackageAndPatch(response: AppVersionResponse?, statusData: MutableLiveData<AppUpdateStatus>) {
    // A null response, bo, appId or url returns at once, and no status is posted.
    val bo = response?.bo ?: return
    val appId = bo.appId ?: return
    val url = bo.url ?: return
    val folder = getRNPackageFolder(appId).apply { mkdirs() }
    // This is read before the download so that the old zip's name is known when a patch is
    // applied.
    val oldVersion = getRNPackageVersion(appId)
    // The file is named after the last segment of url. A url ending in /pkg.zip gives
    // folder/pkg.zip.
    val download = File(folder, url.substringAfterLast("/"))
    val config = DownloadConfig()
    DownloadTask.Builder(url, folder)
        .setFilename(download.name)
        .setPassIfAlreadyCompleted(false)
        .setMinIntervalMillisCallbackProcess(config.minIntervalMillisCallbackProcess)
        .setAutoCallbackToUIThread(config.autoCallbackToUIThread)
        .setConnectionCount(config.connectionCount)
        .build()
        .enqueue(object : DownloadListener1() {
            override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {
                statusData.postValue(AppUpdateStatus.OnDownloadStart(appId, url))
            }

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}

            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {}

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                statusData.postValue(AppUpdateStatus.OnDownloadProgress(appId, currentOffset, totalLength))
            }

            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?,
                                 model: Listener1Assist.Listener1Model) {
                // Any end other than COMPLETED, such as CANCELED or ERROR, posts an error. When
                // there is no exception, one named after the cause is built.
                if (cause != EndCause.COMPLETED) {
                    statusData.postValue(AppUpdateStatus.OnError(realCause ?: IllegalStateException(cause.name)))
                    return
                }
                try {
                    val newZip = File(folder, "${appId}_V${bo.versionCode}.zip")
                    // For appId demo with oldVersion 3 and versionCode 4, BS.patch gets
                    // demo_V3.zip, demo_V4.zip and the downloaded file. Afterwards the download
                    // and demo_V3.zip are deleted.
                    if (bo.isPatch == 1) {
                        val oldZip = File(folder, "${appId}_V$oldVersion.zip")
                        BS.patch(oldZip.absolutePath, newZip.absolutePath, download.absolutePath)
                        download.delete()
                        oldZip.delete()
                    } else if (download != newZip) {
                        download.renameTo(newZip)
                    }
                    // The zip is unpacked into the package folder itself and then stays there.
                    unZipFile(newZip, folder)
                    statusData.postValue(AppUpdateStatus.OnDownloadComplete(url, newZip))
                } catch (e: Exception) {
                    download.delete()
                    statusData.postValue(AppUpdateStatus.OnError(e))
                }
            }
        })
}
