package cn.com.talletia.framework.data.utils

import cn.com.talletia.framework.data.logger.ZLogger

/**
 * Logging of the framework classes, through [ZLogger].
 */
object BaseLogger {

    @JvmStatic
    fun d(tag: String, msg: String) = ZLogger.d(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = ZLogger.i(tag, msg)
}
