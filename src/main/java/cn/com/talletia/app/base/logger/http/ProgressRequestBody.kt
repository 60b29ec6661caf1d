package cn.com.talletia.app.base.logger.http

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * 上传进度监听类
 * @param originalRequestBody 原RequestBody
 * @param updateProgress 监听函数
 */
class ProgressRequestBody(
    private val originalRequestBody: RequestBody,
    private val updateProgress: (current: Long, total: Long) -> Unit
) : RequestBody() {

    /** 实际写入的长度 **/
    var currentByteCount = 0L

    private var bufferedSink: BufferedSink? = null

    /**
     * 写入
     * @param sink BufferedSink
     */
    override fun writeTo(sink: BufferedSink) {
        // Writes into an in-memory Buffer go straight through uncounted, so only writes to other
        // sinks report upload progress.
        if (sink is Buffer) {
            originalRequestBody.writeTo(sink)
            return
        }

        // The counting wrapper is built for each counted write around the sink passed in.
        currentByteCount = 0L
        bufferedSink = wrapSink(sink).buffer()
        originalRequestBody.writeTo(bufferedSink!!)
        // Flush so bytes still held in the buffer reach the sink before writeTo returns.
        bufferedSink!!.flush()
    }

    /**
     * 计数监听
     * @param sink Sink
     */
    private fun wrapSink(sink: Sink): Sink {

        return object : ForwardingSink(sink) {
            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // Counted after super.write, so a write that throws adds nothing.
                currentByteCount += byteCount
                // Errors thrown by the callback are swallowed so they cannot abort the upload.
                runCatching {
                    updateProgress(currentByteCount, contentLength())
                }
            }
        }
    }

    /**
     * contentLength
     * @return Long
     */
    override fun contentLength(): Long {
        // May be -1 when the wrapped body's length is unknown, and that value is passed to the
        // callback.
        return originalRequestBody.contentLength()
    }

    /**
     * contentType
     * @return MediaType?
     */
    override fun contentType(): MediaType? {
        return originalRequestBody.contentType()
    }
}
