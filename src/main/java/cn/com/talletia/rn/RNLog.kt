@file:JvmName("RNLog")

package cn.com.talletia.rn

import cn.com.talletia.app.base.logger.MFLog
import cn.com.talletia.app.base.logger.ZLog

/**
 * The RN container's log module. Kotlin reads it as [rnLog] or through [getRnLog].
 */
@get:JvmName("rnLogModule")
val rnLog: ZLog by lazy { MFLog.createMFLogModule("RNLog") }

fun getRnLog(): ZLog = rnLog
