/*
 * Declares calls that take a whole url plus query parameters. Each returns a wrapped call that the
 * caller runs on its own thread or queues; operateGetArray is for replies that are JSON arrays.
 */
package lib.zte.homecare.net.cloud.common;

import com.google.gson.JsonObject;

import java.util.Map;

import lib.zte.homecare.net.cloud.CloudCall;
import lib.zte.homecare.net.cloud.CloudCallArray;

/**
 * Calls on any path with query parameters.
 */
public interface CloudRpcWithQuery {
    CloudCall operateDelete(String url, Map<String, String> queries);

    CloudCall operateGet(String url, Map<String, String> queries);

    CloudCallArray operateGetArray(String url, Map<String, String> queries);

    CloudCall operatePut(String url, Map<String, String> queries, JsonObject jsonObject);
}
