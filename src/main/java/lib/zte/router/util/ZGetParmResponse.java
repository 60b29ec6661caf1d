/*
 * Parses the answer to a parameter read: the inherited read keeps the JSON and any error, then
 * each object under "result" becomes a path-to-values map in instParmList.
 */
package lib.zte.router.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to a parameter read: "result" maps each object path to its parameter values, e.g.
 * {"Device.Detect": {"Status": "1", "Type": "3"}}.
 */
public class ZGetParmResponse extends ZResponse {

    public Map<String, Map<String, String>> instParmList = new HashMap<>();

    /**
     * Null json gives null; a missing "result" gives a response with an empty list, so refusal is
     * seen through getError, not the list.
     */
    public static ZGetParmResponse parseResponse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ZGetParmResponse response = new ZGetParmResponse();
        response.read(json);
        JSONObject result = json.optJSONObject("result");
        if (result != null) {
            for (Iterator<String> paths = result.keys(); paths.hasNext(); ) {
                String path = paths.next();
                JSONObject values = result.optJSONObject(path);
                // A path whose value is not a JSON object is skipped, not stored empty.
                if (values == null) {
                    continue;
                }
                // LinkedHashMap keeps the names in the order the JSON iterator gave them.
                Map<String, String> parms = new LinkedHashMap<>();
                for (Iterator<String> names = values.keys(); names.hasNext(); ) {
                    String name = names.next();
                    parms.put(name, values.optString(name));
                }
                response.instParmList.put(path, parms);
            }
        }
        return response;
    }

    public Map<String, Map<String, String>> getInstParmList() {
        return instParmList;
    }
}
