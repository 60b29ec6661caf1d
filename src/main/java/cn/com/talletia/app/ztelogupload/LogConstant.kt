/*
 * Constants for the log upload service: hosts, endpoint paths, a file prefix and a success code.
 */
package cn.com.talletia.app.ztelogupload

object LogConstant {

    /**
     * Hosts end with a slash and the paths below start without one, so host plus path joins
     * without an extra separator.
     */
    const val HOST_PROD:String = "https://mdm.example/emp/"
    const val HOST_TEST:String = "https://mdmtest.example/emp/"
    /**
     * ***************************************获取任务相关*************************************************
     */
    /** 获取日志任务状态  */
    const val GET_LOG_TASK = "vendor-km-icenter-siteinfo/log/getTask"
    /** 上传日志压缩包  */
    const val LOG_TASK_FILE_UPLOAD = "vendor-itp-emp-filemc/file/upload"
    /** 告知服务器日志上传成功 更新任务状态  */
    const val LOG_TASK_FEEDBACK = "vendor-itp-emp-logs/feedback/client/user"

    /** 更新日志任务状态  */
    const val UPDATE_LOG_TASK_STATUS = "vendor-km-icenter-siteinfo/log/updateTaskStatus"

    /** 请求日志任务配置  */
    const val LOG_TASK_URL = "vendor-itp-emp-logs/feedback/client/log/task/{appId}"

    const val LOG_FILE_PREFIX = "iPartner"

    /**
     * Kept as a string, so it matches text codes only.
     */
    const val RESPONSE_CODE_SUCCESS = "0000"

}
