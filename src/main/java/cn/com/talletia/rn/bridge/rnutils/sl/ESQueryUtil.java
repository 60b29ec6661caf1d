/*
 * Runs recording-file queries for one storage type by feeding JSON parameters into a shared
 * ESQueryBean and then asking an ESQueryManager for the result string. The bean is created once
 * and handed to the manager in the constructor. Filling it in place is the only way parameters
 * reach the manager, so each query must update the bean before it asks for the result. The query
 * and delete methods are synchronized on the instance, so one caller's bean update and query
 * cannot interleave with another's. The type given at construction picks the log tag and is passed
 * to the manager; queryNASFiles and queryTFFiles run the same steps.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.esquery.ESQueryHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.ESQueryManager;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.bean.ESQueryBean;

import com.tencent.mars.xlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESQueryUtil {
    /**
     * Chosen from the type: 0 gives the TF card tag and any other value, such as 1, gives the NAS
     * tag.
     */
    private final String TAG;
    /**
     * The same instance the manager holds; updateQueryBean changes its fields rather than passing
     * values along.
     */
    private final ESQueryBean bean;
    private final ESQueryManager manager;

    public ESQueryUtil(int type,
                       Context context,
                       ESQueryHelper helper){
        // 0 为 TF 卡，其余为 NAS
        TAG = (type == 0)
                ?   "TFCardQueryUtil" : "NASQueryUtil";
        bean = new ESQueryBean();
        manager = new ESQueryManager(type, context, bean, helper);
    }

    /**
     * Missing keys take defaults: empty strings, false for needSendQuery, 2 for deviceAccessType,
     * 101 for pullFilesMode and 0 for the other numbers. If the JSON cannot be parsed, the
     * exception is caught before any field is set, so the bean keeps the values from the previous
     * call and the query still runs on them.
     */
    private void updateQueryBean(String info){
        Log.d(TAG, "updateQueryBean");
        try {
            JSONObject jsonObject = new JSONObject(info);
            bean.setDevId(jsonObject.optString("oid", ""));
            bean.setAuthKey(jsonObject.optString("authKey", ""));
            bean.setSelectedDate(jsonObject.optString("selectedDate", ""));
            bean.setEncryptMode(jsonObject.optInt("encryptMethod", 0));
            bean.setStorageType(jsonObject.optInt("storageType", 0));
            bean.setDeviceModel(jsonObject.optString("deviceModel", ""));
            bean.setDeviceAccessType(jsonObject.optInt("deviceAccessType", 2));
            bean.setLocalRsyncIp(jsonObject.optString("localRsyncIp", ""));
            bean.setLocalRsyncPort(jsonObject.optInt("localRsyncPort", 0));
            bean.setNeedSendQuery(jsonObject.optBoolean("needSendQuery", false));
            bean.setVideoRecordMode(jsonObject.optInt("videoRecordMode", 0));
            bean.setPullFilesMode(jsonObject.optInt("pullFilesMode", 101));

            Log.d(TAG, "======================== updateTFQueryBean start ========================");
            Log.d(TAG, "devId = " + bean.getDevId());
            // Only whether the auth key is empty is logged, never its value.
            Log.d(TAG, "authKey isEmpty = " + (bean.getAuthKey() == null || bean.getAuthKey().isEmpty()));
            Log.d(TAG, "selectedDate = " + bean.getSelectedDate());
            Log.d(TAG, "encryptMethod = " + bean.getEncryptMode());
            Log.d(TAG, "storageType = " + bean.getStorageType());
            Log.d(TAG, "deviceModel= " + bean.getDeviceModel());
            Log.d(TAG, "deviceAccessType = " + bean.getDeviceAccessType());
            Log.d(TAG, "localRsyncIp = " + bean.getLocalRsyncIp());
            Log.d(TAG, "localRsyncPort = " + bean.getLocalRsyncPort());
            Log.d(TAG, "needSendQuery = " + bean.isNeedSendQuery());
            Log.d(TAG, "videoRecordMode = " + bean.getVideoRecordMode());
            Log.d(TAG, "pullFilesMode = " + bean.getPullFilesMode());
            Log.d(TAG, "========================= updateTFQueryBean end =========================");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clear(){
        Log.d(TAG, "clear");
        // Delegates straight to the manager and leaves the bean's current values untouched.
        manager.clear();
    }

    public synchronized void deleteFiles(String files) {
        Log.d(TAG, "deleteVideos: files = " + files);
        manager.deleteLocalFiles(files);
    }

    public synchronized String queryNASFiles(Context context, String params) {
        Log.d(TAG, "queryNASFiles");
        // The bean has to be refreshed before the manager reads it, so these two steps must keep
        // this order.
        updateQueryBean(params);
        return manager.getQueryResult(context);
    }

    public synchronized String queryTFFiles(Context context, String params) {
        Log.d(TAG, "queryTFFiles");
        // Same steps as queryNASFiles; the storage kind comes from the type given at construction,
        // not from which method is called.
        updateQueryBean(params);
        return manager.getQueryResult(context);
    }
}
