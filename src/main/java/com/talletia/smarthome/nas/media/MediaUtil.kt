package com.talletia.smarthome.nas.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Size
import java.io.ByteArrayOutputStream

/**
 * Bitmap helpers of the media library: JPEG as Base64, scaled to fit a size.
 */
object MediaUtil {

    @JvmOverloads
    fun bitmapToBase64(bitmap: Bitmap, quality: Int = 100): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Scales the bitmap down, keeping its ratio, so that it fits inside size; a smaller one is kept.
     */
    @JvmOverloads
    fun compressImage(bitmap: Bitmap, size: Size, quality: Int = 100): String {
        val scale = minOf(1f, size.width.toFloat() / bitmap.width, size.height.toFloat() / bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        } else bitmap
        return bitmapToBase64(scaled, quality)
    }

    /**
     * Decodes the file with a sample size that keeps it near size; null when it is no image.
     */
    fun compressImage(path: String, size: Size): String? {
        val dimension = getImageDimensions(path)
        if (dimension.width <= 0 || dimension.height <= 0) {
            return null
        }
        val options = BitmapFactory.Options()
        var sample = 1
        while (dimension.width / (sample * 2) >= size.width && dimension.height / (sample * 2) >= size.height) {
            sample *= 2
        }
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        return compressImage(bitmap, size)
    }

    fun getImageDimensions(path: String): Size {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        return Size(options.outWidth, options.outHeight)
    }
}
