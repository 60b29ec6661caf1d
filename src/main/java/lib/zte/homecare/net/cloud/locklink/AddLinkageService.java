/*
 * Retrofit interface that POSTs a Linkage, serialized as the request body, to the fixed linkages
 * endpoint with caller-provided headers.
 */
package lib.zte.homecare.net.cloud.locklink;

import com.google.gson.JsonObject;

import java.util.Map;

import lib.zte.homecare.entity.linkage.Linkage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

interface AddLinkageService {
    @POST("api/iftttapp/v1/linkages")
    Call<JsonObject> addLinkage(@HeaderMap Map<String, String> header, @Body Linkage linkage);
}
