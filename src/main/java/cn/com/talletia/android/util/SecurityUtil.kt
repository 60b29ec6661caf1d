/*
 * Checks that a URL string starts with an http or https scheme and logs the outcome.
 */
package cn.com.talletia.android.util

import android.text.TextUtils
import android.util.Log

object SecurityUtil {
    fun isSafeUrl(url: String): Boolean {

        val isSafeUrl = !TextUtils.isEmpty(url) && (url.startsWith(
                "https://"
        ) || url.startsWith(
                "http://"
        ))
        Log.d("SecurityUtil", "isSafeurl:$isSafeUrl--url:$url")
        return isSafeUrl
    }
}
