/*
 * Wraps a log-report response, its optional result code, payload and extra data, with helpers for
 * success and error text.
 */
package cn.com.talletia.app.base.logger.http

/**
 * description :http网络请求响应参数
 */
data class LogResponse<out T>(
        val code:LogResponseCode?,
        val bo:T?,
        val other:Any?
){
    /**
     * description : return code message
     */
    fun errorMsg():String{
        // A null code falls back to a fixed message; otherwise code "0000" with msg "ok" gives
        // "[0000] ok".
        return  code?.let {
            "[${it.code}] ${it.msg}"
        }?:"ResponseCode code is null"
    }

    /**
     * description : 检测上报结果
     */
    fun success():Boolean{
        return code?.let {
            it.isSuccess()
        }?:false
    }
}
