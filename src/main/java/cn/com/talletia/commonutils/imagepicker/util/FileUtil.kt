package cn.com.talletia.commonutils.imagepicker.util

import java.io.File

/**
 * File helpers of the image picker.
 */
object FileUtil {

    /**
     * Deletes the directory at [path] with all it holds; false when something could not be deleted.
     */
    @JvmStatic
    fun deleteDirectory(path: String): Boolean {
        val dir = File(path)
        return !dir.exists() || dir.deleteRecursively()
    }
}
