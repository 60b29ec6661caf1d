/*
 * Declares home-host calls addressed by path, without query parameters. Each returns a wrapped
 * call that runs on the calling thread or is queued; operateGetArray is for replies that are JSON
 * arrays.
 */
package lib.zte.homecare.net.cloud.homehost;

import com.google.gson.JsonObject;

import lib.zte.homecare.net.cloud.CloudCall;
import lib.zte.homecare.net.cloud.CloudCallArray;

/**
 * Calls on the home-host service by path.
 */
public interface CloudRpcHomeHost {
    CloudCall operateGet(String path);

    CloudCallArray operateGetArray(String path);

    CloudCall operatePost(String path, JsonObject params);

    CloudCall operateDelete(String path);

    CloudCall operatePut(String path, JsonObject params);
}
