/*
 * Builds the JSON request strings for SL service calls: an outer object with authKey and a
 * one-element services array whose single entry carries type, serviceName, subType in the map
 * overload, and params. The task classes pass the result as content to
 * ModelZLink2Device.sendCmdFromRemote, which nests it as the params of the remote message. Each
 * call builds fresh objects, so the two overloads share no state.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SL模块Model的辅助类
 */
public class ModelHelper {

    /**
     * 根据给定的参数，生成SL模块的请求json
     */
    public static synchronized String getRequestJsonOfExec(String authKey, String type, String serviceName, String[] params) {
        // Example: (k, "propertyGet", "Nas", {"status"}) yields
        // {"authKey":"k","services":[{"type":"propertyGet","serviceName":"Nas","params":["status"]}]}.
        // params must be non-null or the for-each loop throws.
        Gson gson = new Gson();
        JsonObject request = new JsonObject();
        request.addProperty("authKey", authKey);

        JsonArray services = new JsonArray();

        JsonObject service = new JsonObject();
        service.addProperty("type", type);
        service.addProperty("serviceName", serviceName);

        JsonArray paramArr = new JsonArray();

        for (String param : params) {
            paramArr.add(param);
        }
        service.add("params", paramArr);
        services.add(service);
        request.add("services", services);
        return gson.toJson(request);
    }

    /**
     * 根据给定的参数，生成SL模块的请求json
     */
    public static synchronized String getRequestJsonOfExec(String authKey, String type, String subType, String serviceName, Map<String, String> params) {
        // Unlike the array overload, params becomes a JSON object of key/value pairs and subType
        // is added; an empty map gives "params":{}. If a put throws, the partly built request is
        // still returned.
        JSONObject request = new JSONObject();
        try {
            request.put("authKey", authKey);

            JSONArray services = new JSONArray();

            JSONObject service = new JSONObject();
            service.put("type", type);
            service.put("subType", subType);
            service.put("serviceName", serviceName);

            JSONObject paramJsonObject = new JSONObject();
            for (Map.Entry<String,String> entry:params.entrySet()){
                paramJsonObject.put(entry.getKey(), entry.getValue());
            }

            service.put("params", paramJsonObject);
            services.put(service);
            request.put("services", services);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

}
