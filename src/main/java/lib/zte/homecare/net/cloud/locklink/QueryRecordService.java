/*
 * Retrofit service for linkage trigger records; every key travels in one "keys" query parameter,
 * so the caller joins them first.
 */
package lib.zte.homecare.net.cloud.locklink;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;

interface QueryRecordService {
    @GET("api/iftttapp/v1/linkages/records")
    Call<JsonObject> queryRecord(@HeaderMap Map<String, String> header, @Query("keys") String keys);
}
