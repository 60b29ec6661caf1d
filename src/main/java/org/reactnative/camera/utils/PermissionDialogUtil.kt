/*
 * Builds modal two-button confirmation dialogs on top of PermissionDialog and shows them straight
 * away. Every builder follows the same path: create the dialog with a theme number, choose a title
 * or no-title layout, fill in the text, make it non-cancelable, wire both buttons to dismiss it
 * and then call the IPermissionDialog callback, and show it only if it is not already showing. The
 * short helpers load button and title text from string resources and hand them to one of the three
 * builders. No state is kept between calls except the public currentDialog field.
 */
package org.reactnative.camera.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import org.reactnative.camera.R

class PermissionDialogUtil {
    /**
     * JvmField turns this into a plain public field for Java callers, with no getter or setter.
     * Nothing in this class reads or writes it.
     */
    @JvmField
    var currentDialog: PermissionDialog? = null
    /**
     * Safe to call with null or with a dialog that is already closed, so a button handler can call
     * it without checking first.
     */
    fun dismissDialog(dialog: PermissionDialog?) {
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Guards against showing the same dialog twice.
     */
    fun showIfHidden(dialog: PermissionDialog?) {
        if (dialog != null && !dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Returns null without building anything when there is no activity or it is finishing, so no
     * window is attached to an activity that is going away. Otherwise it returns the dialog, which
     * is already on screen.
     */
    fun showDialog(
        mContext: Activity?, theme: Int,
        btSure: String, btCancle: String,
        title: String, msg: String, iPermissionDialog: IPermissionDialog?
    ): PermissionDialog? {
        if (mContext == null || mContext.isFinishing()) {
            return null
        }

        val showDialog = PermissionDialog(mContext, theme)
        // A title switches to the two-line layout: title at 16f and content at 14f, both in the
        // title color. With no title, the title is hidden and the content alone takes the larger
        // 16f size.
        if (!TextUtils.isEmpty(title)) {
            showDialog.setTitleVisible(true)
            showDialog.setTitleText(title)
            showDialog.setTitleColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ui_confirm_dialog_title
                )
            )
            showDialog.setContentColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ui_confirm_dialog_title
                )
            )
            showDialog.setTitleTextSize(16f)
            showDialog.setContentTextSize(14f)
        } else {
            showDialog.setTitleVisible(false)
            showDialog.setContentTextSize(16f)
        }

        showDialog.setContentText(msg)
        showDialog.setSureBtnText(btSure)
        showDialog.setCancelBtnText(btCancle)
        // Back presses and touches outside are both blocked, so the dialog can only be closed with
        // one of its two buttons.
        showDialog.setCancelable(false)
        showDialog.setCanceledOnTouchOutside(false)
        showDialog.setCancelBtnTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.ui_alert_dialog_content
            )
        )
        // Each button dismisses the dialog before running the callback, so a callback that opens
        // another dialog or leaves the screen finds this one already closed.
        showDialog.setSureBtnClicklistener { v: View ->
            dismissDialog(showDialog)
            if (iPermissionDialog != null) {
                iPermissionDialog.sureOnClick()
            }
        }
        showDialog.setCancelBtnClicklistener { v: View ->
            dismissDialog(showDialog)
            if (iPermissionDialog != null) {
                iPermissionDialog.cancelOnClick()
            }
        }
        showIfHidden(showDialog)
        return showDialog
    }

    /**
     * Works like the Activity version but takes any Context. A plain Context has no isFinishing,
     * so there is no early return, and this overload never returns null.
     */
    fun showDialogByConext(
        mContext: Context, theme: Int,
        btSure: String, btCancle: String,
        title: String, msg: String, iPermissionDialog: IPermissionDialog?
    ): PermissionDialog? {
        val showDialog = PermissionDialog(mContext, theme)
        if (!TextUtils.isEmpty(title)) {
            showDialog.setTitleVisible(true)
            showDialog.setTitleText(title)
            showDialog.setTitleColor(ContextCompat.getColor(mContext, R.color.ui_confirm_dialog_title))
            showDialog.setContentColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ui_confirm_dialog_title
                )
            )
            showDialog.setTitleTextSize(16f)
            showDialog.setContentTextSize(14f)
        } else {
            showDialog.setTitleVisible(false)
            showDialog.setContentTextSize(16f)
        }
        showDialog.setContentText(msg)
        showDialog.setSureBtnText(btSure)
        showDialog.setCancelBtnText(btCancle)
        showDialog.setCancelable(false)
        showDialog.setCanceledOnTouchOutside(false)
        showDialog.setCancelBtnTextColor(ContextCompat.getColor(mContext, R.color.ui_alert_dialog_content))
        showDialog.setSureBtnClicklistener { v: View ->
            dismissDialog(showDialog)
            iPermissionDialog?.sureOnClick()
        }
        showDialog.setCancelBtnClicklistener { v: View ->
            dismissDialog(showDialog)
            iPermissionDialog?.cancelOnClick()
        }
        showIfHidden(showDialog)
        return showDialog
    }

    /**
     * 没有定位权限的弹框
     */
    fun showNoGPSPermission(mContext: Activity, iPermissionDialog: IPermissionDialog) {
        // Uses theme 2 with a title, so the two-line layout is used.
        val btSure = mContext.getString(R.string.permission_common_confirm)
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        val title = mContext.getString(R.string.permission_title)
        val msg = mContext.getString(R.string.gps_permission)
        showDialog(mContext, 2, btSure, btCancle, title, msg, iPermissionDialog)
    }

    /**
     * Builds the same strings, theme and layout as showNoGPSPermission, so both dialogs look
     * identical.
     */
    fun showOpenGPSDialog(mContext: Activity, iPermissionDialog: IPermissionDialog) {
        val btSure = mContext.getString(R.string.permission_common_confirm)
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        val title = mContext.getString(R.string.permission_title)
        val msg = mContext.getString(R.string.gps_permission)
        showDialog(mContext, 2, btSure, btCancle, title, msg, iPermissionDialog)
    }

    /**
     * Passes an empty title, which TextUtils.isEmpty treats as missing, so the title is hidden and
     * the message appears at 16f.
     */
    fun showPermissionDialog(
        mContext: Activity,
        msg: String,
        iPermissionDialog: IPermissionDialog
    ) {
        val btSure = mContext.getString(R.string.permission_common_confirm)
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        showDialog(mContext, 1, btSure, btCancle, "", msg, iPermissionDialog)
    }

    /**
     * The confirm button reads permission_set here instead of the common confirm text. The
     * callback decides what a tap on it does.
     */
    fun showPermissionInfo(
        mContext: Activity,
        msg: String,
        iPermissionDialog: IPermissionDialog
    ) {
        val btSure = mContext.getString(R.string.permission_set)
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        val title = mContext.getString(R.string.permission_title)
        showDialog(mContext, 2, btSure, btCancle, title, msg, iPermissionDialog)
    }

    fun showPromptMessage(
        mContext: Activity,
        title: String,
        msg: String,
        iPermissionDialog: IPermissionDialog
    ) {
        val btSure = mContext.getString(R.string.permission_common_confirm)
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        showDialog(mContext, 2, btSure, btCancle, title, msg, iPermissionDialog)
    }

    /**
     * Same inputs as showPromptMessage, but it passes theme 1 instead of 2. Both buttons are still
     * set and wired.
     */
    fun showPromptMessageSingle(
        mContext: Activity,
        title: String,
        msg: String,
        iPermissionDialog: IPermissionDialog
    ) {
        val btSure = mContext.getString(R.string.permission_common_confirm)
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        showDialog(mContext, 1, btSure, btCancle, title, msg, iPermissionDialog)
    }

    /**
     * The nullable parameters and the extra color make the call resolve to the eight-argument
     * showDialog. A sureColor of 0 keeps the button's default color.
     */
    fun showPromptMessage(
        mContext: Activity,
        title: String?,
        msg: String?,
        sureTxt: String?,
        sureColor: Int,
        iPermissionDialog: IPermissionDialog?
    ) {
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        showDialog(mContext, 2, sureTxt, btCancle, title, msg, sureColor, iPermissionDialog)
    }

    /**
     * An Activity argument whose static type is Activity still picks the Activity overload,
     * because Kotlin chooses the most specific match. This one is reached only through a plain
     * Context reference, and it skips the finishing check.
     */
    fun showPermissionInfo(
        mContext: Context,
        msg: String,
        iPermissionDialog: IPermissionDialog
    ) {
        val btSure = mContext.getString(R.string.permission_set)
        val btCancle = mContext.getString(R.string.permission_common_cancel)
        val title = mContext.getString(R.string.permission_title)
        showDialogByConext(mContext, 2, btSure, btCancle, title, msg, iPermissionDialog)
    }

    /**
     * The most flexible builder. Any null text leaves that part of the dialog as PermissionDialog
     * sets it by default, instead of passing null into the setters.
     */
    fun showDialog(
        mContext: Activity?,
        theme: Int,
        btSure: String?,
        btCancle: String?,
        title: String?,
        msg: String?,
        sureColor: Int,
        iPermissionDialog: IPermissionDialog?
    ): PermissionDialog? {
        if (mContext == null || mContext.isFinishing) {
            return null
        }

        val showDialog = PermissionDialog(mContext, theme)
        // TextUtils.isEmpty treats null as empty. So title = null follows the else branch: the
        // title is hidden and the content uses 16f.
        if (!TextUtils.isEmpty(title)) {
            showDialog.setTitleVisible(true)
            // The null check lets the compiler smart-cast title to String. It always passes inside
            // this branch, because a null title never reaches it.
            if (title != null) {
                showDialog.setTitleText(title)
            }
            showDialog.setTitleTextSize(16f)
            showDialog.setTitleColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ui_confirm_dialog_title
                )
            )
            showDialog.setContentColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ui_confirm_dialog_title
                )
            )

            showDialog.setContentTextSize(14f)
        } else {
            showDialog.setTitleVisible(false)
            showDialog.setContentTextSize(16f)
        }
        if (msg != null) {
            showDialog.setContentText(msg)
        }
        if (btSure != null) {
            showDialog.setSureBtnText(btSure)
        }
        // Zero is the "no override" marker. For example, sureColor = 0 skips this call, while any
        // non-zero color int is applied to the confirm button text.
        if (sureColor != 0) {
            showDialog.setSureBtnTextColor(sureColor)
        }
        if (btCancle != null) {
            showDialog.setCancelBtnText(btCancle)
        }
        showDialog.setCancelable(false)
        showDialog.setCanceledOnTouchOutside(false)
        // The cancel button color is always set from resources and cannot be changed by the
        // caller, unlike the confirm button.
        showDialog.setCancelBtnTextColor(
            ContextCompat.getColor(
                mContext,
                R.color.ui_alert_dialog_content
            )
        )
        showDialog.setSureBtnClicklistener { v: View ->
            dismissDialog(showDialog)
            if (iPermissionDialog != null) {
                iPermissionDialog.sureOnClick()
            }
        }
        showDialog.setCancelBtnClicklistener { v: View ->
            dismissDialog(showDialog)
            if (iPermissionDialog != null) {
                iPermissionDialog.cancelOnClick()
            }
        }
        // The dialog is returned only after show has been requested. A caller that keeps it can
        // later close it through dismissDialog.
        showIfHidden(showDialog)
        return showDialog
    }
}
