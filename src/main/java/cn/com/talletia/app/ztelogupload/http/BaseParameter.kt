/*
 * Builds the shared query parameters for the event report request and signs them. encryptParams
 * first rebuilds baseParams through packageBaseParams. It then joins them into a URL-encoded query
 * string kept in urlEncode. Last, it signs the string POST/<report path>?<query> with
 * encryptHmacSha1. urlEncode is a lateinit that is set only inside encryptParams, so reading it
 * before that call throws UninitializedPropertyAccessException.
 */
package cn.com.talletia.app.ztelogupload.http

import cn.com.talletia.android.util.DeviceUtils
import cn.com.talletia.commons.encryptHmacSha1
import java.net.URLEncoder
import java.util.Date

object BaseParameter {
    /**
     * 请求的基本参数
     */
    var baseParams: MutableMap<String, String> = mutableMapOf()

    lateinit var urlEncode: String

    /**
     * 格式转换
     */
    fun changeToGetParam(
        baseParams: Map<String, String>,
        needEncode: Boolean = false
    ): String {
        var isFirst = true
        var result = ""
        // Pairs come out in the map's key order, which for a mutableMapOf map is insertion order;
        // with encoding, {a=1, b=x y} gives a=1&b=x+y.
        for (paramKey: String in baseParams.keys) {
            var getParam = "$paramKey="
            getParam = if (needEncode) {
                getParam + URLEncoder.encode(baseParams[paramKey].toString(), "UTF-8")
            } else {
                getParam + baseParams[paramKey]
            }
            if (isFirst) {
                isFirst = false
            } else {
                result += "&"
            }
            result += getParam
        }
        return result
    }

    /**
     * 签名
     */
    fun encryptParams(): String {
        packageBaseParams()
        urlEncode = changeToGetParam(baseParams, true)
        val value = "POST/" + CrashApiConstant.EVENT_REPORT + "?" + urlEncode
        return value.encryptHmacSha1("YOUR_HMAC_SECRET")
     }

    /**
     * 构造基本参数
     */
    fun packageBaseParams() {
        // A fresh map is assigned instead of clearing, so a map handed out earlier keeps its old
        // entries.
        if (!baseParams.isEmpty()) {
            baseParams = mutableMapOf()
        }
        baseParams[CrashApiConstant.CLIENTID] = "YOUR_CLIENT_ID"
        // getTimezoneOffset gives minutes behind UTC, so UTC+8 gives -480 and this stores 28800,
        // the offset in seconds ahead of UTC.
        baseParams[CrashApiConstant.LOCALTZ] = (0 - Date().timezoneOffset * 60).toString()
        baseParams[CrashApiConstant.OSNAME] = "android"
        baseParams[CrashApiConstant.APPTYPE] = "3"
        baseParams[CrashApiConstant.LOCALE] = "zh_CN"
        baseParams[CrashApiConstant._TS] = Date().time.toString()
        baseParams[CrashApiConstant.UDEV] = DeviceUtils.getModel()
        baseParams[CrashApiConstant._AK] = "app-user"
    }
}
