package cn.com.talletia.zui.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 加载中弹窗：一个转圈和一行提示语
 */
class LoadingDialog(context: Context) : Dialog(context) {

    private val tvLoading = TextView(context)

    init {
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.addView(ProgressBar(context))
        root.addView(tvLoading)
        setContentView(root)
        setCanceledOnTouchOutside(false)
    }

    fun setLoadingText(text: String?) {
        tvLoading.text = text
    }
}
