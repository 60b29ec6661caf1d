package cn.com.talletia.app.base.logger.model

import java.io.File

/**
 * 日志捞取任务: the modules and the time span (ms) whose logs the server asks for. The files are
 * local working state and are not saved with the task.
 */
class LogTask(
    var selectModules: List<String> = listOf("all"),
    var taskId: String = "",
    startTime: Long = 0,
    var endTime: Long = 0
) {
    var beginTime: Long = startTime
    var appId: String = ""
    var feedback: LogTaskFeedback? = null

    @Transient
    var filterFiles: List<File>? = null

    @Transient
    var zipLogFile: File? = null

    @Transient
    var otherFiles: MutableList<File> = mutableListOf()

    /** True when the zip of this task was already uploaded (its feedback holds the file's url). */
    fun upload(): Boolean = !feedback?.logUrl.isNullOrEmpty()

    override fun toString() = "LogTask(taskId=$taskId, appId=$appId, modules=$selectModules, $beginTime..$endTime)"
}

/**
 * 日志任务反馈
 */
class LogTaskFeedback {
    var logTaskId: String = ""
    var versionId: String = ""
    var logUrl: String = ""

    override fun toString() = "LogTaskFeedback(logTaskId=$logTaskId, versionId=$versionId, logUrl=$logUrl)"
}
