/*
 * Retrofit service for a PUT on a url given per call by @Url, with query parameters, headers and a
 * JSON object body; the reply is a JSON object.
 */
package lib.zte.homecare.net.cloud.common;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

interface PutWithQueryService {
    @PUT
    Call<JsonObject> makeCall(@Url String url, @QueryMap Map<String, String> queries, @HeaderMap Map<String, String> headers, @Body JsonObject body);
}
