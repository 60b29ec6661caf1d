/*
 * Writes logs to files through the Mars xlog native library, using settings taken from a Builder.
 * Construction builds an XLogConfig, creates an xlog instance, applies console and file limits,
 * opens the appender and registers the Xlog as the backend of the static Log class. The
 * d/e/f/i/v/w methods then go through Log, while createLog and writeLog build a RealLog record and
 * hand it straight to Xlog.logWrite2. close releases the instance by the builder's name prefix.
 */
package cn.com.talletia.framework.data.logger

import android.os.Looper
import android.os.Process
import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog

/**
 *@description: xlog打印实现
 */
class SingleFileXlogPrinter(private val builder: Builder) : Printer {

    /**
     * Xlog handle that is configured in init and released in close.
     */
    var mXLog: Xlog = Xlog()
    /**
     * Passed to every per-instance setter and to logWrite2; nothing shown here assigns it after
     * this initial value.
     */
    private var instanceId: Long = 0

    companion object {
        /**
         * Runs once when the class is first initialised, so both native libraries load in this
         * order before any constructor reaches Xlog.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("marsxlog")
        }

        var isInit: Boolean = false

        /**
         * VERBOSE and ALL share the value 0, so they select the same threshold.
         */
        const val LEVEL_VERBOSE = 0
        const val LEVEL_ALL = 0
        const val LEVEL_DEBUG = 1
        const val LEVEL_INFO = 2
        const val LEVEL_WARNING = 3
        const val LEVEL_ERROR = 4
        const val LEVEL_FATAL = 5
        const val LEVEL_NONE = 6
    }

    init {
        // Copies the builder's level, mode, directories, prefix, key and cache days into the
        // native config; the compression fields are fixed rather than read from the builder.
        val xlogConfig = Xlog.XLogConfig().apply {
            /*
            读取日志的配置信息
            * */
            this.level = builder.logLevel
            mode = builder.model

            logdir = builder.logDir

            nameprefix = builder.namePrefix

            pubkey = builder.publicKey

            compressmode = 0

            compresslevel = 0

            cachedir = builder.cacheDir

            cachedays = builder.cacheDay
        }

        mXLog.run {
            newXlogInstance(
                xlogConfig
            )
            /*console的打印的 日志配置*/
            setConsoleLogOpen(instanceId, builder.openConsole)
            setMaxFileSize(instanceId, builder.maxFileSize)

            setMaxAliveTime(instanceId, builder.maxAliveTime)
            setMaxFileCount(instanceId, builder.maxFileCount)

            // Opens the appender with the same builder values already placed in xlogConfig.
            appenderOpen(
                builder.logLevel,
                builder.model,
                builder.cacheDir,
                builder.logDir,
                builder.namePrefix,
                builder.cacheDay,
                builder.publicKey
            )
        }

        // Routes every static Log call, including those made by d/e/f/i/v/w below, to this Xlog.
        Log.setLogImp(mXLog)
    }

    /**
     * 日志打印的模型,记录*/
    fun createLog(level: Int,tag: String, log: String): RealLog {
        // File name, function name and line are left blank or zero; pid, thread id and the main
        // thread's id come from the calling process.
        return RealLog(
            level,
            tag,
            "",
            "",
            0,
            Process.myPid(),
            Process.myTid().toLong(),
            Looper.getMainLooper().thread.id,
            log
        )
    }

    /*
    文件xlog的打印方式*/
    fun writeLog(realLog: RealLog) {
        Xlog.logWrite2(
            instanceId,
            realLog.level,
            realLog.tag,
            realLog.fileName,
            realLog.functionName,
            realLog.line,
            realLog.pid,
            realLog.tid,
            realLog.mainTid,
            realLog.log
        )
    }

    /**
     * Reads builder.namePrefix when called, so changing that field after build changes which
     * instance is released.
     */
    @Synchronized
    override fun close() {
        mXLog.releaseXlogInstance(builder.namePrefix)
    }

    /**
     * All log methods lock on this printer, so calls through one printer never overlap.
     */
    @Synchronized
    override fun d(tag: String, msg: String, args: Array<out Any>?) {
        Log.d(tag, fillArgs(msg, args))
    }

    @Synchronized
    override fun e(tag: String, msg: String, throwable: Throwable?, args: Array<out Any>?) {
        // With no throwable the message is formatted by fillArgs, otherwise by fillErrorMsg.
        Log.e(tag, if (throwable == null) fillArgs(msg, args) else fillErrorMsg(msg, args, throwable))
    }

    @Synchronized
    override fun f(tag: String, msg: String, args: Array<out Any>?) {
        Log.f(tag, fillArgs(msg, args))
    }

    @Synchronized
    override fun i(tag: String, msg: String, args: Array<out Any>?) {
        Log.i(tag, fillArgs(msg, args))
    }

    @Synchronized
    override fun v(tag: String, msg: String, args: Array<out Any>?) {
        Log.v(tag, fillArgs(msg, args))
    }

    @Synchronized
    override fun w(tag: String, msg: String, args: Array<out Any>?) {
        Log.w(tag, fillArgs(msg, args))
    }

    @Synchronized
    override fun w(tag: String, msg: String, throwable: Throwable?, args: Array<out Any>?) {
        Log.w(tag, if (throwable == null) fillArgs(msg, args) else fillErrorMsg(msg, args, throwable))
    }


    /**
     * 配置的建造者
     * */
    class Builder {
        /**
         * Fields are read only once, in the printer's init, except namePrefix, which close reads
         * again.
         */
        var logLevel: Int = 0
        var model: Int =0

        var logDir: String? = null
        var namePrefix: String = "default"
        var cacheDir: String? = null
        var cacheDay: Int = 0
        var openConsole: Boolean = true
        var publicKey: String = ""

        var maxAliveTime: Long = 0
        var maxFileCount: Long = 0
        var maxFileSize: Long = 0


        /**
         * Passes this builder itself rather than a copy.
         */
        fun build(): SingleFileXlogPrinter {
            return SingleFileXlogPrinter(this)
        }
    }
}
