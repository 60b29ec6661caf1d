/*
 * Retrofit service that reads one linkage, its id filling the path segment; the reply is a JSON
 * object.
 */
package lib.zte.homecare.net.cloud.locklink;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

interface GetLinkageService {
    @GET("api/iftttapp/v1/linkages/{id}")
    Call<JsonObject> makeCall(@Path("id") String id, @HeaderMap Map<String, String> header);
}
