package cn.com.talletia.app.base.ui.camera

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Hands the luminance plane of each analysed frame to the camera screen, with the plane's row
 * padding dropped.
 */
class ImageAnalyzer(private val previewInterface: CameraXPreviewInterface) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy, rotationDegrees: Int) {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val width = image.width
        val height = image.height
        val data = ByteArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                data[row * width + col] = buffer.get(row * plane.rowStride + col * plane.pixelStride)
            }
        }
        previewInterface.onPreviewFrame(data, width, height, rotationDegrees)
    }
}
