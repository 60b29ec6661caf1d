/*
 * Synchronous per-device key-value storage for JavaScript. Every operation targets the store id
 * "camera-" plus devId, so setDevId must be called first. Until then each call logs an error and
 * does nothing, and getStr returns "". The methods are blocking synchronous, so JavaScript gets
 * getStr's value directly. Storage exceptions are printed and swallowed.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.talletia.android.util.MmkvUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mars.xlog.Log;

public class MMKVModule extends ReactContextBaseJavaModule {

    private static final String TAG = "MMKVModule";

    /**
     * Prefix for the store id; for example devId "abc" gives store "camera-abc".
     */
    private static final String PREFIX = "camera-";

    /**
     * Stays null until setDevId. Changing it sends later calls to another store and leaves the old
     * store's data in place.
     */
    private String devId;


    @NonNull
    @Override
    public String getName() {
        return "MMKVModule";
    }

    public MMKVModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setStr(String key, String value) {
        Log.d(TAG, "setStr: key = " + key + ", value = " + value);
        if (TextUtils.isEmpty(devId)) {
            Log.e(TAG, "setStr: devId is empty!");
            return;
        }
        try {
            String finalDevId = PREFIX + devId;
            MmkvUtils.INSTANCE.put(key, value, finalDevId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getStr(String key) {
        Log.d(TAG, "getStr: key = " + key);
        if (TextUtils.isEmpty(devId)) {
            Log.e(TAG, "getStr: devId is empty!");
            // An empty string is also returned for missing keys and on failure, so JavaScript
            // cannot tell those cases apart.
            return "";
        }
        String value = "";
        try {
            String finalDevId = PREFIX + devId;
            value = MmkvUtils.INSTANCE.getString(key, "", finalDevId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void remove(String key) {
        Log.d(TAG, "remove: key = " + key);
        if (TextUtils.isEmpty(devId)) {
            Log.e(TAG, "remove: devId is empty!");
            return;
        }
        try {
            String finalDevId = PREFIX + devId;
            MmkvUtils.INSTANCE.remove(key, finalDevId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void clearAll() {
        Log.d(TAG, "clearAll");
        if (TextUtils.isEmpty(devId)) {
            Log.e(TAG, "clearAll: devId is empty!");
            return;
        }
        try {
            String finalDevId = PREFIX + devId;
            // Clears only the store of the current device id; stores of other devices are
            // untouched.
            MmkvUtils.INSTANCE.clearAll(finalDevId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setDevId(String devId) {
        Log.d(TAG, "setDevId: devId = " + devId);
        // No check is made here; passing null or "" puts the module back in the unset state that
        // the other methods reject.
        this.devId = devId;
    }
}
