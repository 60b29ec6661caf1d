/*
 * Runnable that asks a device for its file index for one date, stores the returned string in a
 * FileIdxBean, and then counts down a shared CountDownLatch. run puts the date into a params map,
 * builds a method request with the bean's subType through ModelHelper, and sends it through
 * ModelZLink2Device. RequestFileIdxCallback parses the reply on the network callback thread. The
 * flow is the same as in RequestDirIdxTask, except for the date parameter and the fileIndex reply
 * field.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model.task;

import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.model.ModelZLink2Device;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.FileIdxBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ModelBean;

import com.tencent.mars.xlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求文件索引的任务
 */
public class RequestFileIdxTask implements Runnable {
    private final static String TAG = "RequestFileIdxTask";
    /**
     * 发送请求时的业务bean
     */
    private final ModelBean modelBean;
    /**
     * 请求结束时，返回数据时填充的bean
     */
    private final FileIdxBean fileIdxBean;
    /**
     * 计数器：每个请求返回结束后，将调用此部分的countDown，当所有请求结束后，主线程被唤醒，继续执行
     */
    private final CountDownLatch latch;
    /**
     * 请求体中需要的日期字段
     */
    private final String date;

    /**
     * All four arguments are stored as given. The latch must be the one the waiter awaits, since
     * this task counts it down once when its request ends.
     */
    public RequestFileIdxTask(CountDownLatch latch, ModelBean modelBean, FileIdxBean fileIdxBean, String date) {
        this.latch = latch;
        this.modelBean = modelBean;
        this.fileIdxBean = fileIdxBean;
        this.date = date;
    }

    /**
     * run方法内部执行网络请求
     */
    @Override
    public void run() {
        // Example: date "X" yields "params":{"date":"X"} inside the single services entry.
        Map<String, String> params = new HashMap<>();
        params.put("date", date);
        // 生成网络请求json
        String json = ModelHelper.getRequestJsonOfExec(
                modelBean.getAuthKey(), ModelConstant.MODEL_REQUEST_TYPE_METHOD, modelBean.getSubType(), modelBean.getServiceName(), params);
        // 发送网络请求
        ModelZLink2Device.getInstance()
                .sendCmdFromRemote(modelBean.getDevId(), json, ModelConstant.MODEL_REQUEST_TYPE_METHOD, new RequestFileIdxCallback());
    }

    /**
     * 请求结果的回调Callback
     */
    public class RequestFileIdxCallback implements ModelZLink2Device.ZLink2Callback {
        private RequestFileIdxCallback() {
        }

        @Override
        public void onResult(String json) {
            Log.d(TAG, "RequestFileIdxCallback: onResult, json = " + json);
            try {
                // Expected reply: {"result":{"services":[{"params":{"fileIndex":"..."}}]}}; only
                // the first service is read. A missing fileIndex stores an empty string. A missing
                // result, services or params throws and leaves the bean unchanged. The full
                // content is logged, so a large index produces a large log line.
                JSONObject objJson = new JSONObject(json);
                JSONArray services = objJson.getJSONObject("result").getJSONArray("services");
                JSONObject service = services.getJSONObject(0);
                JSONObject params = service.getJSONObject("params");
                String fileIndexContent = params.optString("fileIndex", "");
                Log.d(TAG, "RequestFileIdxCallback: fileIndexContent = " + fileIndexContent);
                Log.d(TAG, "RequestFileIdxCallback: fileIndexContent.length = " + fileIndexContent.length());
                fileIdxBean.setContent(fileIndexContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counted down after the try, so a parse failure still releases the waiter.
            latch.countDown();
        }

        @Override
        public void onError(int code, String message) {
            Log.e(TAG, "RequestFileIdxCallback: onError");
            // The error code and message are ignored; the bean keeps whatever content it had
            // before.
            latch.countDown();
        }
    }

}
