/*
 * Answers a JavaScript callback with 1 when the device with the given id is reported online in a
 * device-list response, and with 0 in every other handled case. onError always answers 0.
 * onSuccess handles only the query-list path, reads the devices array from either a result wrapper
 * or the bare response, and stops at the first entry whose oid matches devId. Each branch invokes
 * the callback once, which matters because a React Native Callback can be invoked only once.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.listener.camraonline;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;

import lib.zte.homecare.okhttp.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraOnlineResponseListener implements ResponseListener {
    private static final String TAG = "CameraOnlineResponseListener";

    private final String devId;

    private final Callback callBack;

    public CameraOnlineResponseListener(String devId, Callback callBack) {
        this.devId = devId;
        this.callBack = callBack;
    }

    @Override
    public void onError(String path, int code, String message) {
        Log.d("CameraOnlineResponseListener", "onError");
        this.callBack.invoke(new Object[] { Integer.valueOf(0) });
    }

    @Override
    public void onSuccess(String path, Object response) {
        // For any other path the callback is not invoked at all.
        if ("/api/device-manage/ztelife2.0/query-list".equals(path)) {
            JSONObject responseObject = (JSONObject)response;
            Log.d("CameraOnlineResponseListener", "onSuccess: obj = " + responseObject);
            try {
                JSONObject resultObject = responseObject;
                // Accepts both a response wrapped in result and one with devices at the top level.
                if (responseObject.has("result"))
                    resultObject = responseObject.getJSONObject("result");
                Log.d("CameraOnlineResponseListener", "resultObject = " + resultObject);
                if (resultObject.has("devices")) {
                    JSONArray devices = resultObject.getJSONArray("devices");
                    int i = 0;
                    while (true) {
                        if (i < devices.length()) {
                            JSONObject jsonObject = devices.getJSONObject(i);
                            Log.d("CameraOnlineResponseListener", "device = " + jsonObject);
                            // A missing oid becomes the empty string and a missing onlineStatus
                            // counts as false, so an entry without a status never reports online.
                            String oid = jsonObject.optString("oid", "");
                            boolean onlineStatus = jsonObject.optBoolean("onlineStatus", false);
                            // The first matching entry decides the answer. For example, with devId
                            // "A" and devices [{oid "A", onlineStatus false}, {oid "A",
                            // onlineStatus true}], the callback gets 0.
                            if (oid.equals(this.devId)) {
                                Log.d("CameraOnlineResponseListener", "nowOnlineStatus = " + onlineStatus);
                                if (onlineStatus) {
                                    this.callBack.invoke(new Object[] { Integer.valueOf(1) });
                                    return;
                                }
                                this.callBack.invoke(new Object[] { Integer.valueOf(0) });
                                return;
                            }
                            i++;
                            continue;
                        }
                        // When no entry matches devId, the loop ends and the camera counts as
                        // offline.
                        break;
                    }
                }
                // Also reached when the devices key is absent, which again gives 0.
                this.callBack.invoke(new Object[] { Integer.valueOf(0) });
            } catch (JSONException e) {
                e.printStackTrace();
                this.callBack.invoke(new Object[] { Integer.valueOf(0) });
            }
        }
    }
}
