package lib.zte.homecare.entity.cloud;

import com.google.gson.JsonObject;

/**
 * Reply body of a successful asynchronous RPC call.
 */
public class CloudAnswerAsync {
    public JsonObject content;

    public CloudAnswerAsync(JsonObject content) {
        this.content = content;
    }

    public JsonObject getContent() {
        return content;
    }
}
