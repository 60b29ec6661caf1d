/*
 * Watches the log directory for file creation and, on each accepted event, runs log housekeeping
 * on a background coroutine. It first calls LogFile.filterLog for today's date, then deletes log
 * files whose date is at or before the retention cutoff. The cutoff comes from MFLog.getConfig(),
 * so MFLog must be initialized before an event arrives. startWatching must be called before any
 * event is delivered.
 */
package cn.com.talletia.app.base.logger

import android.os.FileObserver

import cn.com.talletia.app.base.logger.model.LogFile
import cn.com.talletia.framework.data.logger.ZLogger

import java.io.File
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Description : 作为观察者，观察Log日志目录
 */
class LogFileObserver(var logDir: String) : FileObserver(logDir, CREATE) {
    companion object {
        private const val TAG = "LogFileObserver"
    }

    override fun onEvent(event: Int, path: String?) {

        ZLogger.i(TAG, "onEvent: $event : ${eventName(event)}")

        // A null path is ignored; a CREATE event passes for any name, while any other event passes
        // only when the name ends in "xlog".
        if (path == null || (event != CREATE && !path.endsWith("xlog"))) {
            return
        }

        ZLogger.i(TAG, "create file : $path;")

        // path is relative to the watched directory, so it is resolved against logDir.
        val file = File(logDir, path)

        // Runs off the observer's event thread; both steps share one coroutine, so cleaning
        // finishes before old files are deleted.
        GlobalScope.launch(Dispatchers.IO) {
            cleanRedundantLogFiles(file)
            deleteOldLogFiles()
        }
    }

    /**
     * Clean up redundant log files of the day.
     */
    private fun cleanRedundantLogFiles(file: File) {
        ZLogger.i(TAG, "Clean up redundant log files of the day.")

        if (file.exists()) {
            if (LogFile.isLogFile(file)){
                // Today's formatted date is passed as both bounds of filterLog.
                val currentDate = LogFile.formatTime(Calendar.getInstance(Locale.CHINA).timeInMillis)
                LogFile.filterLog(currentDate, currentDate)
            }
        }

    }

    /**
     * 删除过时的日志文件
     */
    private fun deleteOldLogFiles() {
        ZLogger.i(TAG, "Delete old log file.")
        // Multiplying by 1000 treats maxAliveTime as seconds: 86400 gives 86,400,000 ms, which
        // puts the cutoff one day before now.
        val days = MFLog.getConfig().maxAliveTime * 1000

        val nowTimestamp = Calendar.getInstance(Locale.CHINA).timeInMillis
        val todayTimestamp = nowTimestamp - days

        val todayDate = LogFile.formatTime(todayTimestamp)
        ZLogger.i(TAG, "Valid period: $todayDate")


        val file = File(logDir)
        if(!file.exists()){
            return
        }
        // 查询深度为1的日志文件
        file.walk().maxDepth(1).toList().forEach {
            if (LogFile.isLogFile(it)){
                val fileDateStr = LogFile.getLogFileCreateDate(it)

                // Dates are compared as strings, and <= 0 means a file dated exactly on the cutoff
                // is deleted too; delete is attempted only for old files, and the line is logged
                // only when deletion succeeds.
                if ((fileDateStr.compareTo(todayDate) <= 0) && (it.delete())){
                    ZLogger.i(TAG, "Delete old file: $it")
                }

            }
        }
    }

    /**
     * Only exact single-flag values get a name; a combined bitmask is logged as UNKNOWN.
     */
    private fun eventName(event: Int): String {
        return when (event) {
            ACCESS -> "ACCESS"
            MODIFY -> "MODIFY"
            ATTRIB -> "ATTRIB"
            CLOSE_WRITE -> "CLOSE_WRITE"
            CLOSE_NOWRITE -> "CLOSE_NOWRITE"
            MOVED_FROM -> "MOVED_FROM"
            MOVED_TO -> "MOVED_TO"
            DELETE -> "DELETE"
            DELETE_SELF -> "DELETE_SELF"
            MOVE_SELF -> "MOVE_SELF"
            CREATE -> "CREATE"
            else -> "UNKNOWN"
        }
    }
}
