/*
 * Wraps one Retrofit call whose reply is a JSON array. onSync runs it on the calling thread, and
 * onAsync queues it and hands the reply to the caller's callback.
 */
package lib.zte.homecare.net.cloud;

import com.google.gson.JsonArray;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudCallArrayImpl implements CloudCallArray {

    public Call<JsonArray> call;

    public CloudCallArrayImpl(Call<JsonArray> call) {
        this.call = call;
    }

    @Override
    public JsonArray onSync() {
        try {
            Response<JsonArray> response = call.execute();
            // A non-2xx reply and an I/O failure both give null, so a null result can't tell the
            // two apart.
            return response.isSuccessful() ? response.body() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onAsync(Callback<JsonArray> callback) {
        call.enqueue(callback);
    }
}
