/*
 * Holds a report reply: a status string, a JSON result and an error with code and message.
 */
package cn.com.talletia.app.ztelogupload.http

import org.json.JSONObject

/**
 * 返回对象
 */
data class CrashResponse(
    var status: String,
    var result: JSONObject,
    var error: ErroResult
) {
    data class ErroResult(
        var code: Int,
        var message: String
    )
}
