/*
 * Sends GET, GET-array, DELETE and PUT requests to caller-given URLs with query maps. Each
 * Retrofit service is created on first use and then reused. Every request drops any "{?...}"
 * template suffix from the URL, adds headers from CloudRpcBuilder, and is wrapped unexecuted for
 * the caller to run with onSync or onAsync.
 */
package lib.zte.homecare.net.cloud.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import lib.zte.homecare.net.cloud.CloudCall;
import lib.zte.homecare.net.cloud.CloudCallArray;
import lib.zte.homecare.net.cloud.CloudCallArrayImpl;
import lib.zte.homecare.net.cloud.CloudCallImpl;
import lib.zte.homecare.net.cloud.CloudRpcBuilder;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * 通用Rpc
 *
 */
public class CloudRpcWithQueryImpl implements CloudRpcWithQuery {

    public Retrofit retrofit;

    public GetWithQueryService getService;
    public GetArrayWithQueryService getArrayService;
    public DeleteWithQueryService deleteService;
    public PutWithQueryService putService;

    /**
     * 构造函数
     *
     * @param retrofit Retrofit
     */
    public CloudRpcWithQueryImpl(Retrofit retrofit) {

        this.retrofit = retrofit;
    }

    @Override
    public CloudCall operateDelete(@NonNull String url, @NonNull Map<String, String> queries) {

        // The service proxy is created on the first DELETE only and is kept in the field for later
        // calls.
        if (this.deleteService == null) {
            this.deleteService = this.retrofit.create(DeleteWithQueryService.class);
        }

        // createHeader() is called for every request, so each call carries the header values
        // current at that moment.
        Call<JsonObject> call = this.deleteService.makeCall(
                this.stripQuery(url), queries, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCall operateGet(@NonNull String url, @NonNull Map<String, String> queries) {

        if (this.getService == null) {
            this.getService = this.retrofit.create(GetWithQueryService.class);
        }

        Call<JsonObject> call = this.getService.makeCall(
                this.stripQuery(url), queries, CloudRpcBuilder.createHeader().toMap());
        return new CloudCallImpl(call);
    }

    @Override
    public CloudCallArray operateGetArray(@NonNull String url, @NonNull Map<String, String> queries) {

        if (this.getArrayService == null) {
            this.getArrayService = this.retrofit.create(GetArrayWithQueryService.class);
        }

        Call<JsonArray> call = this.getArrayService.makeCall(
                this.stripQuery(url), queries, CloudRpcBuilder.createHeader().toMap());
        // Array responses get their own wrapper because CloudCallImpl only holds a
        // Call<JsonObject>.
        return new CloudCallArrayImpl(call);
    }

    @Override
    public CloudCall operatePut(@NonNull String url, @NonNull Map<String, String> queries, @Nullable JsonObject jsonObject) {

        if (this.putService == null) {
            this.putService = this.retrofit.create(PutWithQueryService.class);
        }

        // A null body is sent as an empty JSON object, "{}".
        Call<JsonObject> call = this.putService.makeCall(
                this.stripQuery(url), queries, CloudRpcBuilder.createHeader().toMap(),
                (jsonObject == null) ? new JsonObject() : jsonObject);
        return new CloudCallImpl(call);
    }

    public final String stripQuery(String url) {
        // "devices/list{?page,size}" splits into "devices/list" and "page,size}", and the first
        // part is kept. A URL without "{?" comes back unchanged.
        String[] tempTokens = url.split("\\{\\?");
        return tempTokens[0];
    }
}
