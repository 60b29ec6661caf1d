/*
 * Runs the TF card list query at most once while a flag on the TFQueryRsyncHelper singleton stays
 * set: a call that finds the flag set returns at once. Otherwise it sets the flag, fills a
 * TFQueryBean from the JSON parameters, and copies the encryption mode and MAC onto the helper. It
 * then builds a TFQueryRsyncManager and initialises its rsync task with the activity.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.app.Activity;

import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncManager;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.bean.TFQueryBean;

import com.tencent.mars.xlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TFListQueryUtil {

    private static final String TAG = "TFListQueryUtil";

    /**
     * Get a list of TF card videos
     * <p>
     * data struct:
     * {
     * "mode": 0,
     * "encryptMethod": 0,
     * "enable": false,
     * "storageType": 0,
     * "trigger": 0,
     * "quality": 0,
     * "ethMac": "",
     * "rsyncIp": "",
     * "rsyncPort": 0,
     * "model": "",
     * "deviceAccessProtocol":1
     * }
     */
    public void queryTFVideoList(String queryParam, String localPath, String params, Activity activity) {
        TFQueryRsyncHelper tfQueryRsyncHelper = TFQueryRsyncHelper.getInstance();
        // The flag is set before parsing and never cleared in this method, so every later call
        // returns here until it is set back to false.
        if (tfQueryRsyncHelper.isTFQueryInit()) {
            Log.e(TAG, "TF query is init, so return");
            return;
        }
        tfQueryRsyncHelper.setTFQueryInit(true);

        Log.d(TAG, "queryTFVideoList: params = " + params);
        TFQueryBean tfQueryBean = new TFQueryBean();

        try {
            JSONObject jsonObject = new JSONObject(params);
            // Absent keys take the defaults given here, e.g. params {} gives mode 0, enable false,
            // rsyncPort 0 and deviceAccessProtocol 1.
            tfQueryBean.setMode(jsonObject.optInt("mode", 0));

            tfQueryBean.setEncryptMode(jsonObject.optInt("encryptMethod", 0));

            tfQueryBean.setEnable(jsonObject.optBoolean("enable", false));

            tfQueryBean.setStorageType(jsonObject.optInt("storageType", 0));

            tfQueryBean.setTrigger(jsonObject.optInt("trigger", 0));

            tfQueryBean.setQuality(jsonObject.optInt("quality", 0));

            tfQueryBean.setEthMac(jsonObject.optString("ethMac", ""));

            tfQueryBean.setLocalRsyncIp(jsonObject.optString("rsyncIp", ""));

            tfQueryBean.setLocalRsyncPort(jsonObject.optInt("rsyncPort", 0));

            tfQueryBean.setModel(jsonObject.optString("model", ""));

            tfQueryBean.setDeviceAccessProtocol(jsonObject.optInt("deviceAccessProtocol", 1));

            Log.d(TAG, "======================== queryTFVideoList start ========================");
            Log.d(TAG, "mode = " + tfQueryBean.getMode());
            Log.d(TAG, "encryptMethod = " + tfQueryBean.getEncryptMode());
            Log.d(TAG, "enable = " + tfQueryBean.isEnable());
            Log.d(TAG, "storageType = " + tfQueryBean.getStorageType());
            Log.d(TAG, "trigger = " + tfQueryBean.getTrigger());
            Log.d(TAG, "quality = " + tfQueryBean.getQuality());
            Log.d(TAG, "ethMac = " + tfQueryBean.getEthMac());
            Log.d(TAG, "rsyncIp = " + tfQueryBean.getLocalRsyncIp());
            Log.d(TAG, "rsyncPort = " + tfQueryBean.getLocalRsyncPort());
            Log.d(TAG, "model = " + tfQueryBean.getModel());
            Log.d(TAG, "deviceAccessProtocol = " + tfQueryBean.getDeviceAccessProtocol());
            Log.d(TAG, "========================= queryTFVideoList end =========================");

            // The helper keeps the encryption mode and MAC for code that holds only the singleton;
            // a parse failure skips these lines, so the helper keeps its earlier values.
            tfQueryRsyncHelper.setEncryptMode(tfQueryBean.getEncryptMode());
            tfQueryRsyncHelper.setEthMac(tfQueryBean.getEthMac());
        } catch (JSONException e) {
            // Only the parse of the whole string throws; the flag stays set and the manager below
            // is still built.
            e.printStackTrace();
        }

        // The manager gets the bean even after a parse failure and starts from the query string
        // and local path given.
        TFQueryRsyncManager tfQueryRsyncManager = new TFQueryRsyncManager(tfQueryBean, queryParam, localPath);
        tfQueryRsyncManager.initRsyncTask(activity);
    }
}
