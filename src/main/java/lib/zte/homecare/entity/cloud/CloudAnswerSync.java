package lib.zte.homecare.entity.cloud;

import com.google.gson.JsonObject;

/**
 * Outcome of a synchronous RPC call: success with the reply body, or the error.
 */
public class CloudAnswerSync {
    public boolean succ;
    public JsonObject content;
    public CloudError error;

    public boolean isSucc() {
        return succ;
    }

    public void setSucc(boolean succ) {
        this.succ = succ;
    }

    public JsonObject getContent() {
        return content;
    }

    public void setContent(JsonObject content) {
        this.content = content;
    }

    public CloudError getError() {
        return error;
    }

    public void setError(CloudError error) {
        this.error = error;
    }
}
