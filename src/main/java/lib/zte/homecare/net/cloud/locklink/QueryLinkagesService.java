/*
 * Retrofit service that lists linkages; each entry of params becomes one query parameter of the
 * GET.
 */
package lib.zte.homecare.net.cloud.locklink;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;

interface QueryLinkagesService {
    @GET("api/iftttapp/v1/linkages")
    Call<JsonObject> queryLinkages(@HeaderMap Map<String, String> header, @QueryMap Map<String, String> params);
}
