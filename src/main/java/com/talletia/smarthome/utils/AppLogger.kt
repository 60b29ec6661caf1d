package com.talletia.smarthome.utils

import com.tencent.mars.xlog.Log

/**
 * The app's logger: hands each line on to xlog under the caller's tag.
 */
object AppLogger {
    fun d(tag: String, msg: String) = Log.d(tag, msg)

    fun i(tag: String, msg: String) = Log.i(tag, msg)

    fun w(tag: String, msg: String) = Log.w(tag, msg)
}
