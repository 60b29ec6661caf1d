/*
 * Sets up and holds the app's logging. initMFLogSDK runs once: it installs the crash handler,
 * builds the shared LogConfig, starts a LogFileObserver on the log directory and installs the
 * default printer. createMFLogModule then hands out one ZLog per module name, cached in
 * logHashMap. For single-file modules it also builds an extra printer registered under that name.
 * getConfig, and createMFLogModule with singleFile, need initMFLogSDK to have run first, because
 * logConfig is lateinit and reading it earlier throws.
 */
package cn.com.talletia.app.base.logger

import android.content.Context

import cn.com.talletia.app.base.crash.CrashHandler
import cn.com.talletia.app.base.logger.model.LogFile
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.data.logger.SingleFileXlogPrinter
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.router.logupload.LogConfig

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 描述: 日志记录工具类
 */
object MFLog {
    const val LOG_TAG = "MFLog"

    /**
     * Set only in initMFLogSDK; LogFileObserver also reads it when pruning old files.
     */
    private lateinit var logConfig: LogConfig

    const val DEFAULT_NAME_PREFIX = "mf"

    private var logFileObserver: LogFileObserver? = null

    private var initialized : Boolean = false

    val logHashMap : ConcurrentHashMap<String,ZLog> = ConcurrentHashMap<String,ZLog>()

    /**
     * Synchronized makes the containsKey check and the put one step, so concurrent calls for the
     * same name create a single entry.
     */
    @Synchronized
    fun createMFLogModule(moduleName: String, singleFile: Boolean = false): ZLog {
        System.out.println("createMFLogModule..moduleName:" + moduleName + "  singleFile=" + singleFile)
        if(!logHashMap.containsKey(moduleName)){

            if(singleFile){
                val contentConfig = getConfig()
                // getConfig returns the shared LogConfig itself, so this also changes namePrefix
                // on the object that later printers and readers see.
                contentConfig.namePrefix = moduleName
                setupPrinter(BaseApp.instance,contentConfig ,moduleName,singleFile)
            }
            logHashMap.put(moduleName, ZLog(moduleName,singleFile))
        }
        // A repeated name returns the first ZLog stored, whatever singleFile is passed now.
        return logHashMap.get(moduleName)!!
    }

    fun initMFLogSDK(
        context: Context,
        config: (LogConfig) -> Unit = {
            it.namePrefix = DEFAULT_NAME_PREFIX
        }
    ) {
        // Later calls return here, so a second config lambda is ignored.
        if (initialized){
            return
        }
        CrashHandler.getInstance().init(context)
        // 删除旧设备信息文件
        val deviceInfoFile = File(LogFile.getDeviceInfoFilePath(context))
        if (deviceInfoFile.exists()) {
            deviceInfoFile.delete()
        }

        logConfig = LogConfig()

        // The lambda edits the fresh config before the observer and printer read it; the default
        // lambda only sets namePrefix to "mf".
        config.invoke(logConfig)

        // 监听日志目录
        val zteLogPathDir = LogFile.getZteLogDirPath(context)
        logFileObserver = LogFileObserver(zteLogPathDir)

        logFileObserver?.startWatching()

        setupPrinter(context,logConfig)

        initialized = true
    }


    /**
     * Without singleFile, the printer replaces ZLogger's global printer; with it, moduleName must
     * be non-null and the printer is registered under that name.
     */
    private fun setupPrinter(context: Context,logConfig : LogConfig, moduleName : String? = null, singleFile: Boolean = false) {
        val zteLogPathDir = LogFile.getZteLogDirPath(context)
        val zteLogPathCacheDir = LogFile.getZteLogCacheDirPath(context)

        val printer = SingleFileXlogPrinter
            .Builder().apply {
            cacheDir = zteLogPathCacheDir
            logDir = zteLogPathDir
            openConsole = logConfig.openConsole
            maxFileSize = logConfig.maxFileSize
            maxFileCount = logConfig.maxFileCount
            maxAliveTime = logConfig.maxAliveTime
            logLevel = 1
            namePrefix = logConfig.namePrefix
            publicKey = logConfig.publicKey }
            .build()
        if(!singleFile) {
            ZLogger.setPrinter(printer)
        }else{
            ZLogger.init(moduleName!!,printer)
        }
    }

    fun getConfig() : LogConfig
    {
        return logConfig
    }
    /**
     * 默认的日志模块
     */
    private val mfloggerLazy: Lazy<ZLog> = lazy {
        ZLog("MFApi")
    }
    /**
     * The default ZLog named "MFApi" is created on the first read of mflogger, not when MFLog
     * loads.
     */
    val mflogger by mfloggerLazy
}
