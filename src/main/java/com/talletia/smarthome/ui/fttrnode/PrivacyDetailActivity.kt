/*
 * Shows a web page under a title bar, taking both from MMKV under the keys url and title, so these
 * must be stored before the activity starts.
 */
package com.talletia.smarthome.ui.fttrnode

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.base.templates.BaseActivity

import com.talletia.smarthome.R

class PrivacyDetailActivity : BaseActivity() {
    private var mWebView: WebView? = null
    private var mTextView: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_service)
        var url = MmkvUtils.getString("url")
        var title = MmkvUtils.getString("title")
        mWebView = findViewById<WebView>(R.id.web)
        if (mWebView != null) {
            // File access off and JavaScript on only affect pages loaded afterwards, so they are
            // set before loadUrl.
            mWebView!!.getSettings().setAllowFileAccess(false)
            mWebView!!.getSettings().setJavaScriptEnabled(true)

        }
        if (mWebView != null) {
            mWebView!!.loadUrl(url)
        }

        mTextView = findViewById<TextView>(R.id.Title)
        if (mTextView != null) {
            mTextView!!.text = title
        }

    }

    /**
     * It takes a View so it fits a click-handler signature, and closing the activity is its only
     * action.
     */
    fun onBackPress(view: View) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
