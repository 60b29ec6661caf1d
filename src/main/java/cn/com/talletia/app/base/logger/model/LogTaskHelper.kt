/*
 * Drives log collection and upload as RxJava chains. Each chain filters dated log files and zips
 * them, and the chains differ in where the task comes from and where the zip goes. checkLogTask
 * fetches a server task, prefers a locally saved copy with the same id, uploads through
 * LogHttpManager and reports feedback; uploadLog does the same for today's logs without a server
 * task. zipLogWithModules and uploadICenterLog split zipping and uploading into two calls, while
 * salvageTask uploads recent logs when the server reports a running task and keeps a retry counter
 * in MMKV.
 */
package cn.com.talletia.app.base.logger.model

import androidx.annotation.CheckResult
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.logger.MFLog
import cn.com.talletia.app.base.logger.http.LogHttpManager
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.logupload.LogConfig
import cn.com.talletia.router.logupload.ZTELogUploadInterface
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.NotActiveException
import java.util.Calendar

/** 日志捞取任务key **/
internal const val LOG_TASK_KEY = "logTask"

/** 盖包任务数量key **/
internal const val SALVAGE_TASK_COUNT_KEY = "salvageTaskCount"

/** 重新捞取日志任务，盖包 key **/
internal const val SALVAGE_TASK_KEY = "salvageTask"

/** 日志捞取任务状态待执行 **/
var LOG_TASK_TODO = 0

/** 日志捞取任务状态运行中 **/
internal var LOG_TASK_RUNNING = 1

/** 日志捞取任务状态已完成 **/
var LOG_TASK_PROCESSED = 2

/** 日志捞取任务状态执行失败 **/
internal var LOG_TASK_FAILED = -1

/**
 * 日志上传助手
 */
class LogTaskHelper {

    /**
     * In the code here, this store holds only the "salvageTaskCount" retry counter read by
     * salvageCheck and salvageTask.
     */
    private val salvageStore: MMKV = MMKV.mmkvWithID("salvageTask")

    companion object {

        // The default lazy is synchronized, so concurrent first calls still share one helper.
        private val instance: Lazy<LogTaskHelper> = lazy {
            LogTaskHelper()
        }

        fun getInstance() = instance.value

        // Must run before checkLogTask or uploadLog, because config is lateinit. The salvage path
        // uses MFLog.getConfig() instead.
        internal fun config(config: LogConfig): LogTaskHelper {
            getInstance().config = config
            return getInstance()
        }
    }

    lateinit var config: LogConfig

    /**
     * salvageTask sets this inside a synchronized block so only one salvage run proceeds at a
     * time. doFinally clears it without the lock, and Volatile makes that reset visible to the
     * next caller.
     */
    @Volatile
    private var isUploading = false

    internal fun checkLogTask(appId: String) {
        // Every step before subscribeOn runs on the io scheduler, including zip cleanup, filtering
        // and compression. Any thrown exception, such as LogException from an empty log list,
        // skips the remaining steps and lands in onError.
        Single.just(appId)
            .map {
                LogFile.cleanZip(config.getAppName())
                appId
            }
            .flatMap { LogHttpManager.getInstance(config).checkLogTask(it) }
            .map { checkLocalTask(it) }
            .map { filterLog(it) }
            .map { compressLog(it) }
            .flatMap { uploadTask(it) }
            .flatMap { reportTask(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableSingleObserver<LogTask>() {
                override fun onSuccess(logTask: LogTask) {
                    MFLog.mflogger.i("MFLog", "LogTask(${logTask.taskId}) 处理完成, 日志文件： ${logTask.feedback?.logUrl} ")
                }

                override fun onError(e: Throwable) {
                    MFLog.mflogger.e("MFLog", "日志任务未完成 原因：${e.message}")
                }
            })
    }

    /**
     * 根据本地属性对任务进行配置
     */
    private fun checkLocalTask(remoteTask: LogTask): LogTask {
        MFLog.mflogger.i("MFLog", "[checkLocalTask] $remoteTask")
        val localTask = loadLocalTask()
        // A saved task is used only when its id matches the server's. It can carry feedback
        // recorded before a failed report, which lets uploadTask skip re-uploading.
        return if (localTask != null && localTask.taskId == remoteTask.taskId) {
            localTask
        } else {
            remoteTask
        }
    }

    /**
     * 日志过滤
     */
    private fun filterLog(logTask: LogTask): LogTask {
        MFLog.mflogger.i("MFLog", "[filterLog] start filter log")
        // The file list is recomputed on every run from the task's begin and end times, each cut
        // down to its day.
        logTask.filterFiles = LogFile.filterLogFile(logTask)
        return logTask
    }

    /**
     * 日志压缩
     */
    private fun compressLog(logTask: LogTask): LogTask {
        MFLog.mflogger.i("MFLog", "Start compress log")
        // Throws when filterFiles is empty or null, ending the chain before any upload.
        logTask.zipLogFile = LogFile.zipLogFile("iPartner", logTask.filterFiles ?: emptyList(), logTask.otherFiles)
        return logTask
    }

    /**
     * 日志上传
     */
    private fun uploadTask(logTask: LogTask, process: ((completed: Long, total: Long) -> Unit)? = null): Single<LogTask> {
        // When upload() is true, the task's existing feedback is reused as is; reportTask then
        // requires it to be non-null.
        return if (logTask.upload()) {
            MFLog.mflogger.i("MFLog", "本地任务不需要上传,remote file ${logTask.feedback?.logUrl}")
            Single.just(logTask)
        } else {
            // zipLogFile is set by compressLog, which runs before this in every chain that calls
            // uploadTask.
            LogHttpManager.getInstance(config).uploadFile(logTask.zipLogFile!!, process)
                .map {
                    MFLog.mflogger.i("MFLog", "日志压缩包上传成功，fileUrl -> $it")
                    val feedback =
                        LogTaskFeedback()
                    feedback.logTaskId = logTask.taskId
                    val appUpdateService = ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation()
                    ZLogger.w(
                        "Router",
                        "[getRouterService]: /cn_com_talletia_app_update/appUpdateService = ${appUpdateService?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}"
                    )
                    // The cast throws if the route resolves to nothing, which fails this step and
                    // triggers the doOnError save below.
                    feedback.versionId = (appUpdateService as AppUpdateInterface).queryServerId(logTask.appId) ?: ""
                    feedback.logUrl = it
                    logTask.feedback = feedback
                    logTask
                }
                .doOnError {
                    MFLog.mflogger.e("MFLog", "日志压缩包上传失败", it)
                    // Saving the task lets a later checkLogTask run with the same id resume from
                    // this state.
                    saveLocalTask(logTask)
                }
                .doFinally {
                    // Runs after success, error or dispose alike, so the zip is always rebuilt on
                    // the next attempt.
                    logTask.zipLogFile?.let {
                        if (it.exists()) {
                            if (logTask.zipLogFile!!.delete()) {
                                MFLog.mflogger.i("MFLog", "压缩包已删除 ${logTask.zipLogFile?.absolutePath}")
                            }
                        }
                    }

                }
        }
    }

    /**
     * 日志反馈上报
     */
    private fun reportTask(logTask: LogTask): Single<LogTask> {

        // feedback comes either from uploadTask just above or from the local copy restored by
        // checkLocalTask.
        return LogHttpManager.getInstance(config).feedbackTask(logTask.feedback!!)
            .map {
                logTask
            }
            .doOnSuccess {
                MFLog.mflogger.i("MFLog", "日志任务[${logTask.taskId}]上报成功")
                //删除上次的
                if (logTask.taskId.isNotEmpty()) {
                    // Tasks with an empty id were never saved, so they leave any stored task in
                    // place. After a successful report, the reported log files themselves are
                    // deleted below.
                    MmkvUtils.put("logTask", "")
                }
                logTask.filterFiles?.forEach { file ->
                    if (file.delete()) {
                        MFLog.mflogger.i("MFLog", "删除日志文件" + file.absolutePath)
                    }

                }
            }.doOnError {
                MFLog.mflogger.e("MFLog", "日志任务上报失败", it)
                saveLocalTask(logTask)
            }
    }

    /**
     * 加载本地任务
     */
    private fun loadLocalTask(): LogTask? {
        // An empty string marks no saved task; reportTask clears the entry by writing "".
        val result = MmkvUtils.getString("logTask")
        return if (result.isNotEmpty()) {
            Gson().fromJson(result, LogTask::class.java)
        } else {
            null
        }
    }

    private fun saveLocalTask(task: LogTask) {
        // Tasks from uploadLog and zipLogWithModules have an empty id and are therefore never
        // persisted.
        if (task.taskId.isEmpty()) {
            return
        }
        ///保存LogTask 到文件
        val taskStr = Gson().toJson(task)
        MFLog.mflogger.i("MFLog", "保存当前状态的日志任务...\n $taskStr")
        MmkvUtils.put("logTask", taskStr)
    }

    /**
     * 保存故障说明
     */
    private fun saveDescription(description: String) {
        //保存故障说明
        if (description.isNotEmpty()) {
            // An empty description writes nothing, so any readme already on disk is kept and still
            // added by addCrashFiles.
            LogFile.getLogDescription(BaseApp.instance).writeText(description)
        }
    }

    /**
     * 删除故障说明
     */
    private fun deleteReadme() {
        val logDescription =
            LogFile.getLogDescription(BaseApp.instance)
        if (logDescription.exists()) {
            if (logDescription.delete()) {
                MFLog.mflogger.i("MFLog", "readme文件已删除")
            }
        }
    }

    /**
     * 获取崩溃堆栈文件
     */
    private fun addCrashFiles(description: String, logTask: LogTask): LogTask {
        saveDescription(description)
        // These paths are added whether or not the files exist; zipLogFile drops the missing ones.
        logTask.otherFiles.add(LogFile.getLogDescription(BaseApp.instance))
        logTask.otherFiles.add(File(LogFile.getDeviceInfoFilePath(BaseApp.instance)))
        MFLog.mflogger.i("MFLog", "Add crash files.")
        val routerService = ARouter.getInstance().build("/com_talletia_log_ztelogupload/zteloguploadservice").navigation()
        ZLogger.w(
            "Router",
            "[getRouterService]: /com_talletia_log_ztelogupload/zteloguploadservice = ${routerService?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}"
        )
        // The crash files found here are added to the zip, and uploadICenterLog later deletes them
        // through cleanCrashLogs.
        val crashs = (routerService as ZTELogUploadInterface).checkCrashLog()
        if (crashs.isNotEmpty()) {
            logTask.otherFiles.addAll(crashs)
        }
        return logTask
    }

    /**
     * 更新任务状态
     */
    private fun updateSalvageTaskStatus(empNo: String, status: Int, taskId: Int): Single<Int> {
        MFLog.mflogger.w("MFLog", "[updateSalvageTaskStatus] update status($status)")
        // Uses MFLog.getConfig() instead of the lateinit field, so the salvage path works without
        // config() being called.
        return LogHttpManager.getInstance(MFLog.getConfig()).updateLogTaskStatue(empNo, status, taskId)
            .doOnError {
                MFLog.mflogger.w("MFLog", "[updateSalvageTaskStatus] update status($status) error", it)
            }
            .doOnSuccess {
                // PROCESSED sets the counter to -1, below the threshold of 1 that salvageCheck
                // needs, so a finished task does not re-trigger.
                if (status == LOG_TASK_PROCESSED) {
                    //处理完毕更新本地状态
                    salvageStore.putInt("salvageTaskCount", LOG_TASK_FAILED)
                }
                MFLog.mflogger.i("MFLog", "[updateSalvageTaskStatus] update status($status) success")
            }
    }


    @CheckResult
    internal fun zipLogWithModules(
        modules: List<String>,
        description: String,
        onSuccess: (zipFile: File, cancel: () -> Unit) -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        // The window runs from midnight five days back to now. Because formatTime keeps only
        // dates, this covers six calendar dates including today.
        val currentTime = Calendar.getInstance()
        val endTime = currentTime.timeInMillis
        currentTime[Calendar.HOUR_OF_DAY] = 0
        currentTime[Calendar.MINUTE] = 0
        currentTime[Calendar.SECOND] = 0
        currentTime.add(Calendar.DAY_OF_MONTH, -5)
        val task =
            LogTask(selectModules = modules, "", startTime = currentTime.timeInMillis, endTime = endTime)

        // Handed to onSuccess so the caller can delete the zip if it decides not to upload.
        val onCancel = {
            if (task.zipLogFile?.exists() == true) {
                if (task.zipLogFile?.delete() == true) {
                    MFLog.mflogger.i("MFLog", "取消上传，删除压缩包。")
                }
            }
        }

        return Single.just(task)
            .map { addCrashFiles(description, task) }
            .map { filterLog(it) }
            .map { compressLog(it) }
            .doOnError {
                //日志压缩失败
                if (task.zipLogFile?.exists() == true) {
                    if (task.zipLogFile?.delete() == true) {
                        MFLog.mflogger.i("MFLog", "An error occurred during compression, so delete the resulting compressed file.")
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // A successful compressLog always sets zipLogFile, so the else branch only
                    // guards a null left in place.
                    if (it.zipLogFile != null) {
                        onSuccess(it.zipLogFile!!, onCancel)
                    } else {
                        onError(Exception("压缩文件文件不存在"))
                    }
                },
                { onError(it) }
            )
    }

    @CheckResult
    internal fun uploadICenterLog(
        appBuildVersionName: String,
        zipFile: File,
        uploadProcess: ((completed: Long, total: Long) -> Unit)? = null,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ): Disposable {
        val routerService = ARouter.getInstance().build("/com_talletia_log_ztelogupload/zteloguploadservice").navigation()
        ZLogger.w(
            "Router",
            "[getRouterService]: /com_talletia_log_ztelogupload/zteloguploadservice = ${routerService?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}"
        )
        // doOnDispose deletes the zip on cancellation. doFinally then deletes the zip, the readme
        // and every crash log that checkCrashLog reports, whether the upload succeeded, failed or
        // was disposed. Because it comes after observeOn, this cleanup runs on the main thread.
        return (routerService as ZTELogUploadInterface).upload(appBuildVersionName, zipFile, config, uploadProcess)
            .ignoreElement()
            .doOnDispose {
                if (zipFile.exists()) {
                    if (zipFile.delete()) {
                        MFLog.mflogger.i("MFLog", "Log upload cancel, deleted the zip.")
                    }
                }
            }.doOnError {
                MFLog.mflogger.w("MFLog", "Log upload error", it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                if (zipFile.exists()) {
                    if (zipFile.delete()) {
                        MFLog.mflogger.i("MFLog", "Log upload FINALLY, deleted the zip.")
                    }
                }
                deleteReadme()
                val crashLogService = ARouter.getInstance().build("/com_talletia_log_ztelogupload/zteloguploadservice").navigation()
                ZLogger.w(
                    "Router",
                    "[getRouterService]: /com_talletia_log_ztelogupload/zteloguploadservice = ${crashLogService?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}"
                )
                val ztelui = crashLogService as ZTELogUploadInterface
                cleanCrashLogs(ztelui.checkCrashLog())
            }.subscribe(
                { onSuccess.invoke() },
                { onError.invoke(it) }
            )
    }

    /**
     * 上传日志压缩包完成后清理崩溃日志
     */
    private fun cleanCrashLogs(crashs: List<File>) {
        // Deletion failures are ignored; only files that were actually removed are logged.
        if (crashs.isNotEmpty()) {
            crashs.forEach {
                if (it.delete()) {
                    MFLog.mflogger.i("MFLog", "Clean crash log ${it.absolutePath}")
                }
            }
        }
        MFLog.mflogger.i("MFLog", "Crash log cleanup completed.")
    }

    internal fun uploadLog(
        modules: List<String>,
        process: ((completed: Long, total: Long) -> Unit)? = null
    ): Completable {
        // Only today's logs are covered, from midnight to now. The id is empty, so on failure
        // nothing is saved for retry. The returned Completable does nothing until subscribed, and
        // it needs config to be set beforehand.
        val currentTime = Calendar.getInstance()
        val endTime = currentTime.timeInMillis
        currentTime[Calendar.HOUR_OF_DAY] = 0
        currentTime[Calendar.MINUTE] = 0
        currentTime[Calendar.SECOND] = 0
        val task =
            LogTask(selectModules = modules, "", startTime = currentTime.timeInMillis, endTime = endTime)

        return Single.just(task)
            .map { filterLog(it) }
            .map { compressLog(it) }
            .flatMap {
                uploadTask(it, process)
            }
            .flatMap { reportTask(it) }
            .ignoreElement()
            .doOnDispose {
                if (task.zipLogFile?.exists() == true) {
                    if (task.zipLogFile!!.delete()) {
                        MFLog.mflogger.i("MFLog", "日志上传已取消，删除压缩包。")
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * 开始消防员任务
     */
    fun salvageCheck(empId: String, appBuildVersionName: String) {
        //获取更新状态
        val retryCount = salvageStore.getInt("salvageTaskCount", 0)
        // The counter, written by salvageTask, must be at least 1. For example, a first failure
        // from 0 sets it to 2, later failures step it to 1 and then 0, and at 0 this check stops
        // starting runs.
        if (retryCount >= 1) {
            salvageTask(empId, appBuildVersionName)
        } else {
            MFLog.mflogger.i("MFLog", "[salvageTask] retryCount = 0 ")
        }

    }

    /**
     * 开始消防员任务
     */
    fun salvageTask(empId: String, appBuildVersionName: String) {
        // The check-and-set is atomic, so a second caller returns immediately while a run is in
        // flight.
        synchronized(this) {
            if (isUploading) {
                MFLog.mflogger.i("MFLog", "[salvageTask] return: isUpload == true ")
                return
            }
            isUploading = true
        }
        MFLog.mflogger.i("MFLog", "[salvageTask] start")
        val config = MFLog.getConfig()
        Single.just(empId)
            .map {
                MFLog.mflogger.i("MFLog", "[salvageTask] cleanZip")
                LogFile.cleanZip(config.getAppName())
                empId
            }
            .flatMap {
                MFLog.mflogger.i("MFLog", "[salvageTask] getLogTask")
                LogHttpManager.getInstance(config).getLogTask(it)
                    .map { status ->
                        if (status != LOG_TASK_RUNNING) {
                            MFLog.mflogger.i("MFLog", "[salvageTask] No salvage task")
                            throw NotActiveException("No salvage task")
                        }
                        //构造任务
                        MFLog.mflogger.i("MFLog", "[salvageTask] map LogTask")
                        val currentTime = Calendar.getInstance()
                        val endTime = currentTime.timeInMillis
                        currentTime[Calendar.HOUR_OF_DAY] = 0
                        currentTime[Calendar.MINUTE] = 0
                        currentTime[Calendar.SECOND] = 0
                        currentTime.add(Calendar.DAY_OF_MONTH, -5)
                        // The salvage task is built locally with fixed modules and id "0",
                        // covering the same five-days-back window as zipLogWithModules.
                        LogTask(
                            selectModules = listOf("all"),
                            taskId = "0",
                            startTime = currentTime.timeInMillis,
                            endTime = endTime
                        )
                    }
            }
            .map {
                filterLog(it)
            }
            .map {
                compressLog(it)
            }
            .flatMap {
                MFLog.mflogger.i("MFLog", "[salvageTask] upload ${it.zipLogFile}")
                val routerService = ARouter.getInstance().build("/com_talletia_log_ztelogupload/zteloguploadservice").navigation()
                ZLogger.w(
                    "Router",
                    "[getRouterService]: /com_talletia_log_ztelogupload/zteloguploadservice = ${routerService?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}"
                )
                (routerService as ZTELogUploadInterface).upload(appBuildVersionName, it.zipLogFile!!, config)
                    .doOnError {
                        // A failed upload ends the chain here, so no status update is sent. Only
                        // the counter changes: a value of 1 or more is decremented, while 0 or -1
                        // resets it to 2.
                        MFLog.mflogger.i("MFLog", "[salvageTask] upload failure.")
                        //更新本地状态
                        val retryCount = salvageStore.getInt("salvageTaskCount", 0)
                        if (retryCount >= 1) {
                            //还有一次机会
                            salvageStore.putInt("salvageTaskCount", retryCount - 1)
                        } else {
                            //限制重试次数
                            salvageStore.putInt("salvageTaskCount", 2)
                        }
                    }.doOnSuccess {
                        //上传成功后清零重试次数
                        salvageStore.putInt("salvageTaskCount", 0)
                    }
            }
            .flatMap {
                MFLog.mflogger.i("MFLog", "[salvageTask] update task status ")
                // The status update depends on the Boolean that upload emits: true marks the task
                // processed, and false returns it to the to-do state.
                if (it) {
                    //更新任务状态
                    updateSalvageTaskStatus(empId, LOG_TASK_PROCESSED, 0)
                } else {
                    //回退任务状态
                    updateSalvageTaskStatus(empId, LOG_TASK_TODO, 0)
                }
            }
            .doFinally {
                // Clears the flag after success, error or dispose, so a later salvageCheck can
                // start a new run.
                isUploading = false
            }
            .subscribeOn(Schedulers.io())
            .subscribe(object : DisposableSingleObserver<Int>() {
                // No observeOn is applied, so these callbacks run on the io scheduler.
                override fun onSuccess(t: Int) {
                    MFLog.mflogger.i("MFLog", "[salvageTask] success")
                }

                override fun onError(e: Throwable) {
                    MFLog.mflogger.w("MFLog", "[salvageTask] error", e)
                }
            })


    }
}
