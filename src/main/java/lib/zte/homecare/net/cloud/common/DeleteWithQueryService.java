/*
 * Declares the Retrofit DELETE request used by CloudRpcWithQueryImpl.operateDelete.
 */
package lib.zte.homecare.net.cloud.common;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 带查询参数的DELETE请求
 *
 */
interface DeleteWithQueryService {
    @DELETE
    Call<JsonObject> makeCall(@Url String url, @QueryMap Map<String, String> queries, @HeaderMap Map<String, String> headers);
}
