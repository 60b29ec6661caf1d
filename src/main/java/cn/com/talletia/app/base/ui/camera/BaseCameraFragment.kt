/*
 * Hosts a CameraX preview, still capture and frame analysis on the layout's textureView. After the
 * activity is created, a post on textureView runs the PermissionsDispatcher-generated camera
 * permission check, which leads to startCamera. startCamera builds the three use cases from
 * previewSize, binds them to this fragment's lifecycle and then calls onCameraReady.
 * updateTransform counter-rotates the preview for the display rotation. takePicture relies on
 * imageCapture, which only startCamera assigns, and the analysis thread lives from the first
 * startCamera until onDestroy.
 */
package cn.com.talletia.app.base.ui.camera

import android.Manifest
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Rational
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import cn.com.talletia.app.base.R
import cn.com.talletia.framework.base.templates.BaseFragment
import java.io.File
import kotlinx.android.synthetic.main.fragment_camera.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
abstract class BaseCameraFragment : BaseFragment(), CameraXPreviewInterface {

    /**
     * Read once from createPreviewSize and then fixed; LazyThreadSafetyMode.NONE means it must be
     * read from one thread only. A 1080x2160 display gives a target ratio of 1080/2160 and that
     * resolution.
     */
    val previewSize: Size by lazy(LazyThreadSafetyMode.NONE) { this.createPreviewSize() }

    /**
     * 拍照接口
     */
    lateinit var imageCapture: ImageCapture

    /**
     * Null until the first startCamera, and set back to null in onDestroy so a later start creates
     * a fresh thread.
     */
    private var analyzerThread: HandlerThread? = null

    /**
     * 相机准备就绪的回调
     */
    abstract fun onCameraReady()

    /**
     * 拍照结果的回调
     *
     * @param file [File] 拍照成功之后生成的文件
     * @param throwable [Throwable] 拍照失败时的错误信息
     */
    abstract fun onTakePictureResult(file: File, throwable: Throwable?)

    /**
     * 将预览布局张贴到TextureView
     *
     * @param output [Preview.PreviewOutput] 相机库提供的预览输出接口
     */
    private fun attachPreviewSurface(output: Preview.PreviewOutput) {
        val parent: ViewGroup = textureView.parent as ViewGroup

        // Re-adding at index 0 makes textureView the first child, so it is drawn beneath any
        // sibling views, before the new SurfaceTexture is assigned.
        parent.removeView(textureView)
        parent.addView(textureView, 0)

        textureView.surfaceTexture = output.surfaceTexture
        updateTransform()
    }

    /**
     * 实例化预览布局尺寸
     */
    open fun createPreviewSize(): Size =
            Size(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)

    /**
     * @see Fragment.onActivityCreated
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Posting waits until textureView is attached and laid out, which updateTransform needs
        // for its size and display.
        textureView.post { postStartCamera() }
        // Any resize or relayout recomputes the rotation pivot from the new width and height.
        textureView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTransform()
        }
    }

    /**
     * @see Fragment.onRequestPermissionsResult
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated PermissionsDispatcher helper, which calls startCamera
        // once CAMERA is granted.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * 发送开启相机的请求
     */
    private fun postStartCamera() = startCameraWithPermissionCheck()

    /**
     * 创建相机所有生命周期的监听以及使用场景的创建
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    open fun startCamera() {
        // 相机库::预览接口
        val preview: Preview = Preview(PreviewConfig.Builder().apply {
            this.setTargetAspectRatio(Rational(previewSize.width, previewSize.height))
            this.setTargetResolution(previewSize)
        }.build()).apply {
            this.onPreviewOutputUpdateListener = this@BaseCameraFragment::attachPreviewSurface
        }
        // 相机库::拍照接口
        imageCapture = ImageCapture(ImageCaptureConfig.Builder().apply {
            // Capture gets only the aspect ratio, not previewSize as a resolution, and favours
            // image quality over speed.
            this.setTargetAspectRatio(Rational(previewSize.width, previewSize.height))
            this.setCaptureMode(ImageCapture.CaptureMode.MAX_QUALITY)
        }.build())
        // 相机库::图片分析
        val analyzedCase = ImageAnalysis(
                ImageAnalysisConfig.Builder().apply {
                    // Analyzer callbacks run on this thread, off the main thread. Later startCamera
                    // calls reuse it until the fragment is destroyed.
                    val thread = analyzerThread
                            ?: HandlerThread("ImageAnalysis").apply { this.start() }.also { analyzerThread = it }
                    this.setCallbackHandler(Handler(thread.looper))
                    this.setTargetAspectRatio(Rational(previewSize.width, previewSize.height))
                    this.setTargetResolution(previewSize)
                    // Only the newest frame is kept when the analyzer falls behind, so older
                    // frames are dropped instead of queued.
                    this.setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
                }.build()
        )
        analyzedCase.analyzer = ImageAnalyzer(this)
        // 生命周期监听
        CameraX.bindToLifecycle(this, preview, imageCapture, analyzedCase)
        // Called only after binding, so imageCapture is set and takePicture can be used from this
        // callback on.
        onCameraReady()
    }

    /**
     * 更新预览布局的变换Matrix
     */
    open fun updateTransform() {
        val matrix: Matrix = Matrix()

        val centerX: Float = textureView.width / 2F
        val centerY: Float = textureView.height / 2F

        val rotationDegrees: Int = when (textureView.display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> {
                return
            }
        }
        // Turning by the negative angle around the view centre cancels the display rotation; for
        // ROTATION_90 on a 1080x1920 view the matrix turns -90 degrees about (540, 960).
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        textureView.setTransform(matrix)
    }

    /**
     * @see Fragment.onCreateView
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_camera, container, false)

    /**
     * @see Fragment.onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages already due on the analysis looper be handled before it stops.
        analyzerThread?.quitSafely()
        analyzerThread = null
    }

    /**
     * 执行拍照动作
     *
     * @param file [File] 拍照成功后生成文件的位置
     */
    fun takePicture(file: File) {
        // Calling this before startCamera has run throws UninitializedPropertyAccessException,
        // since imageCapture is lateinit.
        imageCapture.takePicture(file, object : ImageCapture.OnImageSavedListener {

            // Failure reports the requested file with cause, or with the message when the library gives no cause.
            override fun onError(useCaseError: ImageCapture.UseCaseError, message: String, cause: Throwable?) {
                onTakePictureResult(file, cause ?: RuntimeException(message))
            }

            override fun onImageSaved(file: File) {
                onTakePictureResult(file, null)
            }
        })
    }
}
