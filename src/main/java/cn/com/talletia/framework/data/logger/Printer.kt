/*
 * Logging contract with one method per level. tag defaults to empty, and args are format arguments
 * for msg. Only e and the second w take a throwable. close ends the printer.
 */
package cn.com.talletia.framework.data.logger

/**
 * 日志打印机制
 */
interface Printer {
    fun d(tag: String = "", msg: String, args: Array<out Any>? = null)
    fun e(tag: String = "", msg: String, throwable: Throwable? = null, args: Array<out Any>? = null)
    fun i(tag: String = "", msg: String, args: Array<out Any>? = null)
    fun v(tag: String = "", msg: String, args: Array<out Any>? = null)
    fun w(tag: String = "", msg: String, args: Array<out Any>? = null)
    fun f(tag: String = "", msg: String, args: Array<out Any>? = null)
    /**
     * A call like w(tag, msg) resolves to the overload above, since it leaves fewer defaults
     * unfilled. Passing throwable picks this one.
     */
    fun w(
        tag: String = "",
        msg: String,
        throwable: Throwable? = null,
        args: Array<out Any>? = null
    )

    /**
     * 关闭打印机
     */
    fun close()
}
