/*
 * Retrofit service for a GET on a url given per call, with headers only; the reply is a JSON
 * array.
 */
package lib.zte.homecare.net.cloud.homehost;

import com.google.gson.JsonArray;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

interface GetArrayService {
    @GET
    Call<JsonArray> makeCall(@Url String url, @HeaderMap Map<String, String> header);
}
