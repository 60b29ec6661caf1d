/*
 * Sends GET calls to a camera's host. Each public method puts its arguments into a string map, and
 * send adds the camera's oid, signs the map with the host's access key and appends the result to
 * the host url and api path. The reply goes to the caller's ZResponse through a ResponseHandler.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import okhttp3.Request;

/**
 * Camera calls on the camera's own cloud (host.url), signed with the camera's access key.
 */
public class CameraRequest extends BaseRequest {
    /**
     * The shared instance; getInstence fills it on the first call and returns the same one
     * afterwards.
     */
    public static CameraRequest cameraRequest;

    public static final String GetHostInfo = "/api/v3/get-host-info";
    public static final String ClearNotifyStatus = "/api/v3/clear-notify-status";
    public static final String SetShade = "/api/v3/set-shade";
    public static final String SetAnylock = "/api/v3/set-anylock";

    public static CameraRequest getInstence() {
        if (cameraRequest == null) {
            cameraRequest = new CameraRequest();
        }
        return cameraRequest;
    }

    /**
     * Writes "oid" into the caller's map before the signed query is built, so the oid is part of
     * what is signed. The map must therefore be mutable, and any "oid" the caller set is replaced.
     */
    public final Request send(ZDevHost host, String api, Map<String, String> map, ZResponse res) {
        map.put("oid", host.getOid());
        return sendGetRequest(getServerURL(host.getUrl(), api)
                + ZTELib.getInstence().getBusinessQuery(api, host.getAk(), map), new ResponseHandler(res));
    }

    public Request getCamerHostInfo(@NonNull ZDevHost host, @NonNull ZResponse res) {
        // A fresh HashMap is passed because send writes into it; an immutable empty map would
        // throw on put.
        return send(host, GetHostInfo, new HashMap<>(), res);
    }

    public Request ClearNotifyStaus(@NonNull ZDevHost host, int action, @NonNull ZResponse res) {
        Map<String, String> map = new HashMap<>();
        // The int is sent as decimal text; for example, action 2 becomes "2".
        map.put("action", action + "");
        return send(host, ClearNotifyStatus, map, res);
    }

    public Request setShade(@NonNull ZDevHost host, boolean on, @NonNull ZResponse res) {
        Map<String, String> map = new HashMap<>();
        // Booleans go to the camera as "1" for on and "0" for off.
        map.put("shade", on ? "1" : "0");
        return send(host, SetShade, map, res);
    }

    public Request setAnylock(@NonNull ZDevHost host, boolean on, @NonNull ZResponse res) {
        Map<String, String> map = new HashMap<>();
        map.put("anylock", on ? "1" : "0");
        return send(host, SetAnylock, map, res);
    }
}
