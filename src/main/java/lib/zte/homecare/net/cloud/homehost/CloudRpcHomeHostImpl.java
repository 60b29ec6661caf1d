/*
 * Turns a caller-supplied path and an optional JSON body into a Retrofit call for GET, DELETE,
 * POST or PUT. Each call is wrapped in a CloudCall, or in a CloudCallArray when a GET returns a
 * JSON array. Each verb has its own service interface, created from the shared Retrofit instance
 * on first use and then cached in a field, so later calls reuse the same proxy. Every request
 * carries headers built by calling CloudRpcBuilder.createHeader() at the moment the call is made.
 */
package lib.zte.homecare.net.cloud.homehost;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import lib.zte.homecare.net.cloud.CloudCall;
import lib.zte.homecare.net.cloud.CloudCallArray;
import lib.zte.homecare.net.cloud.CloudCallArrayImpl;
import lib.zte.homecare.net.cloud.CloudCallImpl;
import lib.zte.homecare.net.cloud.CloudRpcBuilder;

import retrofit2.Call;
import retrofit2.Retrofit;

public class CloudRpcHomeHostImpl implements CloudRpcHomeHost {
    public static final String TAG = "CloudRpcHomeHost";

    /**
     * Source of every service proxy below; it is set once by the constructor.
     */
    public Retrofit retrofit;
    public GetService getService;
    public GetArrayService getArrayService;
    public PostService postService;
    public DeleteService deleteService;
    public OperatePutService operatePutService;

    /**
     * A null Retrofit is not rejected here; it only fails with a NullPointerException when the
     * first operation tries to create its service.
     */
    public CloudRpcHomeHostImpl(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    @Override
    public CloudCall operateGet(@NonNull String path) {
        if (getService == null) {
            getService = retrofit.create(GetService.class);
        }
        Call<JsonObject> call = getService.makeCall(path, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    /**
     * Differs from operateGet only in the response type, so use it when the endpoint returns a
     * top-level JSON array rather than an object.
     */
    @Override
    public CloudCallArray operateGetArray(@NonNull String path) {
        if (getArrayService == null) {
            getArrayService = retrofit.create(GetArrayService.class);
        }
        Call<JsonArray> call = getArrayService.makeCall(path, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallArrayImpl(call);
    }

    @Override
    public CloudCall operatePost(@NonNull String path, @Nullable JsonObject params) {
        if (postService == null) {
            postService = retrofit.create(PostService.class);
        }
        // A null params is replaced by an empty JsonObject, so POST always sends a body; passing
        // null sends "{}".
        Call<JsonObject> call = postService.makeCall(path, CloudRpcBuilder.createHeader().toMap(),
                params == null ? new JsonObject() : params);
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall operateDelete(@NonNull String path) {
        if (deleteService == null) {
            deleteService = retrofit.create(DeleteService.class);
        }
        Call<JsonObject> call = deleteService.makeCall(path, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall operatePut(@NonNull String path, @Nullable JsonObject params) {
        if (operatePutService == null) {
            operatePutService = retrofit.create(OperatePutService.class);
        }
        // Same null handling as operatePost: a missing body is sent as an empty JSON object.
        Call<JsonObject> call = operatePutService.makeCall(path, CloudRpcBuilder.createHeader().toMap(),
                params == null ? new JsonObject() : params);
        return new CloudCallImpl(call);
    }
}
