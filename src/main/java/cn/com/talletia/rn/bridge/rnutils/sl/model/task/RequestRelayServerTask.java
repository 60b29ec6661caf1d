/*
 * Runnable that asks the cloud for a device's relay server address and port, writes them into a
 * ServerBean, and counts down a shared CountDownLatch once the request completes. run picks the
 * endpoint by deviceAccessType: 1 sends a GET to the v3 local-storage sync channel API, and 2
 * sends a POST to the scpv2 one with a client id and an access token. Both branches wrap the same
 * RequestRelayServerListener in a ResponseHandler. The listener fills the bean on success and
 * counts down on success or error.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model.task;

import android.text.TextUtils;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.rn.bridge.rnutils.sl.cloundrequet.CloudRequest;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ServerBean;

import com.tencent.mars.xlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ServerAPI;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求relayServer的任务
 * 结果通过{@link ResponseHandler}回调，在{@link RequestRelayServerListener}中解析
 */
public class RequestRelayServerTask implements Runnable {
    private final static String TAG = "RequestRelayServerTask";

    /**
     * Key of the token in MMKV storage, read when the SDK holds none.
     */
    private final static String ACCESS_TOKEN = "access_token";
    /**
     * 请求结束时，返回数据时填充的bean
     */
    private final ServerBean serverBean;
    /**
     * 计数器：每个请求返回结束后，将调用此部分的countDown，当所有请求结束后，主线程被唤醒，继续执行
     */
    private final CountDownLatch latch;
    /**
     * 设备vsid
     */
    private final String devId;
    /**
     * 设备接入方式
     */
    private final int deviceAccessType;

    public RequestRelayServerTask(CountDownLatch latch, ServerBean serverBean, String devId, int deviceAccessType) {
        this.latch = latch;
        this.serverBean = serverBean;
        this.devId = devId;
        this.deviceAccessType = deviceAccessType;
    }

    /**
     * run方法内部执行网络请求
     */
    @Override
    public void run() {
        RequestRelayServerListener listener = new RequestRelayServerListener();
        // Only the values 1 and 2 send a request. For any other value, run returns without a
        // request and this task never counts the latch down.
        if (deviceAccessType == 1) {
            Map<String, String> params = new HashMap<>();
            params.put("oid", devId);
            params.put("type", "rsync");
            // The listener only parses data when its api argument equals one of the two path
            // literals used here. If a path is changed, change both places, or the bean stays
            // unfilled while the latch still counts down.
            ResponseHandler responseHandler = new ResponseHandler(new ZResponse("/api/v3/get-local-stor-sync-channel", false, listener));
            // 发送网络请求
            CloudRequest.getInstance()
                    .sendCloudGetRequest(ServerAPI.getHOSTNAME() + "/api/v3/get-local-stor-sync-channel", params, responseHandler);
        } else if (deviceAccessType == 2) {
            String clientId = ZTELib.getInstence().getClientID();
            // The SDK token is preferred. When it is empty, the token is reloaded from MMKV and
            // written back with setAccessToken.
            String accessToken = ZTEHomecareSDK.getAccessToken();
            if (TextUtils.isEmpty(accessToken)) {
                accessToken = MmkvUtils.INSTANCE.getString(ACCESS_TOKEN, "", "", null);
                ZTEHomecareSDK.setAccessToken(accessToken);
            }
            Map<String, String> params = new HashMap<>();
            params.put("client_id", clientId);
            params.put("oid", devId);
            params.put("type", "1");

            // The token travels as an Access-Token header. A JSONException here leaves the header
            // empty, but the request is still sent.
            JSONObject header = new JSONObject();
            try {
                header.put("Access-Token", accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ResponseHandler responseHandler = new ResponseHandler(new ZResponse("/api/scpv2/devices/mgt/getLocalStorSyncChannel", false, listener));
            // 发送网络请求
            CloudRequest.getInstance()
                    .sendCloudPostRequest(ServerAPI.getHOSTNAME() + "/api/scpv2/devices/mgt/getLocalStorSyncChannel", params, header, responseHandler);
        }
    }

    /**
     * 请求结果的回调Listener
     */
    public class RequestRelayServerListener implements ResponseListener {
        private RequestRelayServerListener() {
        }

        @Override
        public void onSuccess(String api, Object data) {
            Log.d(TAG, "RequestRelayServerListener: onSuccess");
            // data is cast to JSONObject. A failed cast or a missing result is caught and leaves
            // the bean unset. A missing relayserver or port gives "" and 0.
            if ("/api/v3/get-local-stor-sync-channel".equals(api) || "/api/scpv2/devices/mgt/getLocalStorSyncChannel".equals(api)) {
                try {
                    JSONObject objJson = ((JSONObject) data).getJSONObject("result");
                    serverBean.setIp(objJson.optString("relayserver", ""));
                    serverBean.setPort(objJson.optInt("port", 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Counted down for every success callback, including replies for other paths and
            // replies that fail to parse.
            latch.countDown();
        }

        @Override
        public void onError(String api, int code, String msg) {
            Log.e(TAG, "RequestRelayServerListener: onError");
            // Failure leaves the bean untouched, so the waiter sees the values it had before.
            latch.countDown();
        }
    }

}
