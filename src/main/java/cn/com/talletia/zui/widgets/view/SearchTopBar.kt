/*
 * Inflates a search top bar layout into this RelativeLayout and exposes its head, search icon,
 * hint, search area and action container through id lookups. Action views are added to the
 * container either directly or through buildAction, which is limited by actionMaxCount.
 */
package cn.com.talletia.zui.widgets.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.com.talletia.zui.R

class SearchTopBar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): RelativeLayout(ctx, attrs, defStyleAttr) {
    /**
     * Limits only buildAction; setActionMaxCount changes it for later calls and leaves views
     * already attached in place.
     */
    private var actionMaxCount = 4

    init {
        // Inflating with attachToRoot true makes the layout's views children of this bar, which
        // the findViewById getters below rely on.
        LayoutInflater.from(context).inflate(R.layout.ui_view_search_topbar, this, true)
    }

    fun getTopHeadView(): AppTopBarHead = findViewById(R.id.uiSearchTopBarHead)

    fun getSearchIconView(): ImageView = findViewById(R.id.uiSearchTopBarSearchIcon)

    fun getSearchHintTextView(): TextView = findViewById(R.id.uiSearchTopBarSearchHint)

    fun getSearchView(): LinearLayout = findViewById(R.id.uiSearchTopBarSearchView)

    /**
     * Has no count check, so it can push the container past actionMaxCount.
     */
    fun addCustomAction(view: View, index: Int) {
        if (findViewById<LinearLayout>(R.id.uiSearchTopBarActionContainer) != null) {
            findViewById<LinearLayout>(R.id.uiSearchTopBarActionContainer).addView(view, index)
        }
    }

    /**
     * With the default of 4 and four children present, a fifth view is tagged and returned but not
     * attached, so getActionView cannot find it.
     */
    fun buildAction(tag: String): IActionView {
        val actionView = UIActionView(context)
        actionView.tag = tag
        // Only attach the action while the container holds fewer than the allowed number of actions
        if (findViewById<LinearLayout>(R.id.uiSearchTopBarActionContainer).childCount < actionMaxCount) {
            findViewById<LinearLayout>(R.id.uiSearchTopBarActionContainer).addView(actionView)
        }
        return actionView
    }

    fun getActionView(tag: String): View? {
        return findViewWithTag<View>(tag)
    }

    fun setActionMaxCount(max: Int) {
        actionMaxCount = max
    }
}
