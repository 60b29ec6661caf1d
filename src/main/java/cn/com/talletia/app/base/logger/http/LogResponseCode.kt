/*
 * Pairs a report result code with its message; only exact "0000" means success.
 */
package cn.com.talletia.app.base.logger.http

/**
 * description : 上报响应错误码封装，和[LogResponse]配套使用
 */
data class LogResponseCode(
        val code:String,
        val msg:String
){
    /**
     * description :上报结果，约定0000为上报成功请求
     */
    fun isSuccess():Boolean{
        return code == "0000"
    }
}
