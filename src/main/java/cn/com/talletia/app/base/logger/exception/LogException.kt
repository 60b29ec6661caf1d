package cn.com.talletia.app.base.logger.exception

/**
 * 日志任务错误, with the step's error code.
 */
class LogException(val code: Int, message: String) : Exception("[$code] $message") {
    companion object {
        @JvmStatic
        fun create(code: Int, message: String) = LogException(code, message)
    }
}
