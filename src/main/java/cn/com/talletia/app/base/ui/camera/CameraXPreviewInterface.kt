package cn.com.talletia.app.base.ui.camera

/**
 * What a camera screen hears of its preview: each analysed frame's luminance (grey) plane,
 * row by row without padding, on the analysis thread.
 */
interface CameraXPreviewInterface {
    fun onPreviewFrame(data: ByteArray, width: Int, height: Int, rotationDegrees: Int)
}
