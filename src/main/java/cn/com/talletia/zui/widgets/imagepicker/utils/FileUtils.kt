package cn.com.talletia.zui.widgets.imagepicker.utils

import java.util.Locale

/**
 * File names and sizes for the picker: a file's extension, whether a file of that kind may be
 * uploaded, and sizes in B, KB, MB or GB.
 */
class FileUtils {

    fun getFileExtension(path: String): String {
        val name = path.substringAfterLast('/')
        return if (name.contains('.')) name.substringAfterLast('.').lowercase(Locale.ROOT) else ""
    }

    fun isAllowUp(extension: String): Boolean = extension.lowercase(Locale.ROOT) in ALLOWED

    fun getSizeByUnit(size: Long): String {
        if (size < 1024) return "${size}B"
        val units = arrayOf("KB", "MB", "GB")
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f%s", value, units[unit])
    }

    companion object {
        val ALLOWED = setOf(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic",
            "mp4", "3gp", "mov", "mkv", "avi",
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt"
        )
    }
}
