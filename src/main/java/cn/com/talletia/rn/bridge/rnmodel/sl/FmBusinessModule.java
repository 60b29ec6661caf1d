/*
 * Passes an access token from JavaScript to the imported SDK's static setAccessToken. It then
 * writes a line to both the xlog and logcat logs, recording only the method name and never the
 * token itself.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mars.xlog.Log;

import lib.zte.homecare.ZTEHomecareSDK;

public class FmBusinessModule extends ReactContextBaseJavaModule {

    private static final String TAG = "FmBusinessModule";

    @NonNull
    @Override
    public String getName() {
        return "FmBusinessModule";
    }

    public FmBusinessModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setToken(String accessToken) {
        ZTEHomecareSDK.setAccessToken(accessToken);
        Log.d(TAG, "setToken");
        android.util.Log.d(TAG, "setToken");
    }
}
