/*
 * Each call to t returns a new TagPrinter, and the object keeps no state. Every print method
 * forwards to the matching ZLogger call and swaps in the bound tag only when the call's own tag is
 * empty.
 */
package cn.com.talletia.framework.data.logger

/**
 * Printers bound to one tag: a call whose tag is empty is logged under it, through [ZLogger].
 */
object Logger {

    @JvmStatic
    fun t(tag: String): Printer = TagPrinter(tag)

    private class TagPrinter(private val tag: String) : Printer {
        // A non-empty tag wins. Bound to "Net", a call with "" logs as "Net", while a call with
        // "Http" stays "Http".
        private fun tagOf(t: String) = t.ifEmpty { tag }
        override fun d(tag: String, msg: String, args: Array<out Any>?) = ZLogger.d(tagOf(tag), msg, args)
        override fun e(tag: String, msg: String, throwable: Throwable?, args: Array<out Any>?) =
            ZLogger.e(tagOf(tag), msg, throwable, args)
        override fun i(tag: String, msg: String, args: Array<out Any>?) = ZLogger.i(tagOf(tag), msg, args)
        override fun v(tag: String, msg: String, args: Array<out Any>?) = ZLogger.v(tagOf(tag), msg, args)
        override fun w(tag: String, msg: String, args: Array<out Any>?) = ZLogger.w(tagOf(tag), msg, args)
        override fun f(tag: String, msg: String, args: Array<out Any>?) = ZLogger.f(tagOf(tag), msg, args)
        override fun w(tag: String, msg: String, throwable: Throwable?, args: Array<out Any>?) =
            ZLogger.w(tagOf(tag), msg, throwable, args)
        // Does nothing, so closing a tag printer leaves ZLogger's printers untouched.
        override fun close() {}
    }
}
