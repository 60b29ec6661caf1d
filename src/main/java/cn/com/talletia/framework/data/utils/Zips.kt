/*
 * zipFile names each entry after its file's bare name and deletes the partial zip when writing
 * fails. unZipFile takes entries one at a time and checks each canonical target against the
 * canonical destination before writing.
 */
package cn.com.talletia.framework.data.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 压缩: the files go flat into [zip]; false when any of them can't be written.
 */
fun zipFile(zip: File, files: List<File>): Boolean {
    return try {
        zip.parentFile?.mkdirs()
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            files.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                // Two files with the same name from different folders make duplicate entry names.
                // ZipOutputStream throws for the second one, and that ends as false.
                FileInputStream(file).use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        true
    } catch (e: IOException) {
        zip.delete()
        false
    }
}

/**
 * 解压 [zip] into [dir]; an entry that would land outside [dir] is refused.
 */
@Throws(IOException::class)
fun unZipFile(zip: File, dir: File) {
    val root = dir.canonicalFile
    ZipInputStream(FileInputStream(zip)).use { input ->
        var entry = input.nextEntry
        while (entry != null) {
            val target = File(root, entry.name).canonicalFile
            // Appending the separator stops a sibling such as /data/out2 from passing for root
            // /data/out. An entry that resolves to the root itself is refused as well.
            if (!target.path.startsWith(root.path + File.separator)) {
                throw IOException("Bad zip entry: ${entry.name}")
            }
            if (entry.isDirectory) {
                target.mkdirs()
            } else {
                // Parent folders are made here because an entry may come without its directory
                // entries.
                target.parentFile?.mkdirs()
                FileOutputStream(target).use { input.copyTo(it) }
            }
            entry = input.nextEntry
        }
    }
}
