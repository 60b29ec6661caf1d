/*
 * Declares the Retrofit call that sends one crash-log file as a multipart part to the relative
 * path upload, with extra fields as query parameters.
 */
package cn.com.talletia.app.ztelogupload.api

import cn.com.talletia.app.base.logger.http.LogResponse
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap

/**
 * 崩溃日志上传接口
 */
interface LogUploadApi {
    @Multipart
    @POST("upload")
    fun uploadCrashLog(@Part file: MultipartBody.Part, @QueryMap params: Map<String, String>): Single<LogResponse<Any>>
}
