/*
 * Retrofit service for a GET on a url given per call, with query parameters and headers; the reply
 * is parsed as a JSON array.
 */
package lib.zte.homecare.net.cloud.common;

import com.google.gson.JsonArray;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

interface GetArrayWithQueryService {
    @GET
    Call<JsonArray> makeCall(@Url String url, @QueryMap Map<String, String> queries, @HeaderMap Map<String, String> headers);
}
