/*
 * Shows a confirm dialog with an optional title, a message and left and right buttons.
 * Construction inflates the confirm layout on a transparent window, wires both buttons to
 * dispatchers that read their listeners from config at click time, and sets the window width to
 * 295 dp. Callers fill Config through config { } and then call show, which copies the title,
 * message, button texts and colours into the views before displaying.
 */
package cn.com.talletia.zui.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.com.talletia.zui.R

/**
 * 提示弹窗，有标题 提示语 两个按钮
 *
 * @property config datamodel
 */
class ConfirmDialog constructor(
    context: Context,
    themeResId: Int = R.style.DialogNoTitle
):
    Dialog(context, themeResId) {
    var config: Config = Config(this)
    init {
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val root:View = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_view, null)
        root.findViewById<Button>(R.id.btnLeft).setOnClickListener {
            dispatchLeftClick(
                this,
                it
            )
        }
        root.findViewById<Button>(R.id.btnRight).setOnClickListener{
            dispatchRightClick(this,it)
        }
        setContentView(root)
        val displayMetrics:DisplayMetrics = context.resources.displayMetrics
        window?.run {
            val layoutParams = attributes
            // 295 dp times the display density; for example, 295 × 3.0 gives 885 px, and toInt
            // below drops any fraction.
            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                config.defaultWidth,
                displayMetrics
            )
            layoutParams.width = width.toInt()
            attributes = layoutParams
        }
    }


    /**
     * title comes first and has a default, so a call that passes only a message must use the named
     * form show(msg = ...).
     */
    fun show(title:String="", msg:CharSequence){
        findViewById<TextView>(R.id.tvContent).text = msg
        // An empty title hides the title view with GONE so it takes no space; otherwise boldTitle
        // decides whether the title is drawn fake-bold.
        if(title.isNotEmpty()){
            findViewById<TextView>(R.id.tvTitle).text = title
            findViewById<TextView>(R.id.tvTitle).paint.isFakeBoldText = config.boldTitle
            findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        }
        if(config.leftText?.isNotEmpty() == true){
            findViewById<Button>(R.id.btnLeft).text = config.leftText
        }
        if(config.rightText?.isNotEmpty() == true){
            findViewById<Button>(R.id.btnRight).text =
                config.rightText
        }
        // leftTextColor and rightTextColor hold colour resource ids, resolved through
        // ContextCompat.getColor, not ARGB values; null keeps the layout's colour.
        if(config.leftTextColor!=null){
            findViewById<Button>(R.id.btnLeft)
                .setTextColor(ContextCompat.getColor(context, config.leftTextColor!!))
        }
        if(config.rightTextColor!=null){
            findViewById<Button>(R.id.btnRight)
                .setTextColor(ContextCompat.getColor(context, config.rightTextColor!!))
        }

        super.show()
    }

    /**
     * Unlike AlertDialog, a missing listener does nothing and the dialog stays open, so listeners
     * must dismiss it themselves.
     */
    private fun dispatchLeftClick(dialog:ConfirmDialog, view: View) {
        dialog.config.leftClick?.onClick(view)
    }

    private fun dispatchRightClick(dialog:ConfirmDialog,view: View) {
        dialog.config.rightClick?.onClick(view)
    }

    /**
     * Sets the listener directly on the message view. This works any time after construction
     * because init has already set the content view.
     */
    fun setContentClickListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tvContent).setOnClickListener(listener)
    }

    data class Config(
        var dialog: ConfirmDialog,
        var leftText:String? = null,
        var rightText:String? = null,
        var leftTextColor:Int? = null,
        var rightTextColor:Int? = null,
        var boldTitle:Boolean = true,
        var leftClick: View.OnClickListener?=null,
        var rightClick:View.OnClickListener?=null
    ) {
        val defaultWidth:Float = 295f
    }

    fun config(block: Config.() -> Unit): ConfirmDialog {
        config.block()
        return this
    }
}
