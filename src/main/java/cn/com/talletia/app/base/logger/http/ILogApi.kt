package cn.com.talletia.app.base.logger.http

import cn.com.talletia.app.base.logger.model.LogTask
import cn.com.talletia.app.base.logger.model.LogTaskFeedback
import cn.com.talletia.app.ztelogupload.LogConstant
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 日志服务接口
 */
interface ILogApi {
    @GET(LogConstant.LOG_TASK_URL)
    fun getTask(@Path("appId") appId: String): Single<LogResponse<LogTask>>

    @POST(LogConstant.LOG_TASK_FEEDBACK)
    fun feedbackLogTask(@Body feedback: LogTaskFeedback): Single<LogResponse<Any>>

    @GET(LogConstant.GET_LOG_TASK)
    fun getLogTask(@Query("empId") empId: String): Single<LogResponse<Int>>

    @POST(LogConstant.UPDATE_LOG_TASK_STATUS)
    fun updateLogTaskStatue(@Query("empNo") empNo: String, @Query("status") status: Int,
                            @Query("taskId") taskId: Int): Single<LogResponse<Int>>

    @Multipart
    @POST(LogConstant.LOG_TASK_FILE_UPLOAD)
    fun uploadLogFile(@Part file: MultipartBody.Part): Single<LogResponse<String>>
}
