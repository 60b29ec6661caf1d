package cn.com.talletia.framework.data.logger

import java.util.concurrent.ConcurrentHashMap

/**
 * 日志门面: every call goes to the current printer (Logcat until [setPrinter]); a module that
 * logs to its own file has its printer registered with [init].
 */
object ZLogger {

    @Volatile
    private var printer: Printer = LogCatPrinter()

    private val modulePrinters = ConcurrentHashMap<String, Printer>()

    fun setPrinter(printer: Printer) {
        this.printer = printer
    }

    fun init(module: String, printer: Printer) {
        modulePrinters[module] = printer
    }

    /** The printer of [module], or the current one when the module has none of its own. */
    fun module(module: String): Printer = modulePrinters[module] ?: printer

    fun d(tag: String, msg: String, args: Array<out Any>? = null) = printer.d(tag, msg, args)

    fun i(tag: String, msg: String, args: Array<out Any>? = null) = printer.i(tag, msg, args)

    fun v(tag: String, msg: String, args: Array<out Any>? = null) = printer.v(tag, msg, args)

    fun w(tag: String, msg: String, args: Array<out Any>? = null) = printer.w(tag, msg, args)

    fun w(tag: String, msg: String, throwable: Throwable?, args: Array<out Any>? = null) =
        printer.w(tag, msg, throwable, args)

    fun e(tag: String, msg: String, throwable: Throwable? = null, args: Array<out Any>? = null) =
        printer.e(tag, msg, throwable, args)

    fun f(tag: String, msg: String, args: Array<out Any>? = null) = printer.f(tag, msg, args)
}
