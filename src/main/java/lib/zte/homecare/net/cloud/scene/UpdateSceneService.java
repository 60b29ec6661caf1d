/*
 * Retrofit service that replaces the scene whose id fills the path segment. It reuses AddRequest
 * as the PUT body, so an update sends the same name-and-members shape as an add.
 */
package lib.zte.homecare.net.cloud.scene;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import lib.zte.homecare.entity.scene.AddRequest;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface UpdateSceneService {
    @PUT("api/iftttapp/v1/scenes/{sceneId}")
    Call<JsonObject> updateScene(@Path("sceneId") String sceneId, @HeaderMap Map<String, String> header, @Body AddRequest request);
}
