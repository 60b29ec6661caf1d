/*
 * Describes the crash report request body: serial, device and service identifiers wrapping
 * CrashParam, whose eventReportContent carries the crash log text.
 */
package cn.com.talletia.app.ztelogupload.http

/**
 * 请求对象
 */
data class CrashRequest(
    var serialId: String,
    var deviceId: String,
    var serviceCode: String,
    var params: CrashParam
) {
    /**
     * 每个不同的请求中params对应有不同的对象
     * 此为 Crash 请求的params 参数, 根据不同的API, 请求的请求对象的请求实体params也不同
     */
    data class CrashParam(
        var userName: String,
        var appUserType: String,
        var appName: String,
        var systemType: String,
        var systemVersion: String,
        var deviceModel: String,
        var eventReportTime: String,
        var eventReportContent: ReportContent
    ) {
        /**
         * Keeps the log text in its own object, one level below the other params.
         */
        data class ReportContent(
            var crashLog: String
        )
    }
}
