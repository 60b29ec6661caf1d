/*
 * Turns a JSON parameter string into an ESRsyncQueryBean and starts a TFRsyncQueryManager task
 * that fetches the TF card video list for the given query and local path. Keys missing from the
 * JSON take the defaults given in the opt calls. Bad JSON is only printed, and the task still
 * starts with the bean as it stands.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.esquery.ESQueryHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.TFRsyncQueryManager;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.bean.ESRsyncQueryBean;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.controller.RsyncController;

import com.tencent.mars.xlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TFCardRsyncQueryUtil {

    private static final String TAG = "TFCardRsyncQueryUtil";

    /**
     * Get a list of TF card videos
     * <p>
     * data struct:
     * {
     * "isTimeAxisQuery": false,
     * "encryptMethod": 0,
     * "storageType": 0,
     * "ethMac":"",
     * "rsyncIp":"",
     * "rsyncPort":0,
     * "model":"",
     * "deviceAccessType": 2,
     * "downloadAlarmStep":15,
     * "downloadCoverStep":15
     * }
     */
    public void queryVideoList(Context context, ESQueryHelper esQueryHelper
            , String queryParam, String localPath, String params, RsyncController rsyncController) {
        Log.d(TAG, "queryVideoList: params = " + params);

        // Created outside the try, so a parse failure still leaves a bean to hand to the manager.
        ESRsyncQueryBean esRsyncQueryBean = new ESRsyncQueryBean();

        try {
            JSONObject jsonObject = new JSONObject(params);

            // The opt calls return the given default for absent or unconvertible keys, e.g. params
            // {} gives deviceAccessType 2 and both download steps 15.
            esRsyncQueryBean.setTimeAxisQuery(jsonObject.optBoolean("isTimeAxisQuery", false));

            esRsyncQueryBean.setEncryptMode(jsonObject.optInt("encryptMethod", 0));

            esRsyncQueryBean.setStorageType(jsonObject.optInt("storageType", 0));

            esRsyncQueryBean.setEthMac(jsonObject.optString("ethMac", ""));

            esRsyncQueryBean.setLocalRsyncIp(jsonObject.optString("rsyncIp", ""));

            esRsyncQueryBean.setLocalRsyncPort(jsonObject.optInt("rsyncPort", 0));

            esRsyncQueryBean.setModel(jsonObject.optString("model", ""));

            esRsyncQueryBean.setDeviceAccessType(jsonObject.optInt("deviceAccessType", 2));

            esRsyncQueryBean.setDownloadAlarmStep(jsonObject.optInt("downloadAlarmStep", 15));

            esRsyncQueryBean.setDownloadCoverStep(jsonObject.optInt("downloadCoverStep", 15));

            Log.d(TAG, "======================== queryTFVideoList start ========================");
            Log.d(TAG, "isTimeAxisQuery = " + esRsyncQueryBean.isTimeAxisQuery());
            Log.d(TAG, "encryptMethod = " + esRsyncQueryBean.getEncryptMode());
            Log.d(TAG, "storageType = " + esRsyncQueryBean.getStorageType());
            Log.d(TAG, "ethMac = " + esRsyncQueryBean.getEthMac());
            Log.d(TAG, "rsyncIp = " + esRsyncQueryBean.getLocalRsyncIp());
            Log.d(TAG, "rsyncPort = " + esRsyncQueryBean.getLocalRsyncPort());
            Log.d(TAG, "model = " + esRsyncQueryBean.getModel());
            Log.d(TAG, "deviceAccessType = " + esRsyncQueryBean.getDeviceAccessType());
            Log.d(TAG, "downloadAlarmStep = " + esRsyncQueryBean.getDownloadAlarmStep());
            Log.d(TAG, "downloadCoverStep = " + esRsyncQueryBean.getDownloadCoverStep());
            Log.d(TAG, "========================= queryTFVideoList end =========================");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each call builds its own manager and starts its task with the same context.
        TFRsyncQueryManager tfRsyncQueryManager = new TFRsyncQueryManager(context, esQueryHelper, esRsyncQueryBean, queryParam, localPath, rsyncController);

        tfRsyncQueryManager.startRsyncTask(context);
    }

}
