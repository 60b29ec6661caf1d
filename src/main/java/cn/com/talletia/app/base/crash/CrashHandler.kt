package cn.com.talletia.app.base.crash

import android.content.Context
import android.os.Build
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.logger.model.LogFile
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 崩溃日志: an uncaught exception is written to a crash file in the crash folder, its path kept
 * under "crashLogFilePath" for the crash report of the next start; then the handler that was
 * there before takes over.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var context: Context? = null
    private var previous: Thread.UncaughtExceptionHandler? = null

    companion object {
        private val handler by lazy { CrashHandler() }

        @JvmStatic
        fun getInstance() = handler
    }

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) {
            previous = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        context?.let { saveCrash(it, thread, throwable) }
        previous?.uncaughtException(thread, throwable)
    }

    /** Writes the crash file and remembers its path; returns the file. */
    fun saveCrash(context: Context, thread: Thread, throwable: Throwable): File? = try {
        val file = File(LogFile.getCrashLogFilePath(context))
        file.parentFile?.mkdirs()
        val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        file.writeText("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}\n" +
                "Thread: ${thread.name}\n$stack")
        MmkvUtils.put("crashLogFilePath", file.absolutePath)
        file
    } catch (e: Exception) {
        null
    }
}
