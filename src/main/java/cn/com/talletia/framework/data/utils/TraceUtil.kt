package cn.com.talletia.framework.data.utils

/**
 * 调用栈: the [depth] frames above the caller of [of], innermost first.
 */
object TraceUtil {

    @JvmStatic
    fun of(depth: Int): String {
        val frames = Throwable().stackTrace
        // frame 0 is this method, frame 1 its caller
        return frames.drop(2).take(depth).joinToString(" <- ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
    }
}
