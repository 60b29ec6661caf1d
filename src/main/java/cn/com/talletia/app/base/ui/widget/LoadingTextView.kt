/*
 * Animates trailing dots on a text view. Each onDraw strips every '.' from the text and, if no
 * frame is pending, posts nextFrame 500 ms later. nextFrame re-sets the text with the next entry
 * of dotFrames, which causes another draw.
 */
package cn.com.talletia.app.base.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class LoadingTextView : AppCompatTextView {

    var dotIndex = 0

    var dotFrames = arrayOf(".", "..", "...")

    private var frameText: String? = null

    private var framePending = false

    private val nextFrame = Runnable {
        framePending = false
        // dotIndex cycles the frames modulo the array size: "Loading" becomes "Loading.", then
        // "Loading..", "Loading...", then "Loading." again.
        text = "$frameText${dotFrames[dotIndex++ % dotFrames.size]}"
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val normalText = text?.toString()?.replace(".", "")
        frameText = normalText
        if (!framePending) {
            framePending = true
            handler.postDelayed(nextFrame, 500L)
        }
    }
}
