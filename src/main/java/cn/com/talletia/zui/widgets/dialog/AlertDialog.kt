/*
 * Shows a message dialog with a single bottom button. Construction inflates the alert layout on a
 * transparent window, wires the content text and the button to dispatchers, and fixes the window
 * width at 295 dp. Callers adjust Config through config { } and then call show, which writes the
 * button text and message into the views before displaying. Clicks read their listeners from
 * config at click time, so later changes take effect.
 */
package cn.com.talletia.zui.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import cn.com.talletia.zui.R

/**
 * 这是一个只有一个确定按钮的dialog
 *
 * @property config datamodel
 */
class AlertDialog(context: Context, themeResId: Int = R.style.DialogNoTitle):
    Dialog(context, themeResId) {

    /**
     * Declared before init because initialisers run in order and init reads config.defaultWidth;
     * the Config holds a reference back to this dialog.
     */
    var config: Config = Config(this)
    init {
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val root = LayoutInflater.from(context).inflate(R.layout.ui_dialog_alert_view, null)
        root.findViewById<TextView>(R.id.tvAlertContent).setOnClickListener { dispatchContentClick(this, it) }
        root.findViewById<Button>(R.id.btnBottom).setOnClickListener { dispatchBtnClick(this, it) }
        setContentView(root)
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        window?.run {
            val layoutParams: WindowManager.LayoutParams = attributes
            // Converts dp to pixels using the screen density. For example, 295 dp at density 2.75
            // gives 811.25, which truncates to 811 px.
            layoutParams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                config.defaultWidth,
                displayMetrics
            ).toInt()
            attributes = layoutParams
        }
    }


    public fun show(msg:String){
        // A null or empty btnText leaves the button's current text, so text set by an earlier call
        // stays.
        if(config.btnText?.isNotEmpty() == true){
            findViewById<Button>(R.id.btnBottom).text = config.btnText
        }
        findViewById<TextView>(R.id.tvAlertContent).text = msg
        super.show()
    }
    public fun show(spannedMsg: Spanned){
        if(config.btnText?.isNotEmpty() == true){
            findViewById<Button>(R.id.btnBottom).text = config.btnText
        }
        findViewById<TextView>(R.id.tvAlertContent).text = spannedMsg
        super.show()
    }



    private fun dispatchContentClick(dialog:AlertDialog, view: View) {
        dialog.config.contentClick?.onClick(view)
    }

    /**
     * With no btnClick the button just dismisses the dialog; once btnClick is set, dismissing is
     * left to that listener.
     */
    private fun dispatchBtnClick(dialog: AlertDialog, view: View) {
        if (dialog.config.btnClick != null) {
            dialog.config.btnClick!!.onClick(view)
        } else {
            dialog.dismiss()
        }
    }

    fun config(block: Config.() -> Unit): AlertDialog {
        config.block()
        return this
    }

    data class Config(
        var dialog: AlertDialog,
        var btnText: String? = null,
        var contentClick: View.OnClickListener? = null,
        var btnClick: View.OnClickListener? = null
    ) {
        val defaultWidth:Float = 295f
    }
}
