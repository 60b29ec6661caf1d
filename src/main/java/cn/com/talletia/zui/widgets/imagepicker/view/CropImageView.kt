/*
 * imageMatrix0 is the one transform that every part works through. fitImage rebuilds it whenever
 * the bitmap, the view size or the frame size changes, which also undoes any drag. A drag adds to
 * it and keepFrameCovered pulls it back, and cropped inverts it to carry the frame from view
 * coordinates to bitmap pixels. The saving flag is set before the background write and cleared in
 * the posted result, so a second save is dropped until the first has reported.
 */
package cn.com.talletia.zui.widgets.imagepicker.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import java.io.File
import java.io.FileOutputStream

/**
 * Shows a picture under a focus frame (a rectangle or a circle of focusWidth x focusHeight, in the
 * middle of the view, the rest dimmed). The picture fills the frame at least and is dragged with a
 * finger. saveBitmapToFile cuts out what lies in the frame, scales it to the output size and
 * writes it as a JPEG into a folder, off the main thread; the listener hears on the main thread.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class Style { RECTANGLE, CIRCLE }

    interface OnBitmapSaveCompleteListener {
        fun onBitmapSaveSuccess(file: File?)

        fun onBitmapSaveError(file: File?)
    }

    private var style = Style.RECTANGLE
    private var focusWidth = 250
    private var focusHeight = 250
    private val imageMatrix0 = Matrix()
    private val focusRect = RectF()
    private val dimPaint = Paint().apply { color = 0xAA000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f }
    private var lastX = 0f
    private var lastY = 0f
    private var listener: OnBitmapSaveCompleteListener? = null
    private var saving = false

    init {
        // Without MATRIX, the ImageView works out its own matrix and imageMatrix0 would have no
        // effect.
        scaleType = ScaleType.MATRIX
    }

    fun setFocusStyle(style: Style) { this.style = style; invalidate() }

    fun setFocusWidth(width: Int) { focusWidth = width; fitImage() }

    fun setFocusHeight(height: Int) { focusHeight = height; fitImage() }

    fun setOnBitmapSaveCompleteListener(listener: OnBitmapSaveCompleteListener?) { this.listener = listener }

    /** The bitmap turned by degrees (a new bitmap), or the bitmap itself for 0 or null. */
    fun rotate(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (bitmap == null || degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    /** Centres the picture, scaled so that it covers the focus frame. */
    private fun fitImage() {
        val d = drawable ?: return
        // Before the first layout the view has no size; onSizeChanged calls this again once it has
        // one.
        if (width == 0 || height == 0) return
        val fw = focusWidth.coerceAtMost(width).toFloat()
        val fh = focusHeight.coerceAtMost(height).toFloat()
        focusRect.set((width - fw) / 2, (height - fh) / 2, (width + fw) / 2, (height + fh) / 2)
        // Takes the largest of the scales that cover the frame and the scale that fits the whole
        // picture in the view. For example, a 2000x1000 picture in a 1000x800 view with a 250x250
        // frame gets max(0.125, 0.25, min(0.5, 0.8)) = 0.5 and is shown at 1000x500.
        val scale = maxOf(fw / d.intrinsicWidth, fh / d.intrinsicHeight, minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight))
        imageMatrix0.reset()
        imageMatrix0.postScale(scale, scale)
        imageMatrix0.postTranslate((width - d.intrinsicWidth * scale) / 2, (height - d.intrinsicHeight * scale) / 2)
        imageMatrix = imageMatrix0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_MOVE -> {
                // Moves by the finger's change since the last event, then clamps before the view
                // gets the matrix, so a frame with an uncovered part is never drawn.
                imageMatrix0.postTranslate(event.x - lastX, event.y - lastY)
                keepFrameCovered()
                imageMatrix = imageMatrix0
                lastX = event.x
                lastY = event.y
            }
        }
        // Taking every event, ACTION_DOWN included, is what lets the moves that follow reach this
        // view.
        return true
    }

    /** A drag stops where the picture's edge meets the frame. */
    private fun keepFrameCovered() {
        val d = drawable ?: return
        val bounds = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        // Gives the picture's edges in view coordinates. For example, a left edge at 130 with the
        // frame's left edge at 125 gives dx = -5.
        imageMatrix0.mapRect(bounds)
        var dx = 0f
        var dy = 0f
        if (bounds.left > focusRect.left) dx = focusRect.left - bounds.left
        // When the picture is narrower than the frame, both tests hold and this one wins, lining
        // up the right edges.
        if (bounds.right < focusRect.right) dx = focusRect.right - bounds.right
        if (bounds.top > focusRect.top) dy = focusRect.top - bounds.top
        if (bounds.bottom < focusRect.bottom) dy = focusRect.bottom - bounds.bottom
        imageMatrix0.postTranslate(dx, dy)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val hole = Path()
        if (style == Style.CIRCLE) {
            hole.addCircle(focusRect.centerX(), focusRect.centerY(), minOf(focusRect.width(), focusRect.height()) / 2, Path.Direction.CW)
        } else {
            hole.addRect(focusRect, Path.Direction.CW)
        }
        val dim = Path().apply { addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW); op(hole, Path.Op.DIFFERENCE) }
        canvas.drawPath(dim, dimPaint)
        canvas.drawPath(hole, framePaint)
    }

    /** What lies in the focus frame, cut from the bitmap shown. */
    private fun cropped(bitmap: Bitmap): Bitmap {
        val inverse = Matrix()
        imageMatrix0.invert(inverse)
        val src = RectF(focusRect)
        // In the example above, the frame from (375, 275) to (625, 525) maps back to (750, 250) to
        // (1250, 750), a 500x500 cut.
        inverse.mapRect(src)
        // Clamping keeps the cut inside the bitmap and at least one pixel wide and high, as
        // createBitmap needs.
        val left = src.left.toInt().coerceIn(0, bitmap.width - 1)
        val top = src.top.toInt().coerceIn(0, bitmap.height - 1)
        val w = src.width().toInt().coerceIn(1, bitmap.width - left)
        val h = src.height().toInt().coerceIn(1, bitmap.height - top)
        return Bitmap.createBitmap(bitmap, left, top, w, h)
    }

    fun saveBitmapToFile(folder: File, expectWidth: Int, expectHeight: Int, isSaveRectangle: Boolean) {
        // A call made while a save runs is dropped, and no listener is called.
        if (saving) return
        val bitmap = (drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
        val main = Handler(Looper.getMainLooper())
        if (bitmap == null) {
            // With no bitmap the error comes at once, with a null file, and saving stays false.
            listener?.onBitmapSaveError(null)
            return
        }
        saving = true
        // Cropping, scaling and the circle mask run on the calling thread; only making the folder
        // and encoding run on the worker.
        var crop = cropped(bitmap)
        // Scales only when both sizes are positive, and scaling may change the shape. Otherwise
        // the cut keeps its size in bitmap pixels.
        if (expectWidth > 0 && expectHeight > 0) crop = Bitmap.createScaledBitmap(crop, expectWidth, expectHeight, true)
        if (style == Style.CIRCLE && !isSaveRectangle) crop = circled(crop)
        val out = crop
        Thread {
            folder.mkdirs()
            // The extension and format follow hasAlpha, so a circled result with transparent
            // corners is written as PNG and a cut without alpha as JPEG.
            val file = File(folder, "IMG_" + System.currentTimeMillis() + if (out.hasAlpha()) ".png" else ".jpg")
            val ok = try {
                // The quality of 90 counts only for JPEG. ok is what compress returns, and any
                // exception makes it false.
                FileOutputStream(file).use { out.compress(if (out.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it) }
            } catch (e: Exception) {
                false
            }
            main.post {
                // saving is cleared before the listener hears, so the listener may start another
                // save.
                saving = false
                if (ok) listener?.onBitmapSaveSuccess(file) else listener?.onBitmapSaveError(file)
            }
        }.start()
    }

    private fun circled(bitmap: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawOval(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), paint)
        // SRC_IN keeps the bitmap only where the oval was painted, so a non-square output gets an
        // ellipse.
        paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return out
    }
}
