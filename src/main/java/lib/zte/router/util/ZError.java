package lib.zte.router.util;

import org.json.JSONObject;

/**
 * The "error" member of a router answer: {"code": -32002, "message": "...", "data": {"Business": "..."}}.
 */
public class ZError {

    public String code;
    public String message;
    public JSONObject data;

    public ZError(JSONObject error) {
        code = error.optString("code");
        message = error.optString("message");
        data = error.optJSONObject("data");
    }

    public String getCode() {
        return code;
    }

    /** The error id that the router gives for one kind (e.g. "Business"), or "" when there is none. */
    public String getErrorId(String kind) {
        return data == null ? "" : data.optString(kind);
    }
}
