package cn.com.talletia.app.base.logger

import cn.com.talletia.framework.data.logger.Printer
import cn.com.talletia.framework.data.logger.ZLogger

/**
 * 模块日志: a module with its own file ([singleFile]) writes through the printer MFLog made for
 * it; the others write through the app's printer, their lines marked with the module's name.
 */
class ZLog(val module: String, val singleFile: Boolean = false) {

    private val printer: Printer get() = ZLogger.module(module)

    private fun text(msg: String) = if (singleFile) msg else "[$module] $msg"

    fun d(tag: String, msg: String) = printer.d(tag, text(msg), null)

    fun i(tag: String, msg: String) = printer.i(tag, text(msg), null)

    fun w(tag: String, msg: String, throwable: Throwable? = null) = printer.w(tag, text(msg), throwable, null)

    fun e(tag: String, msg: String, throwable: Throwable? = null) = printer.e(tag, text(msg), throwable, null)
}
