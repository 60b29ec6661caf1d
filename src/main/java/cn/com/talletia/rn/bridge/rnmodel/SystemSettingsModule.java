/*
 * Gives JavaScript checks and shortcuts for Wi-Fi and location settings. The Wi-Fi methods resolve
 * their promises straight away. For location, openLocationService stores its promise, and
 * openLocationSettings either resolves it at once or opens a settings screen with
 * REQUEST_LOCATION_CODE. The ActivityEventListener added in the constructor then resolves the
 * promise with a fresh location check when that screen returns.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.talletia.android.util.SystemSettingsUtils;
import cn.com.talletia.framework.data.logger.ZLogger;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mars.xlog.Log;

import pub.devrel.easypermissions.EasyPermissions;

public class SystemSettingsModule extends ReactContextBaseJavaModule {

    /**
     * onActivityResult matches results against this code; results with other request codes are
     * ignored.
     */
    private static final int REQUEST_LOCATION_CODE = 10;
    private static final String TAG = "SystemSettingsModule";

    public SystemSettingsModule(ReactApplicationContext context) {
        super(context);

        addActivityEventListener(context);
    }

    @NonNull
    @Override
    public String getName() {
        return "SystemSettingsModule";
    }

    @ReactMethod
    public void isWifiOpened(Promise promise) {
        ZLogger.INSTANCE.d(TAG,"isWifiOpened",null);
        // A null WifiManager leaves the result false.
        WifiManager wifiManager = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isEnabled = false;
        if (wifiManager != null) {
             int wifiState = wifiManager.getWifiState();
             ZLogger.INSTANCE.d(TAG,"isWifiOpened:"+wifiState,null);
             // A radio that is still turning on counts as open; for example ENABLING gives true,
             // while DISABLING gives false.
             if(wifiState == WifiManager.WIFI_STATE_ENABLED||wifiState==WifiManager.WIFI_STATE_ENABLING){
                 isEnabled = true;
             }
        }
        promise.resolve(isEnabled);
    }
    @ReactMethod
    public void isLocServiceEnable(Promise promise) {
        promise.resolve(SystemSettingsUtils.isLocServiceEnable(getReactApplicationContext()));
    }

    /**
     * Holds the promise of the latest openLocationService call. It is resolved at once when
     * location is already on or no activity can receive a result, otherwise in onActivityResult.
     */
    public Promise openLocationPromise;
    @ReactMethod
    public void openLocationService(Promise promise) {
        ZLogger.INSTANCE.d(TAG,"openLocationService",null);
        // The promise must be stored before openLocationSettings, which reads the field. A later
        // call replaces it, so only the newest promise is resolved from onActivityResult.
        openLocationPromise = promise;
        openLocationSettings();
    }

    /**
     * Returns true when a settings screen was opened (the promise is left for later unless no
     * activity can receive a result), and false when location was already on and the promise was
     * resolved here.
     */
    private boolean openLocationSettings() {
        boolean shouldAwait;
        if (!SystemSettingsUtils.isLocServiceEnable(getReactApplicationContext())) {
            Intent intent;
            // On Android 12 (S) and above the general settings screen is opened instead of the
            // location source screen.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                intent = new Intent(Settings.ACTION_SETTINGS);
            }else{
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
            // With an activity, the result comes back through the listener. Without one, the
            // screen is started in a new task that returns no result, so the promise resolves
            // false at once.
            if (getCurrentActivity() != null) {
                getCurrentActivity().startActivityForResult(intent, REQUEST_LOCATION_CODE);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(intent);
                if (this.openLocationPromise != null) {
                    this.openLocationPromise.resolve(false);
                    this.openLocationPromise = null;
                }
            }
            shouldAwait = true;
        }else {
            // If location is already on, no screen is opened and the caller gets true right away.
            if (this.openLocationPromise != null) {
                this.openLocationPromise.resolve(true);
                ZLogger.INSTANCE.d(TAG, "openLocationService return", null);
            }
            shouldAwait = false;
        }
        return shouldAwait;
    }
    
    @ReactMethod
    public void openWiFi(Promise promise){

        ZLogger.INSTANCE.d(TAG,"openWiFi",null);
        WifiManager wifiManager = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isWifiLinked = false;
        try {
            // isWifiEnabled is true only in the ENABLED state, so unlike isWifiOpened, a radio
            // that is still ENABLING is not counted here.
            if(wifiManager.isWifiEnabled()){//wifi已开启 isWifiEnabled,主观认为开启了，状态在开启过程中
                ZLogger.INSTANCE.d(TAG,"openWifi isWifiEnabled:"+true,null);
                isWifiLinked = true;
            }else{//wifi未开启
                if(EasyPermissions.hasPermissions(getReactApplicationContext(),Manifest.permission.CHANGE_WIFI_STATE)){//有权限
                    // The result is whether the enable request was accepted. For apps targeting
                    // Android 10 or later this call returns false, so the promise then resolves
                    // false.
                    isWifiLinked = wifiManager.setWifiEnabled(true);
                    ZLogger.INSTANCE.d(TAG,"openWifi has permission setWifiEnabled:"+isWifiLinked,null);
                }else{//无权限
                    ZLogger.INSTANCE.d(TAG,"openWifi no permission setWifiEnabled:"+false,null);
                    isWifiLinked = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "openWifi:"+isWifiLinked );
        }
        ZLogger.INSTANCE.d(TAG,"openWifi:"+isWifiLinked,null);
        promise.resolve(isWifiLinked);
    }

    @ReactMethod
    public void startWifiActivity(){
        Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.startActivity(mIntent);
        } else {
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(mIntent);
        }
    }

    private void addActivityEventListener(ReactApplicationContext context) {
        // The listener receives every activity result in this React context, hence the
        // request-code switch. The promise is resolved with a new location check rather than with
        // resultCode.
        context.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
                ZLogger.INSTANCE.d(TAG, "onActivityResult--requestCode:" + requestCode + "--resultCode:" + resultCode, null);
                switch (requestCode) {
                    case REQUEST_LOCATION_CODE:
                        if (openLocationPromise != null) {
                            openLocationPromise.resolve(SystemSettingsUtils.isLocServiceEnable(context));
                        }
                        break;
                }
            }

            @Override
            public void onNewIntent(Intent intent) {
                // Only logs; new intents play no part in the location flow.
                ZLogger.INSTANCE.d(TAG,"onNewIntent",null);
            }
        });
    }
}
