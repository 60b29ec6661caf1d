/*
 * A RelativeLayout that inflates an action-button layout into itself and implements IActionView
 * through setters that return the view, so calls can be chained. The getters and setters find
 * child views by id, so they need the inflated layout.
 */
package cn.com.talletia.zui.widgets.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import cn.com.talletia.zui.R

class UIActionView @JvmOverloads constructor( ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout( ctx, attrs, defStyleAttr), IActionView {

    init {
        // Attaching to this view makes the layout's children its own, which the id lookups below
        // rely on.
        LayoutInflater.from(ctx).inflate(R.layout.ui_view_action_button, this, true)
    }

    /**
     * Each access runs findViewById again; nothing is cached.
     */
    val iconView: ImageView get() = findViewById<ImageView>(R.id.ivActionIcon)
    val redPointView: TextView get() = findViewById<TextView>(R.id.tvActionRedPoint)

    override fun setBackgroundBlank(): IActionView {
        findViewById<RelativeLayout>(R.id.rlActionIcon).setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        return this
    }

    override fun setIcon(@DrawableRes resId: Int): IActionView {
        iconView.setImageResource(resId)
        return this
    }

    override fun setOnClick(clickListener: ((View) -> Unit)?): IActionView{
        // A null listener leaves any earlier listener in place, and the listener covers the whole
        // view, not just the icon.
        if (clickListener != null) setOnClickListener {
            clickListener.invoke(it)
        }
        return this
    }
}
