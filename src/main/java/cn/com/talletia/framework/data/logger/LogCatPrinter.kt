/*
 * Printer that writes to logcat. Each level method formats the message with fillArgs and passes it
 * to the matching android.util.Log call. All logging methods are @Synchronized on the printer, so
 * concurrent calls run one at a time.
 */
package cn.com.talletia.framework.data.logger

import android.util.Log

internal class LogCatPrinter : Printer {
    @Synchronized
    override fun d(tag: String, msg: String, args: Array<out Any>?) {
        Log.d(tag, fillArgs(msg, args))
    }

    @Synchronized
    override fun e(tag: String, msg: String, throwable: Throwable?, args: Array<out Any>?) {
        // With a throwable, its stack trace is appended after " : ". Without one, the message
        // still ends with " : ".
        val errInfo = if (throwable != null) {
            Log.getStackTraceString(throwable).orEmpty()
        } else ""
        Log.e(tag, "${fillArgs(msg, args)} : $errInfo")
    }

    @Synchronized
    override fun f(tag: String, msg: String, args: Array<out Any>?) {
        // f has no logcat level of its own, so it is written at warning level.
        Log.w(tag, fillArgs(msg, args))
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
        // Without a throwable, the two-argument Log.w is used and no stack trace is printed.
        if (throwable == null) {
            Log.w(tag, fillArgs(msg, args))
        } else {
            Log.w(tag, fillArgs(msg, args), throwable)
        }
    }

    override fun close() {
        TODO("Not yet implemented")
    }
}
