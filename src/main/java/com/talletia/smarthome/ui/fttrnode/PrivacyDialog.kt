/*
 * Builds a dialog view whose third text line turns two agreement titles into colored, tappable
 * links. initView inflates privacy_dialog, adds it, and then styles the text. A tap calls
 * SectionedListUpdate.privacyUpdate with 0 for the service title or 1 for the privacy title,
 * passing this view as the callback. Callbacks from that class are forwarded to the listener given
 * to setPrivacyDialogClickListener, which must be set before any tap triggers one.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.com.talletia.framework.base.getString
import cn.com.talletia.framework.data.utils.Languages

import com.talletia.smarthome.R
import com.talletia.smarthome.util.SectionedListUpdate

class PrivacyDialog : RelativeLayout, SectionedListUpdate.ClickCallback {
    private val mContext: Context
    private var mContainer: LinearLayout? = null
    private lateinit var mPrivacyDialogClickListener: privacyDialogClickListener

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

    /**
     * Ranges come from marker searches, and each end adds the closing marker's length so the
     * exclusive end still includes it. For example, an opening marker at 5 and a closing pair at
     * 12 give the span 5 to 14. In English, the service title runs from the first U to the first
     * nt, and the privacy title runs from the first P to the last y.
     */
    private fun initPrivacyText() {
        val spannable =
            SpannableString(getString(R.string.privacy_dialog_context_third))

        var startService:Int
        var endService:Int
        var startPrivacy:Int
        var endPrivacy:Int

        if (Languages.isChinese) {
            startService = spannable.indexOf("《用")
            endService = spannable.indexOf("议》") + 2
            startPrivacy = spannable.indexOf("《隐")
            endPrivacy = spannable.indexOf("策》") + 2
        } else {
            startService = spannable.indexOf("U")
            endService = spannable.indexOf("nt") + 2
            startPrivacy = spannable.indexOf("P")
            endPrivacy = spannable.lastIndexOf("y") + 1
        }

        // A missing opening marker gives -1, and a missing closing pair gives 1 once 2 is added.
        // The start-before-end test catches the second case whenever the start lies past index 0.
        // On return, the TextView keeps whatever text the layout gave it.
        if (startService<0 || endService<0 || startService>=endService
            || startPrivacy<0 || endPrivacy<0 || startPrivacy>=endPrivacy) {
            return
        }

        // set text spannable style
        spannable.setSpan(
            context?.let {
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        it,
                        R.color.privacy_click
                    )
                )
            },
            startService,
            endService,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
            context?.let {
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        it,
                        R.color.privacy_click
                    )
                )
            },
            startPrivacy,
            endPrivacy,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val serviceClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                agreePrivacy(0)
            }

            // Overriding without calling super drops the default link color and underline, so the
            // color comes from the ForegroundColorSpan set above.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        val privacyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                agreePrivacy(1)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        spannable.setSpan(
            serviceClick,
            startService,
            endService,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            privacyClick,
            startPrivacy,
            endPrivacy,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val privacyAgreement = findViewById<TextView>(R.id.dialog_tv_content_third)
        // LinkMovementMethod routes taps on the TextView to the ClickableSpans. Without it, the
        // titles stay colored but do nothing when tapped.
        privacyAgreement.movementMethod = LinkMovementMethod.getInstance()
        privacyAgreement.text = spannable
    }

    fun initView() {
        var layoutInflater = this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        mContainer = layoutInflater.inflate(R.layout.privacy_dialog, null) as LinearLayout
        // The container must be added before initPrivacyText runs, because that method finds its
        // TextView through this view's findViewById.
        addView(mContainer)
        initPrivacyText()
    }

    private fun agreePrivacy(type: Int) {
        SectionedListUpdate.privacyUpdate(type, this)
    }

    /**
     * Reached through SectionedListUpdate. It throws UninitializedPropertyAccessException if no
     * listener was set, and so does privacyClickListener below.
     */
    override fun linkException() {
        mPrivacyDialogClickListener.linkExceptionToast()
    }

    override fun privacyClickListener() {
        mPrivacyDialogClickListener.onPrivacyClickListener()
    }


    fun setPrivacyDialogClickListener(listener: privacyDialogClickListener) {
        this.mPrivacyDialogClickListener = listener
    }

    interface privacyDialogClickListener {
        fun onPrivacyClickListener()
        fun linkExceptionToast()
    }
}
