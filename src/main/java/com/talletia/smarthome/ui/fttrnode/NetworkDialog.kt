/*
 * Wraps the network_dialog layout in a RelativeLayout so it can be created from code or from XML.
 * Every constructor chains to the three-argument one, which stores the context and then calls
 * initView to inflate the layout and add it as a child.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.talletia.smarthome.R

class NetworkDialog : RelativeLayout {
    private val mContext: Context
    private var mContainer: LinearLayout? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.mContext = context
        initView()
    }


    fun initView() {
        var layoutInflater = this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        mContainer = layoutInflater.inflate(
            R.layout.network_dialog,
            null
        ) as LinearLayout

        addView(this.mContainer)


    }

}
