/*
 * Gives React Native JavaScript a fixed JSON log file path under the app's external files
 * directory, plus two methods that forward messages to native loggers. getLogDocument first calls
 * checkFileDirs to make sure apps/Log-A05062 exists, then creates A05062.json inside it if
 * missing. logToNative sends text through an MFLog module named by the caller, and writeAtPath
 * writes through ZLogger with the given tag.
 */
package cn.com.talletia.rn.bridge.rnmodel

import cn.com.talletia.app.base.logger.MFLog
import cn.com.talletia.framework.data.logger.ZLogger
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.IOException

class RNLogManager(private val mContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(mContext) {

    /**
     * 获取日志文件（不存在则创建），并回调其绝对路径
     * 位于应用外部文件目录下的 apps/Log-A05062/
     */
    @ReactMethod
    fun getLogDocument(callback: Callback) {

        // The folder must exist first, because createNewFile does not create parent directories.
        val mFileDirs = checkFileDirs()
        var dataFile = File(mFileDirs, "A05062.json")
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        val logPath = dataFile.absolutePath
        callback.invoke(logPath)
    }

    /**
     * 写入RN日志到Native
     */
    @ReactMethod
    fun logToNative(logMsg: String, moduleName: String) {
        // moduleName is used both as the MFLog module name and as the log tag for this message.
        MFLog.createMFLogModule(moduleName, true)
            .i(moduleName, logMsg)
    }

    /**
     * 获取应用外部文件目录下的日志文件夹，不存在则创建
     */
    private fun checkFileDirs(): File {
        // Both levels are checked on every call, so a folder deleted between calls is created
        // again.
        val rootDirs = File(mContext.getExternalFilesDir(null), "apps")
        val logDirs = File(rootDirs, "Log-A05062")
        if (!rootDirs.exists()) {
            rootDirs.mkdirs()
        }
        if (!logDirs.exists()) {
            logDirs.mkdirs()
        }
        return logDirs
    }

    @ReactMethod
    fun writeAtPath(tag: String, log: String) {
        ZLogger.i(tag, log)
    }

    companion object {
        const val MODULE_NAME = "RNLogManager"
    }

    override fun getName(): String {
        return MODULE_NAME
    }
}
