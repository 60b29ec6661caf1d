package com.talletia.smarthome.ui.fttrnode

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.MarginLayoutParams
import android.widget.LinearLayout
import android.widget.ListView

/**
 * Pull-to-refresh container. Its first child is the header, its second the list. The header is
 * kept above the top edge; pulling the list down from its top shows it, and releasing once the
 * whole header is in view calls the listener.
 */
class Refresh(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), View.OnTouchListener {
    private var mListener: PullToRefreshListener? = null
    private lateinit var header: View
    private lateinit var headerParams: MarginLayoutParams
    private var hideHeaderHeight = 0
    private var yDown = 0f
    private var refreshing = false
    private var loadOnce = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed && !loadOnce && childCount > 1) {
            header = getChildAt(0)
            hideHeaderHeight = -header.height
            headerParams = header.layoutParams as MarginLayoutParams
            headerParams.topMargin = hideHeaderHeight
            header.layoutParams = headerParams
            getChildAt(1).setOnTouchListener(this)
            loadOnce = true
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (refreshing || !isAtTop(v as ListView)) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> yDown = event.rawY
            MotionEvent.ACTION_MOVE -> {
                val distance = (event.rawY - yDown).toInt()
                if (distance <= touchSlop) {
                    return false
                }
                headerParams.topMargin = distance / 2 + hideHeaderHeight
                header.layoutParams = headerParams
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (headerParams.topMargin > 0) {
                    refreshing = true
                    headerParams.topMargin = 0
                    header.layoutParams = headerParams
                    mListener?.onRefresh()
                } else {
                    hideHeader()
                }
            }
        }
        return false
    }

    private fun isAtTop(list: ListView): Boolean {
        val first = list.getChildAt(0) ?: return true
        return list.firstVisiblePosition == 0 && first.top == 0
    }

    private fun hideHeader() {
        headerParams.topMargin = hideHeaderHeight
        header.layoutParams = headerParams
    }

    /**
     * id tells several refresh views of one screen apart; this screen has one.
     */
    fun setOnRefreshListener(listener: PullToRefreshListener, id: Int) {
        mListener = listener
    }

    /**
     * Ends a refresh: the header goes back above the top edge. Safe to call from any thread.
     */
    fun finishRefreshing() {
        refreshing = false
        post { if (loadOnce) hideHeader() }
    }

    interface PullToRefreshListener {
        fun onRefresh()
    }
}
