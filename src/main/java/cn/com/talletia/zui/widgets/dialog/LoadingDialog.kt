/*
 * Shows a loading layout in a dialog whose message can be changed while the dialog is open.
 */
package cn.com.talletia.zui.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView

import cn.com.talletia.zui.R

/**
 * 加载中弹窗：一个转圈和一行提示语
 */
class LoadingDialog(context: Context, themeResId: Int = R.style.DialogNoTitle) :
    Dialog(context, themeResId) {

    private val tvLoading: TextView

    init {
        // A transparent window background lets only the inflated layout's own shape show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = LayoutInflater.from(context).inflate(R.layout.ui_dialog_loading, null)
        tvLoading = root.findViewById(R.id.tvLoadingText)
        setContentView(root)
        // Touches outside do not dismiss it; the back key still can.
        setCanceledOnTouchOutside(false)
    }

    fun setLoadingText(text: String?) {
        tvLoading.text = text
    }
}
