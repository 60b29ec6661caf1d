/*
 * A custom-styled Android dialog with a title, a content text and up to two buttons, whose
 * visibility is fixed by the type passed at construction. Construction inflates the layout, looks
 * up the views and sizes the window from the screen metrics, so the setters can be called right
 * after the constructor. The setters change the looked-up views directly. Each button's clicks go
 * to an optional BtnOnclick callback.
 */
package org.reactnative.camera.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.reactnative.camera.R

class PermissionDialog /**
 * 构造函数初始化
 * 使用自定义 Style
 *
 * @param context
 */
(internal var context: Context, val type: Int) : Dialog(context, R.style.tip_dialog) {
    // Filled by initViews during construction and not reassigned after that.
    internal var titleView: TextView? = null
    internal var contentView: TextView? = null
    internal var sureButton: Button? = null
    internal var cancelButton: Button? = null
    internal var lineView: TextView? = null

    /**
     * 点击事件回调
     */
    fun interface BtnOnclick {
        /**
         * 点击回调。
         * @param button 点击的按钮
         */
        fun btnClick(button: View)
    }

    init {
        setContentView(R.layout.dialog_permission)
        // Replaces the themed window background with a drawable that has no bitmap, so only the
        // layout's own background is drawn.
        window!!.setBackgroundDrawable(BitmapDrawable())
        initViews()
        // 定义窗体大小
        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        val params = window!!.attributes
        // The window is 60% of screen height and 75% of its width, shifted down by 15% of the
        // height. For example, a 1000x2000 pixel screen gives a 750-wide by 1200-tall window with
        // a y offset of 300.
        params.height = (displayMetrics.heightPixels * 0.6).toInt()
        params.width = (displayMetrics.widthPixels * 0.75).toInt()
        params.y = (displayMetrics.heightPixels * 0.15).toInt()
        window!!.attributes = params
    }


    /**
     * 初始化控件，并根据类型设置按钮的可见性。
     */
    fun initViews() {
        titleView = findViewById<View>(R.id.dialog_tv_title) as TextView
        contentView = findViewById<View>(R.id.dialog_tv_content) as TextView
        sureButton = findViewById<View>(R.id.dialog_btn_sure) as Button
        cancelButton = findViewById<View>(R.id.dialog_btn_cancel) as Button
        lineView = findViewById<View>(R.id.dialog_line) as TextView



        // Type 1 shows only the confirm button and type 0 hides both buttons and the divider. Type
        // 2 shows all of them, and any other value keeps the visibility set in the layout.
        if (type == 1) {
            cancelButton!!.visibility = View.GONE
            lineView!!.visibility = View.GONE
        } else if (type == 0) {
            cancelButton!!.visibility = View.GONE
            lineView!!.visibility = View.GONE
            sureButton!!.visibility = View.GONE

        } else if (type == 2) {
            cancelButton!!.visibility = View.VISIBLE
            lineView!!.visibility = View.VISIBLE
            sureButton!!.visibility = View.VISIBLE
        }

    }

    override fun show() {
        if (context == null) {
            return
        }

        super.show()
    }

    fun setTitleTextSize(titleTextSize: Float) {
        titleView!!.textSize = titleTextSize
    }

    fun setTitleVisible(visible: Boolean) {
        titleView!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitleColor(titleTextColor: Int) {
        titleView!!.setTextColor(titleTextColor)
        // Setting a colour also forces the title to bold.
        titleView!!.typeface = Typeface.DEFAULT_BOLD
    }

    fun setTitleText(titleText: String) {
        titleView!!.text = titleText
    }

    fun setContentTextSize(contentTextSize: Float) {
        contentView!!.textSize = contentTextSize
    }

    fun setContentColor(textColor: Int) {
        contentView!!.setTextColor(textColor)
    }

    /**
     * @param gravity 如 Gravity.LEFT、Gravity.CENTER、Gravity.CENTER_HORIZONTAL
     */
    fun setContentGravity(gravity: Int) {
        contentView!!.gravity = gravity
    }

    fun setContentTextHtml(html: String) {
        // The string is parsed as HTML, so tags are rendered instead of being shown literally.
        contentView!!.text = Html.fromHtml(html)
    }

    fun setContentText(contentText: String) {
        contentView!!.text = contentText
    }

    /**
     * 设置确定按钮的文字
     */
    fun setSureBtnText(text: String) {
        sureButton!!.text = text
    }

    /**
     * 设置确定按钮文字颜色
     */
    fun setSureBtnTextColor(textColor: Int) {
        sureButton!!.setTextColor(textColor)
    }

    /**
     * 设置确定按钮的文字大小。
     */
    fun setSureBtnTextSize(textSize: Float) {
        sureButton!!.textSize = textSize
    }

    /**
     * 设置确定按钮监听。
     */
    fun setSureBtnClicklistener(onclick: BtnOnclick?) {
        // A later call replaces this listener. A null callback still installs a listener, which
        // then ignores clicks.
        sureButton!!.setOnClickListener { v ->
            dispatchSureClick(onclick, v)
        }
    }

    /**
     * 设置取消按钮的文字。
     */
    fun setCancelBtnText(text: String) {
        cancelButton!!.text = text
    }

    fun setCancelBtnTextColor(textColor: Int) {
        cancelButton!!.setTextColor(textColor)
    }

    fun setCancelBtnTextSize(textSize: Float) {
        cancelButton!!.textSize = textSize
    }

    fun setCancelBtnClicklistener(onclick: BtnOnclick?) {
        // Works like the confirm button: a later call replaces the listener, and a null callback
        // ignores clicks.
        cancelButton!!.setOnClickListener { v ->
            dispatchCancelClick(onclick, v)
        }
    }

    /**
     * 分发确定按钮监听。
     */
    private fun dispatchSureClick(onclick: BtnOnclick?, v: View) {
        // With no callback the click is dropped. The dialog is not dismissed here in either case.
        if (onclick != null) {
            onclick.btnClick(v)
        }
    }

    /**
     * 分发取消按钮监听。
     */
    private fun dispatchCancelClick(onclick: BtnOnclick?, v: View) {
        // Same null handling as the confirm button; the dialog stays open.
        if (onclick != null) {
            onclick.btnClick(v)
        }
    }


}
