/*
 * Runnable that reads one device property, status, for the service named in the ModelBean and
 * records in a StatusBean whether it reports the normal value. run builds a propertyGet request
 * whose params array is ["status"] and sends it with the service code suffix propertyGet.
 * RequestESStatusCallback parses the reply on the network thread and sets the flag. It counts down
 * the shared latch on success, on parse failure and on error alike.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model.task;

import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelZLink2Device;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ModelBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.StatusBean;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求ES状态的任务
 */
public class RequestESStatusTask implements Runnable {
    private final static String TAG = "RequestESStatusTask";
    /**
     * 发送请求时的业务bean
     */
    private final ModelBean modelBean;
    /**
     * 请求结束时，返回数据时填充的bean
     */
    private final StatusBean statusBean;
    /**
     * 计数器：每个请求返回结束后，将调用此部分的countDown，当所有请求结束后，主线程被唤醒，继续执行
     */
    private final CountDownLatch latch;

    public RequestESStatusTask(CountDownLatch latch, ModelBean modelBean, StatusBean statusBean) {
        this.latch = latch;
        this.modelBean = modelBean;
        this.statusBean = statusBean;
    }

    /**
     * run方法内部执行网络请求
     */
    @Override
    public void run() {
        // 生成网络请求json
        String json = ModelHelper.getRequestJsonOfExec(
                modelBean.getAuthKey(), ModelConstant.MODEL_REQUEST_TYPE_GET, modelBean.getServiceName(), new String[]{"status"});
        // 发送网络请求
        ModelZLink2Device.getInstance()
                .sendCmdFromRemote(modelBean.getDevId(), json, ModelConstant.MODEL_REQUEST_TYPE_GET, new RequestESStatusCallback());
    }

    /**
     * 请求结果的回调Callback
     */
    public class RequestESStatusCallback implements ModelZLink2Device.ZLink2Callback {
        /**
         * Only the enclosing task creates this callback, which ties it to that task's latch and
         * bean.
         */
        private RequestESStatusCallback() {
        }

        @Override
        public void onResult(String json) {
            Log.d(TAG, "RequestESStatusCallback: onResult, json = " + json);
            try {
                // Expected reply: {"result":{"services":[{"params":{"status":N}}]}}; only the
                // first service is read. A missing status defaults to 0 and so records false. A
                // missing result, services or params throws and skips the setter.
                JSONObject objJson = new JSONObject(json);
                JSONArray services = objJson.getJSONObject("result").getJSONArray("services");
                JSONObject service = services.getJSONObject(0);
                JSONObject params = service.getJSONObject("params");
                int status = params.optInt("status", 0);
                Log.d(TAG, "RequestESStatusCallback: status = " + status);
                // es status 2为正常可用
                boolean statusIsNormal = (status == 2);
                statusBean.setStatusIsNormal(statusIsNormal);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so a malformed reply still releases the waiter.
            latch.countDown();
        }

        @Override
        public void onError(int code, String message) {
            Log.e(TAG, "RequestESStatusCallback: onError");
            // No setter runs on error, so the flag keeps its previous value, which is false for a
            // new StatusBean.
            latch.countDown();
        }
    }

}
