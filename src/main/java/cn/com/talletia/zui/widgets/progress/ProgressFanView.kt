/*
 * Draws a pie-style progress indicator in the largest square that fits at the view's top-left
 * corner: a translucent fan covers the unfinished share of the circle, with an optional centred
 * percentage label on top. Setting progress redraws at once, while a change to showText appears on
 * the next draw.
 */
package cn.com.talletia.zui.widgets.progress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 扇形进度展示自定义view
 * progress 进度值
 * showText 是否展示百分比
 */
class ProgressFanView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * 进度值，设置后重绘
     */
    var progress: Float = 0F
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 是否显示百分比文本
     */
    var showText: Boolean = false

    private var rectF: RectF = RectF()
    private var paint: Paint = Paint()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var width = width
        var height = height

        //需要一个正方形布局，保存长宽一致
        if (width != height) {
            width = Math.min(width, height)
            height = width
        }

        //画扇形进度条
        paint.isAntiAlias = true
        canvas.drawColor(Color.TRANSPARENT)
        paint.color = 0x13161A
        paint.style = Paint.Style.FILL
        // Alpha is set after color because setting the color replaces the paint's alpha channel.
        paint.alpha = 0x66
        rectF.also {
            it.left = 0F
            it.top = 0F
            it.right = width.toFloat()
            it.bottom = height.toFloat()
        }
        // The arc starts at 12 o'clock and sweeps counterclockwise over the remaining share. For
        // example, progress 0.25 gives a sweep of -270 degrees, so a quarter stays clear, and
        // progress 1 gives a zero sweep that draws nothing.
        canvas.drawArc(rectF, -90F,-(1 - progress) * 360 , true, paint)

        //显示百分比文本
		if (showText) {
			paint.strokeWidth = 1F
			// toInt truncates, so a progress of 0.456 shows as 45%.
			var text = "${(progress * 100).toInt()}%"
			val textSize = height / 4
			paint.textSize = textSize.toFloat()
			paint.alpha = 0xFF
			val textWidth = paint.measureText(text, 0, text.length).toInt()

			paint.style = Paint.Style.FILL

			// The text is centred horizontally by its measured width, with the baseline half a
			// text size below centre. For example, a side of 200 gives size 50 and a baseline y of
			// 125.
			canvas.drawText(text, (width / 2 - textWidth / 2).toFloat(), (height / 2 + textSize / 2).toFloat(), paint)
		}
    }
}
