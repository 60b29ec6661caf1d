/*
 * Retrofit service that lists all scenes with a GET that carries headers only.
 */
package lib.zte.homecare.net.cloud.scene;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;

interface QueryScenesService {
    @GET("api/iftttapp/v1/scenes")
    Call<JsonObject> queryScenes(@HeaderMap Map<String, String> header);
}
