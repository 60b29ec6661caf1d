package lib.zte.router.util;

import org.json.JSONObject;

/**
 * A JSON-RPC answer of the router: {"id", "result"} on success, {"id", "error"} on refusal.
 */
public class ZResponse {

    public JSONObject json;
    public ZError error;

    public static ZResponse parseResponse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ZResponse response = new ZResponse();
        response.read(json);
        return response;
    }

    public void read(JSONObject json) {
        this.json = json;
        JSONObject err = json.optJSONObject("error");
        error = err == null ? null : new ZError(err);
    }

    /** True when the router carried the command out. */
    public boolean getResult() {
        return error == null && json != null && json.has("result");
    }

    public ZError getError() {
        return error;
    }
}
