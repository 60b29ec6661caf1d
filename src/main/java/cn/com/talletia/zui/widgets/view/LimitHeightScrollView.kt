/*
 * A ScrollView that measures its height with an AT_MOST spec built from maxHeight, so it fits its
 * content but grows no taller than that limit. Construction reads a maxHeight style attribute and
 * falls back to a dimen resource when the attribute is absent.
 */
package cn.com.talletia.zui.widgets.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import cn.com.talletia.zui.R

/**
 * 可限制最大高度的滚动容器，默认高度取自 dimen
 */
class LimitHeightScrollView @JvmOverloads constructor(private val mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScrollView(mContext, attrs, defStyleAttr) {

    init {
        initAttributes(attrs, defStyleAttr)
    }

    private fun initAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = mContext.theme.obtainStyledAttributes(attrs, R.styleable.LimitHeightScrollView, defStyleAttr, 0)
        // getDimension returns pixels as a float; the resource fallback applies only when the
        // attribute is unset.
        maxHeight = typedArray.getDimension(R.styleable.LimitHeightScrollView_maxHeight,
                mContext.resources.getDimension(R.dimen.limit_scroll_default_height))
        typedArray.recycle()
    }

    private var maxHeight: Float = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 以 maxHeight 作为高度上限进行测量
        var heightSpec = heightMeasureSpec
        // The parent's height spec is discarded and the cap replaces it; toInt truncates, so 300.7
        // px becomes 300.
        runCatching { heightSpec = MeasureSpec.makeMeasureSpec(maxHeight.toInt(), MeasureSpec.AT_MOST) }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
