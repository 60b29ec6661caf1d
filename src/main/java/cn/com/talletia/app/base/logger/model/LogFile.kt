/*
 * Finds the app's log directory and its subfolders, names log and zip files, picks .xlog files by
 * the date written in their names, and packs them into a zip. The base directory is the external
 * files dir ".log" when storage is mounted, otherwise ".log" under internal files, and every other
 * path here is built from it. filterLogFile turns a task's begin and end times into yyyy-MM-dd
 * strings, filterLog checks the directory's direct children with logFilter, and zipLogFile bundles
 * the result with any extra files that exist into a zip in that directory. cleanZip later deletes
 * such zips by app-name prefix.
 */
package cn.com.talletia.app.base.logger.model

import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.annotation.WorkerThread
import cn.com.talletia.account.Account
import cn.com.talletia.account.AccountApiUtils
import cn.com.talletia.app.base.logger.MFLog
import cn.com.talletia.app.base.logger.exception.LogException
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.commons.datetime.Moment
import cn.com.talletia.framework.data.utils.zipFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * description : 日志文件操作
 */
internal object LogFile {

    /** 差异天数 **/
    const val DAY_DIFFERENCE = 5

    /** 日志后缀 **/
    const val LOG_EXTENSION = "xlog"

    /** 日志文件夹 **/
    const val LOG_DIR_NAME = ".log"

    /** 日志缓存文件夹 **/
    const val CACHE_DIR_NAME = "cache"

    /** Java/Kotlin crash 错误日志文件存放文件夹 **/
    const val CRASH_DIR_NAME = "crash"

    /** c/c++ crash 错误日志文件存放文件夹 **/
    const val SO_CRASH_DIR_NAME = "so_crash"

    /** 崩溃日志前缀 **/
    private const val CRASH_LOG_PREFIX = "crash"

    /** 设备信息文件名称 **/
    const val DEVICE_INFO_FILE_NAME = "DEVICE_INFO_FILE.log"

    /** log描述文件 **/
    const val README_FILE_NAME = "readme.txt"

    /** 日期格式化器，用于按日期过滤日志文件 **/
    private val TIME_FORMAT: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA) }

    /**
     * 判断文件是否是Log文件
     */
    internal fun isLogFile(file: File): Boolean {
        return file.isFile && file.extension == LOG_EXTENSION
    }

    /**
     * 检测文件是否是Crash文件
     */
    fun isCrashLog(file:File): Boolean {
        // Matches any file whose name starts with "crash", including names produced by
        // getCrashLogFilePath.
        return file.isFile &&( file.name.startsWith(CRASH_LOG_PREFIX) )
    }

    /**
     * 生成日志文件名
     * @param prefix 前缀
     * @return String
     */
    internal fun generateLogFileName(prefix: String): String {
        // Produces a ".log" name, not ".xlog", so files named this way are never returned by
        // filterLog.
        return "${prefix}_${Moment().display().readableSeconds()}.log"
    }

    /**
     * 生成日志压缩包文件名
     * @return String
     */
    internal fun generateZipFileName(appName:String):String{
        // Builds appName_id_yyyyMMddHHmmss_Android_release.zip. For example, appName "A", an
        // account with no mobile and userId "u1", and release "11" give "A_u1_<14
        // digits>_Android_11.zip". With no account, the id part is empty.
        val mobile:String
        val accountApi = AccountApiUtils.getServer()
        val currentAccount: Account? = accountApi?.getCurrentAccount()
        // 账号信息
        mobile = if (currentAccount?.mobile.isNullOrEmpty()) {
            currentAccount?.userId?:""
        } else {
            currentAccount?.mobile?:""
        }
        currentAccount?.nameZn?:currentAccount?.nameEn?:""
        val timeFromatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
        val zipTime = timeFromatter.format(Date())
        return "$appName" + "_" + mobile + "_" + zipTime + "_Android_" + Build.VERSION.RELEASE + ".zip"
    }

    /**
     * 生成Crash日志文件路径
     * @return zte日志存放路径
     */
    internal fun getCrashLogFilePath(context: Context): String =
            "${getCrashLogFileDir(context)}${File.separator}${generateLogFileName(CRASH_LOG_PREFIX)}"

    /**
     * 获取崩溃日志文件夹路径
     * @return Java/Kotlin 崩溃日志文件夹路径
     */
    fun getCrashLogFileDir(context: Context): String = "${getZteLogDirPath(context)}${File.separator}$CRASH_DIR_NAME"


    /**
     * 获取C/C++ 崩溃日志文件夹路径
     * @return C/C++ 崩溃日志文件夹路径
     */
    fun getSoCrashLogFileDir(context: Context): String {
        // Unlike getCrashLogFileDir, this creates the folder when it is missing.
        val file = File(getZteLogDirPath(context), SO_CRASH_DIR_NAME)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    @WorkerThread
    fun cleanZip(appName: String){
        val zteLogDir = File(getZteLogDirPath(BaseApp.instance))
        // maxDepth(1) visits the directory itself and its direct children. Only children whose
        // base name starts with appName and that end in .zip are removed, which matches names from
        // generateZipFileName.
        zteLogDir.walk().maxDepth(1)
                .filter { it.nameWithoutExtension.startsWith(appName) && it.extension == "zip" }
                .forEach {
                    if (it.delete()){
                        MFLog.mflogger.i("MFLog", "zip file ${it.name} deleted.")
                    }
                }
    }
    /**
     * 获取日志描述文件
     */
    fun getLogDescription(context: Context): File {
        return File(getZteLogDirPath(context), README_FILE_NAME)
    }

    /**
     * 获取设备信息文件路径
     */
    fun getDeviceInfoFilePath(context: Context): String {
        return getZteLogDirPath(context) + File.separator + DEVICE_INFO_FILE_NAME
    }

    /**
     * 判断外部存储设备是否可用
     */
    internal fun isExternalStorageAvailable(context: Context): Boolean {
        // Both conditions are needed, because getExternalFilesDir can return null even when the
        // state is mounted; getZteLogDirPath relies on this check for its non-null assertion.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                && context.getExternalFilesDir(LOG_DIR_NAME) != null
    }


    /**
     * 获取zte日志存放路径,
     * @return String
     */
    fun getZteLogDirPath(context: Context): String {
        // The internal fallback path is only composed here, not created.
        return if (isExternalStorageAvailable(context)) {
            context.getExternalFilesDir(LOG_DIR_NAME)!!.absolutePath
        } else {
            "${context.filesDir.absolutePath}${File.separator}$LOG_DIR_NAME"
        }
    }

    /**
     * 获取zte日志缓存路径,
     * @return String
     */
    fun getZteLogCacheDirPath(context: Context): String {
        val cachePath = File(getZteLogDirPath(context), CACHE_DIR_NAME)
        return cachePath.absolutePath
    }

    /**
     * 获取任务要提取的日志
     * @param logTask 日志捞取任务
     * @return List<File> 日志列表
     */
    fun filterLogFile(logTask:LogTask): List<File> {
        return filterLog(beginDate = formatTime(logTask.beginTime), endDate = formatTime(logTask.endTime))

    }

    /**
     *
     * @param timeMillis 待转换的时间
     * @return String 转换后的时间字符串
     */
    internal fun formatTime(timeMillis: Long): String {
        val dateTime = Date(timeMillis)
        // Only the day is kept, so every time within the same calendar day maps to the same
        // string.
        return TIME_FORMAT.format(dateTime)
    }

    /**
     * 获取日志文件创建日期
     * @param file 日志文件
     * @return String 日志文件创建日期
     */
    fun getLogFileCreateDate(file: File): String {
        // DAY_DIFFERENCE - 4 is 1, so a name with two or more underscores yields the segment
        // between the first and last one ("x_D_y" gives "D"), while a name with one underscore
        // yields everything after it ("x_D" gives "D").
        return if (file.nameWithoutExtension.count { it == '_' } > DAY_DIFFERENCE - 4){
            file.nameWithoutExtension.substringAfter("_").substringBeforeLast("_")
        } else {
            file.nameWithoutExtension.substringAfter("_")
        }
    }

    /**
     * 过滤出app在上报时间内创建的日志
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return List<File> 满足开始时间到结束时间内所有日志文件
     */
    internal fun filterLog(beginDate: String, endDate: String): List<File> {
        val zteLogDir = File(getZteLogDirPath(BaseApp.instance))
        // Only direct children of the log directory are considered; the crash and cache subfolders
        // are not descended into.
        return zteLogDir.walk().maxDepth(1)
                .filter { logFilter(it, beginDate, endDate) }.toList()

    }

    /**
     * 过滤日志文件
     * @param file File 当前待检测文件
     * @param beginDate String 开始日期
     * @param endDate String 结束日期
     * @return Boolean 是否为日志文件且创建日期在开始日期和结束日期之间
     */
    internal fun logFilter(file: File, beginDate: String, endDate: String): Boolean {
        // The extracted segment is compared as a string against formatTime output. This matches
        // date order only when the segment is written as yyyy-MM-dd, and both ends of the range
        // are inclusive.
        return (file.extension == LOG_EXTENSION
                && getLogFileCreateDate(file).let {
            it >= beginDate && it <= endDate
        }
                )
    }

    /**
     * 文件压缩
     * @param logList 日志列表
     * @param otherFiles 其他需要加到压缩包内的文件列表。
     * @return File
     */
    fun zipLogFile(appName: String,logList:List<File>,otherFiles: List<File>):File{
        // An empty log list fails with code 2000 even if otherFiles has entries, so extra files
        // alone never produce a zip.
        if (logList.isEmpty()){
            throw LogException.create(2000, "Log file not found!")
        }
        val files = logList.toMutableList()
        // Extra files that do not exist are skipped silently, so a missing readme or device info
        // file does not stop compression.
        otherFiles.forEach {
            if (it.exists()) files.add(it)
        }

        MFLog.mflogger.d("MFLog", "Log files： ${files.toString()}")
        // The zip is written into the log directory itself, where cleanZip looks for leftovers.
        val zipFile = File(getZteLogDirPath(BaseApp.instance), generateZipFileName(appName))
        // zipFile reports failure by returning false, which is turned into LogException 2100 so
        // the calling Rx chain ends in onError.
        if (!zipFile(zipFile, files)) {
            throw LogException.create(2100, "Log compress failure.")
        }
        MFLog.mflogger.i("MFLog", "Log zip file：${zipFile.absolutePath} \n size：${zipFile.length()}")
        return zipFile
    }
}
