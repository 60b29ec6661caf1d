package lib.zte.homecare.net.cloud;

import com.google.gson.JsonArray;

import retrofit2.Callback;

/**
 * An RPC call whose reply is a JSON array. onSync gives null when the call fails.
 */
public interface CloudCallArray {
    JsonArray onSync();

    void onAsync(Callback<JsonArray> callback);
}
