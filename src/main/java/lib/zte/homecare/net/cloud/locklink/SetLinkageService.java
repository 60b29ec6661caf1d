/*
 * Retrofit service that replaces the linkage whose id fills the path segment; the Linkage object
 * is turned into the request body by Retrofit's converter.
 */
package lib.zte.homecare.net.cloud.locklink;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import lib.zte.homecare.entity.linkage.Linkage;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface SetLinkageService {
    @PUT("api/iftttapp/v1/linkages/{id}")
    Call<JsonObject> setLinkage(@Path("id") String id, @HeaderMap Map<String, String> header, @Body Linkage linkage);
}
