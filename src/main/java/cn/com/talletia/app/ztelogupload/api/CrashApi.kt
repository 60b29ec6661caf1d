/*
 * Declares the Retrofit call that posts one crash event. The call sends a CrashRequest body and
 * twelve query parameters, each named by a CrashApiConstant key, and the reply arrives as a Single
 * of CrashResponse.
 */
package cn.com.talletia.app.ztelogupload.api

import cn.com.talletia.app.ztelogupload.http.CrashApiConstant
import cn.com.talletia.app.ztelogupload.http.CrashRequest
import cn.com.talletia.app.ztelogupload.http.CrashResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 崩溃事件上报接口: the signed base parameters go in the query.
 */
interface CrashApi {
    /**
     * The path comes from CrashApiConstant.EVENT_REPORT and is resolved against the Retrofit base
     * URL. Every query argument may be null, and Retrofit leaves out any query parameter whose
     * value is null.
     */
    @POST(CrashApiConstant.EVENT_REPORT)
    fun crashEventReport(
        @Query(CrashApiConstant.CLIENTID) clientid: String?,
        @Query(CrashApiConstant.LOCALTZ) localtz: String?,
        @Query(CrashApiConstant.OSNAME) osname: String?,
        @Query(CrashApiConstant.APPTYPE) apptype: String?,
        @Query(CrashApiConstant.LOCALE) locale: String?,
        @Query(CrashApiConstant._TS) ts: String?,
        @Query(CrashApiConstant.UDEV) udev: String?,
        @Query(CrashApiConstant._AK) _ak: String?,
        @Query(CrashApiConstant.SIGNATURE) signature: String?,
        @Query(CrashApiConstant.AK) ak: String?,
        @Query(CrashApiConstant._SIGNATURE) _signature: String?,
        @Query(CrashApiConstant.ACCESS_TOKEN) accessToken: String?,
        @Body request: CrashRequest
    ): Single<CrashResponse>
}
