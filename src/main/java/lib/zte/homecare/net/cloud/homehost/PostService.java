/*
 * Retrofit service for a POST on a url given per call, with headers and a JSON object body; the
 * reply is a JSON object.
 */
package lib.zte.homecare.net.cloud.homehost;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

interface PostService {
    @POST
    Call<JsonObject> makeCall(@Url String url, @HeaderMap Map<String, String> header, @Body JsonObject body);
}
