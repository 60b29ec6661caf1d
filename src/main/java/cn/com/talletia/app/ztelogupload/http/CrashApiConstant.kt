/*
 * Holds the parameter names, the token key and the report path used to build and sign crash event
 * requests.
 */
package cn.com.talletia.app.ztelogupload.http

object CrashApiConstant {

    /**
     * 基本参数
     */
    const val CLIENTID = "clientid"
    const val LOCALTZ = "localtz"
    const val OSNAME = "osname"
    const val APPTYPE = "apptype"
    const val LOCALE = "locale"

    const val _TS = "_ts"
    const val UDEV = "udev"
    const val _AK = "_ak"
    const val AK = "ak"
    /**
     * The signature key exists in two spellings, with and without a leading underscore.
     */
    const val SIGNATURE = "signature"
    const val _SIGNATURE = "_signature"

    /**
     * 鉴权参数
     */
    const val ACCESS_TOKEN = "access_token"


    /**
     * 事件上报接口
     */
    const val EVENT_REPORT = "api/v3/scpnorth/api/eventreport"

}
