/*
 * A modal input dialog with a title, one text field and cancel and confirm buttons, built from a
 * layout in its constructor. The constructor runs initViews, so the view fields are set before any
 * setter; the setters use them with !! and throw if they are null. The dialog watches its own
 * field and tints the confirm button by whether any text is present. Both button callbacks get the
 * clicked view and the field's text as read at click time. An optional filter caps input length in
 * units where characters above U+00FF count as two.
 */
package cn.com.talletia.zui.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.com.talletia.zui.R

class EditTextDialog : Dialog, TextWatcher {
    /**
     * These view fields stay null until initViews assigns them from the inflated layout.
     */
    var titleView: TextView? = null
    var editText: EditText? = null
    var cancelButton: Button? = null
    var sureButton: Button? = null

    /**
     * Each cast throws if the content view has no view of that id or the view has a different
     * type. Registering this dialog as the watcher is what drives onTextChanged.
     */
    fun initViews() {
        titleView = findViewById<View>(R.id.tv_title) as TextView
        editText = findViewById<View>(R.id.et_input) as EditText
        cancelButton = findViewById<View>(R.id.bt_cancle) as Button
        sureButton = findViewById<View>(R.id.bt_sure) as Button
        editText!!.addTextChangedListener(this)
    }

    fun hideKeyboard() {
        if (editText == null) {
            return
        }

        // A field that is not attached to a window has no token, and then the method returns
        // without hiding anything.
        val windowToken = editText!!.windowToken
        if (windowToken == null || context == null) {
            return
        }

        val inputMethodManager = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

    }

    /**
     * The confirm color follows the text. Typing the first character gives the sure color, and
     * deleting the last one gives gray again. setInputString also triggers this, because setText
     * notifies watchers.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        if (!TextUtils.isEmpty(charSequence.toString())) {
            sureButton!!.setTextColor(
                    ContextCompat.getColor(context, R.color.ui_alert_dialog_sure))
        } else {
            sureButton!!.setTextColor(
                    ContextCompat.getColor(context, R.color.service_shortcut_gray))
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // This runs each time the window regains focus, so the field takes focus back after, for
        // example, another window closes over the dialog.
        if (hasFocus && editText != null) {
            editText!!.requestFocus()
            editText!!.showSoftInputOnFocus = true
        }
    }

    fun setHintString(string: String?) {
        // A null or empty hint is ignored, so any hint set earlier or in the layout stays.
        if (!TextUtils.isEmpty(string)) {
            editText!!.setHint(string)
        }
    }

    /**
     * Limits the input length; characters above U+00FF count twice.
     */
    fun setInputMaxLen(maxLen: Int) {
        // This assignment replaces every existing filter on the field. A maxLen of zero or less
        // leaves the filters as they are.
        if (maxLen > 0) {
            editText!!.filters = arrayOf<InputFilter>(
                    InputFilter { source, start, end, dest, dstart, dend ->
                        limitInputLength(
                                maxLen, source, start, end,
                                dest, dstart, dend
                        )
                    })
        }
    }

    fun setInputString(string: String) {
        editText!!.setText(string)
        // This puts the cursor after the last character of the new text.
        if (!TextUtils.isEmpty(string)) {
            editText!!.setSelection(string.length)
        }
    }

    fun setTypeFacePasswordDefault() {
        editText!!.setTypeface(Typeface.DEFAULT)
        editText!!.transformationMethod = PasswordTransformationMethod.getInstance()
    }

    override fun show() {
        if (context == null) {
            return
        }

        super.show()
    }

    fun setCancelBtnClicklistener(btnOnclick: (View, String?) -> Unit) {
        cancelButton!!.setOnClickListener { view -> dispatchCancelClick(btnOnclick, this, view) }
    }

    fun setCancelBtnText(text: String?) {
        cancelButton!!.text = text
    }

    fun setCancelBtnTextColor(color: Int) {
        cancelButton!!.setTextColor(color)
    }

    fun setCancelBtnTextSize(size: Float) {
        cancelButton!!.textSize = size
    }

    fun setInputSize(size: Float) {
        editText!!.textSize = size
    }

    fun setInputStyle(inputType: Int) {
        editText!!.inputType = inputType
    }

    fun setSureBtnClicklistener(btnOnclick: (View, String?) -> Unit) {
        sureButton!!.setOnClickListener { view -> dispatchSureClick(btnOnclick, this, view) }
    }

    fun setSureBtnText(text: String?) {
        sureButton!!.text = text
    }

    fun setSureBtnTextColor(color: Int) {
        sureButton!!.setTextColor(color)
    }

    fun setSureBtnTextSize(size: Float) {
        sureButton!!.textSize = size
    }

    fun setTitleText(text: String?) {
        titleView!!.text = text
    }

    fun setTitleTextSize(size: Float) {
        titleView!!.textSize = size
    }

    fun setTitleVisible(isVisible: Boolean) {
        if (isVisible) {
            titleView!!.visibility = View.VISIBLE
        } else {
            titleView!!.visibility = View.GONE
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    /**
     * After construction the views are already bound, so the setters can be called straight away.
     */
    constructor(context: Context) : super(context, R.style.inputDialog) {
        setContentView(R.layout.dialog_can_edit_label)
        val window = window
        window?.setBackgroundDrawable(BitmapDrawable())
        initViews()
    }

    constructor(context: Context, hideCancelButton: Boolean) : this(context) {
        if (hideCancelButton) {
            cancelButton!!.visibility = View.GONE
        }
    }


    override fun afterTextChanged(editable: Editable) { }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) { }

    interface DialogEditOnClick {
        fun btOnClick(view: View?, content: String?)
    }

    companion object {

        private fun limitInputLength(
                maxLen: Int,
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
        ): CharSequence? {
            // Lengths are measured on dest without the replaced range and on the whole source in
            // getTextLength units, so a paste of "中文中文中文" (12) into an empty field with maxLen 10 is cut.
            val kept = dest.toString().removeRange(dstart, dend)
            // Returning null accepts the source as is, and returning "" rejects it.
            if (getTextLength(kept) + getTextLength(source.toString()) > maxLen) {
                if (getTextLength(kept) >= maxLen) {
                    return ""
                } else if (getTextLength(kept) == 0) {
                    // With an empty field, maxLen 10 keeps the first 5 characters of the source,
                    // which is 10 units if they are all wide.
                    return source.toString().substring(0, maxLen / 2)
                }
                // The cut is counted in source characters, at two units each. For maxLen 10 and
                // kept "ab" (2), the source is cut to 5 - 1 = 4 characters. "中文中文" is 8 units, for
                // 10 in all. For kept "abc" (3), the cut is 5 - 2 = 3 characters, for 9 in all.
                return if (getTextLength(kept) % 2 == 0) {
                    val lastStr = source.toString().substring(
                            0, maxLen / 2 - getTextLength(kept) / 2
                    )
                    lastStr
                } else {
                    val lastStr = source.toString().substring(
                            0, (maxLen / 2
                            - (getTextLength(kept) / 2 + 1))
                    )
                    lastStr
                }
            }
            return null
        }

        /**
         * The method counts UTF-16 chars, so "a中" is 3. Surrogate halves are above 0xff, so a
         * character outside the BMP counts 4.
         */
        fun getTextLength(text: String): Int {
            var length = 0
            var i = 0
            while (i < text.length) {
                if (text[i].toInt() > 0xff) {
                    length += 2
                } else {
                    length++
                }
                i++
            }
            return length
        }

        /**
         * The text is read from the field when the click happens. Neither dispatcher dismisses the
         * dialog, so the callback must call dismiss if it wants the dialog closed.
         */
        private fun dispatchCancelClick(
                btnOnclick: (View, String?) -> Unit,
                dialog: EditTextDialog,
                view: View
        ) {
            btnOnclick(view, dialog.editText!!.text.toString())
        }

        private fun dispatchSureClick(
                btnOnclick: (View, String?) -> Unit,
                cannameDialog: EditTextDialog,
                view: View
        ) {
            btnOnclick(view, cannameDialog.editText!!.text.toString())
        }
    }
}
