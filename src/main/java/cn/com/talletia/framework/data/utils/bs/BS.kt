package cn.com.talletia.framework.data.utils.bs

import io.sigpipe.jbsdiff.Patch
import java.io.File

/**
 * bspatch: writes [newPath] from the file at [oldPath] and the bsdiff patch at [patchPath].
 * A broken patch throws, and no new file is left behind.
 */
object BS {
    @JvmStatic
    fun patch(oldPath: String, newPath: String, patchPath: String) {
        val out = File(newPath)
        try {
            out.outputStream().use { Patch.patch(File(oldPath).readBytes(), File(patchPath).readBytes(), it) }
        } catch (e: Exception) {
            out.delete()
            throw e
        }
    }
}
