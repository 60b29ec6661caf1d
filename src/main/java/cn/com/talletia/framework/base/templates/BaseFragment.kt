/*
 * Gives fragments a loading dialog that is created on the first showProgress and reused after
 * that. onDetach dismisses it and drops the reference, so a later attach builds a new one. TAG is
 * the runtime subclass's simple name.
 */
package cn.com.talletia.framework.base.templates

import android.app.Dialog

import cn.com.talletia.zui.widgets.dialog.LoadingDialog

import me.yokeyword.fragmentation.SupportFragment

open class BaseFragment : SupportFragment() {
    var loadingDialog: Dialog? = null
    val className: String = javaClass.simpleName
    val TAG: String get() = className

    override fun onDetach() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        // Dropping the reference means the next showProgress builds a dialog for the new context.
        loadingDialog = null
        super.onDetach()
    }

    /**
     * 隐藏 loading
     */
    open fun hideProgress() {
        // Dismisses only while the fragment is added and has a host activity.
        if (loadingDialog != null && activity != null && isAdded) {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * loading框取消事件
     */
    open fun onDialogCanceled() {
    }

    open fun showProgress(touchCancelable: Boolean = false) {
        if (loadingDialog == null) {
            // Without a context the dialog stays null, and the safe calls below then do nothing.
            if (context != null) {
                loadingDialog = LoadingDialog(requireContext())
            }
        }
        loadingDialog?.setCancelable(touchCancelable)
        loadingDialog?.setCanceledOnTouchOutside(touchCancelable)
        loadingDialog?.setOnCancelListener {
            onDialogCanceled()
        }
        // The comparison with false skips a null dialog as well as one already showing.
        if (loadingDialog?.isShowing == false) {
            loadingDialog?.show()
        }
    }
}
