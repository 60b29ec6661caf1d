/*
 * Exposes a React Native method that returns the local file path of a user's portrait for a given
 * ID. The lookup goes to a service found through ARouter by its path and cast to
 * RNPortraitInterface. The service answers through a callback that settles the promise. An empty
 * ID or a blank returned path rejects with code "404" and a localized message; otherwise the
 * promise resolves with the path. The promise may be null, in which case the lookup still runs but
 * nothing is reported back.
 */
package cn.com.talletia.rn.bridge.rnmodel

import cn.com.talletia.framework.base.getString
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.rn.R
import cn.com.talletia.router.rnportrait.PortraitCallBack
import cn.com.talletia.router.rnportrait.RNPortraitInterface
import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 获取头像的路径，js通过获取此路径，将图片展示出来
 */
class RNHeaderCacheManager(private val mContext: ReactApplicationContext) : ReactContextBaseJavaModule(mContext) {

    companion object {
        const val MODULE_NAME = "RNHeaderCacheManager"
    }

    /**
     * @param empId 工号
     * @param promise Promise
     */
    @ReactMethod
    fun getUserHeaderLocalPath(empId: String, promise: Promise?) {
        // Empty input is rejected before routing, so the service is never asked about an empty ID.
        if (empId.isEmpty()) {
            promise?.reject("404", getString(R.string.emp_error))
            return
        }
         ARouter.getInstance().build("/cn_com_talletia_app_rnportrait/RNPortraitService")
            .navigation().run {
                // Logs the class of the service that navigation returned, or "null" if it returned
                // none, together with TraceUtil.of(6).
                ZLogger.w(
                    "Router",
                    "[getRouterService]: /cn_com_talletia_app_rnportrait/RNPortraitService = ${this?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}"
                )
                (this as RNPortraitInterface).getPortraitFilePath(empId, object: PortraitCallBack {
                    // A blank result, including one made only of whitespace, counts as a failed
                    // lookup.
                    override fun callBack(avaterPath: String) {
                        if (avaterPath.isBlank()) promise?.reject("404", getString(R.string.get_header_error))
                        else promise?.resolve(avaterPath)
                    }

                })
            }
    }

    override fun getName(): String {
        return MODULE_NAME
    }
}
