package cn.com.talletia.zui.widgets.imagepicker.utils

import android.content.Context
import androidx.exifinterface.media.ExifInterface

object ScreenUtils {

    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * How far the photo must be turned to stand upright, from its EXIF orientation: 0, 90, 180
     * or 270; 0 when the file has none or cannot be read.
     */
    @JvmStatic
    fun getBitmapDegree(path: String?): Int {
        if (path == null) return 0
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }
}
