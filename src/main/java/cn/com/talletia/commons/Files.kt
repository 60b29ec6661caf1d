package cn.com.talletia.commons

import java.io.File
import java.io.InputStream

/**
 * 删除文件夹及其内容
 */
fun delDir(path: String): Boolean = File(path).deleteRecursively()

/**
 * 把输入流写入文件 (the stream is not closed)
 */
fun writeBytesToFile(input: InputStream, file: File) {
    file.parentFile?.mkdirs()
    file.outputStream().use { input.copyTo(it) }
}
