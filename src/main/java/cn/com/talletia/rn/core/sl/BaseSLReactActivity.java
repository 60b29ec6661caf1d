/*
 * Reports this activity's lifecycle to AppStatusService, but only while getComponentNameSL()
 * matches the camera plugin name: onResume sends 1 (shown), onStop sends 2 (hidden) and onDestroy
 * sends 3 (destroyed). Each report is keyed by this instance's toString(), so the service can tell
 * separate activity instances apart.
 */
package cn.com.talletia.rn.core.sl;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.core.BaseReactActivity;

public class BaseSLReactActivity extends BaseReactActivity {
    public static final String TAG = "BaseSLReactActivityFTTRELIFE";
    public boolean appOpened = false;
    public Bundle rnDeviceParam;//获取设备信息

    /**
     * Re-reads getComponentNameSL() on every call rather than caching it, so the check follows
     * whatever that method returns at the moment; it also logs both values.
     */
    public boolean isCameraPlugin() {
        boolean res = "com.talletia.smarthome.camera".equals(getComponentNameSL());
        Log.d(TAG, "isCameraPlugin:" + getComponentNameSL() + "--res:" + res);

        return res;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // 3: destroyed
        if (isCameraPlugin()) {
            AppStatusService.getInstance().changeAppStatus(BaseSLReactActivity.this.toString(), 3);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // 1: shown
        if (isCameraPlugin()) {
            AppStatusService.getInstance().changeAppStatus(BaseSLReactActivity.this.toString(), 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // 2: hidden
        if (isCameraPlugin()) {
            AppStatusService.getInstance().changeAppStatus(BaseSLReactActivity.this.toString(), 2);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
