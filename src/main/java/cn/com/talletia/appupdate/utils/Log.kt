/*
 * Writes update-module info messages to ZLogger under the fixed tag AppUpdate.
 */
package cn.com.talletia.appupdate.utils

import cn.com.talletia.framework.data.logger.ZLogger

/**
 * 升级模块日志
 */
object Log {
    fun i(msg: String) = ZLogger.i("AppUpdate", msg)
}
