/*
 * Formats messages for the printers and can append a throwable's stack trace.
 */
package cn.com.talletia.framework.data.logger

import android.util.Log

/**
 * 填充各种格式化参数
 */
internal fun fillArgs(msg: String, args: Array<out Any>?): String {
    // Formatting is skipped when there are no args, so "100%" is logged as is instead of failing
    // in String.format.
    return if (args.isNullOrEmpty()) {
        msg
    } else {
        String.format(msg, *args)
    }
}

/**
 * 填充错误
 */
internal fun fillErrorMsg(msg: String, args: Array<out Any>?, throwable: Throwable?): String {
    return "${fillArgs(msg, args)} :\n ${throwable?.let { Log.getStackTraceString(it) }}"
}
