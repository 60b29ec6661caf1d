package lib.zte.homecare.net.cloud;

import java.util.HashMap;
import java.util.Map;

import lib.zte.homecare.ZTEHomecareSDK;

/**
 * Builds the headers of an RPC call from the SDK's current session: the bearer token, the user
 * agent and the JSON content type.
 */
public class CloudRpcBuilder {
    private final Map<String, String> headers = new HashMap<>();

    public static CloudRpcBuilder createHeader() {
        CloudRpcBuilder builder = new CloudRpcBuilder();
        builder.headers.put("Authorization", "Bearer " + ZTEHomecareSDK.getAccessToken());
        builder.headers.put("User-Agent", ZTEHomecareSDK.getUserAgent());
        builder.headers.put("Content-Type", "application/json;charset=utf-8");
        return builder;
    }

    public Map<String, String> toMap() {
        return new HashMap<>(headers);
    }
}
