/*
 * Runnable that asks a device for its directory index, stores the returned string in a DirIdxBean,
 * and counts down a shared CountDownLatch when done. run builds a method request with the bean's
 * subType and empty params, then sends it through ModelZLink2Device. RequestDirIdxCallback handles
 * the reply on the network callback thread. A waiter should read the bean only after await
 * returns, because the content is written from that other thread.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model.task;

import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelZLink2Device;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.DirIdxBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ModelBean;

import com.tencent.mars.xlog.Log;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求目录索引的任务
 */
public class RequestDirIdxTask implements Runnable {
    private final static String TAG = "RequestDirIdxTask";
    /**
     * 发送请求时的业务bean
     */
    private final ModelBean modelBean;
    /**
     * 请求结束时，返回数据时填充的bean
     */
    private final DirIdxBean dirIdxBean;
    /**
     * 计数器：每个请求返回结束后，将调用此部分的countDown，当所有请求结束后，主线程被唤醒，继续执行
     */
    private final CountDownLatch latch;

    public RequestDirIdxTask(CountDownLatch latch, ModelBean modelBean, DirIdxBean dirIdxBean) {
        this.latch = latch;
        this.modelBean = modelBean;
        this.dirIdxBean = dirIdxBean;
    }

    /**
     * run方法内部执行网络请求
     */
    @Override
    public void run() {
        // 生成网络请求json
        String json = ModelHelper.getRequestJsonOfExec(
                modelBean.getAuthKey(), ModelConstant.MODEL_REQUEST_TYPE_METHOD, modelBean.getSubType(), modelBean.getServiceName(), new HashMap<>());
        // 发送网络请求
        ModelZLink2Device.getInstance()
                .sendCmdFromRemote(modelBean.getDevId(), json, ModelConstant.MODEL_REQUEST_TYPE_METHOD, new RequestDirIdxCallback());
    }

    /**
     * 请求结果的回调Callback
     */
    public class RequestDirIdxCallback implements ModelZLink2Device.ZLink2Callback {
        /**
         * Private constructor: only the enclosing task creates the callback, which ties each
         * callback to that task's latch and bean.
         */
        private RequestDirIdxCallback() {
        }

        @Override
        public void onResult(String json) {
            Log.d(TAG, "RequestDirIdxCallback: onResult, json = " + json);
            try {
                // Expected reply: {"result":{"services":[{"params":{"dirIndex":"..."}}]}}; only
                // the first service is read. A missing dirIndex stores an empty string. A missing
                // result, services or params throws and leaves the bean untouched.
                JSONObject objJson = new JSONObject(json);
                JSONArray services = objJson.getJSONObject("result").getJSONArray("services");
                JSONObject service = services.getJSONObject(0);
                JSONObject params = service.getJSONObject("params");
                String dirIndexContent = params.optString("dirIndex", "");
                Log.d(TAG, "RequestDirIdxCallback: dirIndexContent = " + dirIndexContent);
                dirIdxBean.setContent(dirIndexContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counted down outside the try, so a reply that fails to parse still releases the
            // waiter.
            latch.countDown();
        }

        @Override
        public void onError(int code, String message) {
            Log.e(TAG, "RequestDirIdxCallback: onError");
            // The error code is ignored; the bean keeps whatever content it had before.
            latch.countDown();
        }
    }

}
