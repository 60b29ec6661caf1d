/*
 * Retrofit service that reads the members of the scene whose id fills the path segment; the reply
 * is a JSON object.
 */
package lib.zte.homecare.net.cloud.scene;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

interface QueryMembersService {
    @GET("api/iftttapp/v1/scenes/{sceneId}/members")
    Call<JsonObject> makeCall(@Path("sceneId") String sceneId, @HeaderMap Map<String, String> header);
}
