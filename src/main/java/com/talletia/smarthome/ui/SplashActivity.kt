/*
 * Shows the splash screen and decides where the app goes next. When this activity is the task
 * root, it runs AsyncLoadRNTask on the thread pool. When the task calls back, onTimeout checks
 * privacy consent, either directly or through PrivacyDialog, whose answer comes back through
 * onPrivacyOk or onPrivacyDeny. navigateToNext then either opens SectionedListActivity or asks
 * SectionedListUpdate to refresh data, and the refresh's result arrives through dateCallback or
 * exceptionCallback, which open HomeActivity. onDestroy detaches the task callback, clears handler
 * messages and dismisses any dialog.
 */
package com.talletia.smarthome.ui

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.ztelogupload.CrashAutoReport
import cn.com.talletia.framework.base.templates.BaseActivity
import com.talletia.slui.CommonUiUtils
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.fttrnode.SectionedListActivity
import com.talletia.smarthome.ui.home.HomeActivity
import com.talletia.smarthome.ui.privacy.PrivacyCallback
import com.talletia.smarthome.ui.privacy.PrivacyDialog
import cn.com.talletia.app.base.sl.PrivacyUtils
import com.talletia.smarthome.util.SectionedListUpdate
import com.talletia.smarthome.utils.AppLogger

class SplashActivity : BaseActivity(), SectionedListUpdate.UpdateCallback, PrivacyCallback {

    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    var privacyDialog:PrivacyDialog? = null
    var isPrivacyAccepted = false
    var isChanged = false

    /**
     * Both onTimeout and onDestroy clear this handler's queue.
     */
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    companion object {
        const val TAG = "SplashActivity"
        const val INITIAL_VALUE = 0
        const val SPLASH_DELAY_MS = 600
    }

    var asyncLoadRNTask: AsyncLoadRNTask? = null
    private var delayMillis = SPLASH_DELAY_MS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.d(TAG, "onCreate")
        // Only a task-root splash starts the loader; otherwise the splash closes over the existing task.
        if ( isTaskRoot) {
            asyncLoadRNTask = AsyncLoadRNTask()
            // When the loader reports back, the consent check in onTimeout runs.
            asyncLoadRNTask?.callBack = AsyncLoadRNTask.LoadRNCallBack { onTimeout() }
            asyncLoadRNTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            finish()
        }

        CommonUiUtils.fullScreen(this)
        setContentView(R.layout.splash_activity)
    }

    private fun onTimeout() {
        mHandler.removeCallbacksAndMessages(null)
        // The privacy policy accepted last is kept by its link: none asks for consent, another
        // link asks again in changed mode; the dialog's answer moves on or closes the app.
        val acceptedLink = PrivacyUtils.getPrivacyLink(this)
        isPrivacyAccepted = acceptedLink == getString(R.string.privacy_link)
        // An empty stored link gives isChanged false, so the dialog shows in first-run mode, while
        // an older non-empty link gives true.
        isChanged = acceptedLink.isNotEmpty() && !isPrivacyAccepted
        if (isPrivacyAccepted) navigateToNext() else {
            privacyDialog = PrivacyDialog(this, this, isChanged)
            privacyDialog?.show()
        }
    }

    /**
     * Marks consent for this run and continues down the same path as an already accepted policy.
     */
    override fun onPrivacyOk() {
        isPrivacyAccepted = true
        navigateToNext()
    }

    /**
     * Denying closes the splash without navigating anywhere.
     */
    override fun onPrivacyDeny() {
        finish()
    }

    fun navigateToNext() {
        val intent = Intent()

        CrashAutoReport().crashEventReport("fttrelife")
        // AddressSettingActivity sets this flag to true after saving a choice, so on a first run
        // the default false sends the user to SectionedListActivity instead.
        if (MmkvUtils.getBoolean("areaCode", false)){
            // The splash stays open here, and finish happens in dateCallback or exceptionCallback.
            SectionedListUpdate.dataUpdate(this)
        }
        else{
            intent.setClassName(this, SectionedListActivity::class.java.getName())
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.d(TAG, "onDestroy")
        // Nulls the loader's callback so the task no longer holds a reference to onTimeout after
        // destruction.
        asyncLoadRNTask?.callBack = null
        mHandler.removeCallbacksAndMessages(null)
        // A dialog left showing on a destroyed activity leaks its window.
        privacyDialog?.dismiss()
    }

    /**
     * Overwrites the file in MODE_PRIVATE with the UTF-8 bytes of content, and use closes the
     * stream on both paths; any exception returns false instead of propagating.
     */
    fun Context.saveIntoFile(fileName: String, content: String, mode: Int = Context.MODE_PRIVATE): Boolean {
        return try {
            openFileOutput(fileName, mode).use {
                it.write(content.toByteArray())
            }
            true // 保存成功返回true
        } catch (e: Exception) {
            false // 保存失败返回false
        }
    }

    /**
     * Success path of the refresh: it runs checkDate and serverInfoUpdate, saves listString to
     * savedData, then passes the stored choice JSON, or an empty string, as areaData.
     */
    override fun dateCallback() {
        val intent = Intent(this, HomeActivity::class.java)
        val getJsonUtils = SectionedListUpdate
        getJsonUtils.checkDate()
        getJsonUtils.serverInfoUpdate()
        saveIntoFile("savedData",getJsonUtils.listString)
        intent.putExtra("areaData", MmkvUtils.getString("choice", "", "stationChoice"))
        // CLEAR_TOP removes activities above an existing HomeActivity in the task instead of
        // stacking another copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * The failure path opens HomeActivity without any areaData extra.
     */
    override fun exceptionCallback() {
        val intent = Intent(this, HomeActivity::class.java)
        //设置Intent的标志，清除栈顶的Activity
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        startActivity(intent)
        finish()
    }

}
