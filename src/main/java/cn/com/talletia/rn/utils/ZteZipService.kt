/*
 * Turns a downloaded package into an extracted directory next to it, named by did. goUnzip passes
 * the work to ThreadUtil's IO runner, and unzipTask logs and swallows every failure. unzipFile
 * first runs decryptFile, which writes a decoded copy named "test" beside the source and deletes
 * the source once the copy is fully written. It then validates that copy with zip4j and extracts
 * it entry by entry, using GBK for file names and skipping entries that resolve outside the
 * target. An existing target directory means nothing is extracted. A failed extraction deletes the
 * target so a later call starts over.
 */
package cn.com.talletia.rn.utils

import cn.com.talletia.framework.data.utils.ThreadUtil
import com.tencent.mars.xlog.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.io.inputstream.ZipInputStream
import net.lingala.zip4j.util.UnzipUtil

object ZteZipService {

    var TAG = "UnzipUtil"
    /**
     * 处理解压缩任务
     */
     private fun unzipTask(zipFile: File, did: String){
        // Example: zipFile /data/pkg/app.zip with did "42" extracts into /data/pkg/42.
        var unzipFilePath  = "${zipFile.parentFile.absolutePath}${File.separator}${did}"
        Log.d(TAG, "unzipFilePath:$unzipFilePath")
        try {
            unzipFile(zipFile,unzipFilePath,true)
        }catch (ex: Exception){
            Log.e(TAG, "解压失败，跳过解压")
        }
    }

    /**
     * 关闭所有流
     */
    @Throws(IOException::class)
    private fun closeStreams(`in`: ZipInputStream?, out: OutputStream?) {
        // The output stream is closed before the input, and either may be null when the failure
        // happened before it was opened.
        out?.close()
        `in`?.close()
    }

    /**
     * 解密文件
     */
    private fun decryptFile(sourceFile: File,decodeFile: File,delete: Boolean) {
        if (decodeFile.exists() && decodeFile.length() > 0) {
            decodeFile.delete()
        }
        var bis: BufferedInputStream? = null
        var bos: BufferedOutputStream? = null
        // The first 16 bytes are read as a header to detect the marker. For a marked file they are
        // dropped, and for an unmarked file they are written back unchanged.
        val header = ByteArray(16) //文件头
        val tmp = ByteArray(1024) //临时数组
        var completed = false
        try {
            bis = BufferedInputStream(FileInputStream(sourceFile))
            bos = BufferedOutputStream(FileOutputStream(decodeFile, false))
            bis.read(header)
            val flag = String(header) //判断是否为加密文件
            // The header is decoded with the default charset, and characters at or below a space,
            // including NUL padding, are trimmed from both ends before the marker check.
            if (flag.trim { it <= ' ' }.contains("ZTESPT Document")) { //加密文件
                Log.d(TAG, "加密文件")
                //去掉开头的加密字节，并解密所有内容
                var len = bis.read(tmp)
                while (len != -1) {
                    for (i in 0 until len) {
                        // Each payload byte is reduced by one. write(Int) keeps only the low 8
                        // bits, so 0x41 becomes 0x40 and 0x00 wraps to 0xFF.
                        bos.write(tmp[i] - 1)
                    }
                    len = bis.read(tmp)
                }
            } else { //非加密文件
                Log.d(TAG, "未加密文件")
                //文件头写入刚读取的内容
                bos.write(header, 0, 16)
                //文件主体内容原样写入
                var len = bis.read(tmp)
                while (len != -1) {
                    bos.write(tmp, 0, len)
                    len = bis.read(tmp)
                }
            }
            bos.flush()
            // Set only after the flush succeeds, so the source is deleted only when the whole
            // output has been written.
            completed = true
        } catch (e: Exception) {
            Log.e(TAG, "解密失败")
            e.printStackTrace()
            // Rethrown so that unzipFile stops instead of extracting a partial file.
            throw e
        } finally {
            try {
                bis!!.close()
                bos!!.close()
            } catch (ioex: Exception) {
                ioex.printStackTrace()
            }
            if (delete && completed) {
                sourceFile.delete()
            }
        }
    }
    /**
     * 解压zip文件
     */
    private fun unzipFile(source: File, destination: String, decrypt: Boolean) {
        //是否需要解密
        var source =source
         if (decrypt){
             // The decoded copy always goes to "test" in the source's directory, overwriting any
             // earlier copy, and extraction then reads from it.
             val newfile = File(source.parentFile, "test")
             try {
                 decryptFile(source, newfile, true)
                 source = newfile
                 Log.d(TAG, "解密完成")
             } catch (e: Exception) {
                 e.printStackTrace()
                 throw e
             }
         }
        Log.d(TAG, "开始解压")
        val zipFile = ZipFile(source)
        //解决文件名乱码
        zipFile.charset = Charset.forName("GBK")

        if (!zipFile.isValidZipFile) {
            throw ZipException("exception!")
        }
        //创建目标目录，目标目录已存在时不再解压
        val destDir = File(destination)
        // Extraction happens only when the target directory does not exist yet, which is why the
        // failure path below deletes it.
        if (!destDir.exists()) {
            destDir.mkdirs()
            var zipIn: ZipInputStream? = null
            var fos: FileOutputStream? = null
            try {
                val fileHeaders = zipFile.fileHeaders
                for (fileHeader in fileHeaders) {
                    if (fileHeader != null) {
                        val path = destination + System.getProperty("file.separator") + fileHeader.fileName
                        val outputFile = File(path)
                        // Entries whose names contain segments such as "../" and resolve outside
                        // destDir are logged and skipped rather than written.
                        if (!isInsideDir(destDir, outputFile)) {
                            Log.e(TAG, "skip entry: " + fileHeader.fileName)
                            continue
                        }

                        if (!fileHeader.isDirectory) {
                            val parentDir = outputFile.parentFile
                            if (!parentDir.exists()) {
                                parentDir.mkdirs()
                            }
                            zipIn = zipFile.getInputStream(fileHeader)
                            fos = FileOutputStream(outputFile)
                            val buff = ByteArray(4096)
                            while (true) {
                                val read = zipIn.read(buff)
                                if (read == -1) {
                                    break
                                }
                                fos.write(buff, 0, read)
                            }
                            // Each entry's streams are closed before the next entry reuses the
                            // variables, and before zip4j applies the stored file attributes to
                            // the finished file.
                            closeStreams(zipIn, fos)
                            UnzipUtil.applyFileAttributes(fileHeader, outputFile)

                            println("Done extracting: " + fileHeader.fileName)
                        } else {
                            //文件夹
                            outputFile.mkdirs()
                        }
                    } else {
                        System.err.println("fileheader is null. Shouldn't be here")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    closeStreams(zipIn, fos)
                } catch (ce: IOException) {
                    ce.printStackTrace()
                }
                // Removing the partly filled directory lets the existence check above allow a
                // retry.
                destDir.deleteRecursively()
                throw e
            } finally {
                try {
                    closeStreams(zipIn, fos)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
    /**
     * 判断文件是否位于目录内
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        // Canonical paths resolve ".." and symlinks. Appending the separator stops /a/bc from
        // counting as inside /a/b, while /a/b/x passes and /a/c (from "../c") fails.
        val dirPath = dir.canonicalPath
        val filePath = file.canonicalPath
        return filePath == dirPath || filePath.startsWith(dirPath + File.separator)
    }

    /**
     * 解压
     */
    @Synchronized
    fun goUnzip(filePath:String?,did: String) {
        Log.i(TAG, "goUnzip")
        val zipFile = File(filePath)
        ThreadUtil.executorIORunnable({ unzipTask(zipFile, did)},
            javaClass.name  + "#goUnzip"
        )
    }

}
