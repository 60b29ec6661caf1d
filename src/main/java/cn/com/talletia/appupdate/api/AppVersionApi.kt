/*
 * Retrofit interface for version lookups: each POST sends its request object as the JSON body and
 * returns an RxJava Single for the parsed reply.
 */
package cn.com.talletia.appupdate.api

import cn.com.talletia.appupdate.data.AppVersionBatchRequest
import cn.com.talletia.appupdate.data.AppVersionBatchResponse
import cn.com.talletia.appupdate.data.AppVersionInfoRequest
import cn.com.talletia.appupdate.data.AppVersionInfoResponse
import cn.com.talletia.appupdate.data.AppVersionRequest
import cn.com.talletia.appupdate.data.AppVersionResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface AppVersionApi {
    @POST("zte-icenter-open-appmc/app/client/app/os")
    fun checkNewVersion(@Body request: AppVersionRequest): Single<AppVersionResponse>

    /**
     * Batch variant: one call carries several apps, and the reply lists the results in bo.
     */
    @POST("zte-icenter-open-appmc/app/client/apps/os")
    fun checkVersionBatch(@Body request: AppVersionBatchRequest): Single<AppVersionBatchResponse>

    /**
     * This path lacks the shared prefix of the two paths above, so it resolves to a different
     * location under the base URL.
     */
    @POST("app/client/version/info")
    fun getRNVersionInfo(@Body request: AppVersionInfoRequest): Single<AppVersionInfoResponse>
}
