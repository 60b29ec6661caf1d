/*
 * Bridges StartEvent messages posted on EventBus to the JavaScript side, and lets JavaScript store
 * JSON strings through MmkvUtils. The module only receives events between initialize and
 * onCatalystInstanceDestroy, which register and unregister it with EventBus. onEvent picks a path
 * by main start type: gotoMainRN handles the main-screen types and goToNas handles the NAS types.
 * Each path checks which activity is current and which one NasUtils reports as last. It then sets
 * the static startFromLauncher flag and emits "StartEvent" with main_start and sub_start.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.rn.RNServiceActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.launcher.StartEvent;
import com.talletia.smarthome.nas.util.NasUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareModule extends ReactContextBaseJavaModule {

    private static final String TAG = "NAS LauncherSharedModule";

    /**
     * Static, so all instances of this module share it; it is set to true each time a StartEvent
     * is forwarded to JavaScript, and it is public so code outside this class can read it.
     */
    public static boolean startFromLauncher = false;

    /**
     * Returns null when there is no React context, and isMainModule and isNasModule treat that
     * null as a plain false.
     */
    private Activity getCurrentActivity2(){
        if (getReactApplicationContext() != null) {
            return getReactApplicationContext().getCurrentActivity();
        } else {
            Log.d(TAG, "getCurrentActivity2 getReactApplicationContext null");
            return null;
        }
    }

    /**
     * Null fields are skipped by putString, so JavaScript sees an absent key rather than a null
     * value.
     */
    private WritableMap getMapData(StartEvent startEvent) {
        WritableMap writableMap = Arguments.createMap();
        putString(writableMap, "main_start", startEvent.getMainStart());
        putString(writableMap, "sub_start", startEvent.getSubStart());
        return writableMap;
    }

    private void goToNas(StartEvent startEvent){
        Log.d(TAG, "goToNas");
        // The event is forwarded only when the last activity and the current React activity agree:
        // RNServiceActivity with the NAS module, or HomeActivity with the main module. Any other
        // pairing is logged and dropped.
        if (NasUtils.isLastActivity("RNServiceActivity") && isNasModule()) {
            startFromLauncher = true;
            sendEvent("StartEvent", getMapData(startEvent));
        } else if(NasUtils.isLastActivity("HomeActivity") && isMainModule()){
            startFromLauncher = true;
            sendEvent("StartEvent", getMapData(startEvent));
        }else{
            Log.d(TAG, "goToNas error");
        }
    }

    /**
     * Runs only while the current React activity is the home screen; if RNServiceActivity is last,
     * HomeActivity is brought forward before the event is emitted.
     */
    private void gotoMainRN(StartEvent startEvent){
        if (isMainModule()) {
            Log.d(TAG, "gotoMainRN startFromLauncher");
            startFromLauncher = true;
            if (NasUtils.isLastActivity("RNServiceActivity")) {
                startMainActivity();
            }
            sendEvent("StartEvent", getMapData(startEvent));
        }
    }

    private boolean isMainModule(){
        Activity activity = getCurrentActivity2();
        if (activity != null){
            Log.d(TAG, "isMainModule: " + activity.getLocalClassName());
            // Matches by substring of the local class name, so any activity whose name contains
            // "HomeActivity" counts.
            return activity.getLocalClassName().contains("HomeActivity");
        }else {
            Log.d(TAG, "isMainModule: false");
            return false;
        }
    }

    private boolean isNasModule(){
        Activity activity = getCurrentActivity2();
        if (activity != null){
            Log.d(TAG, "isNasModule: " + activity.getLocalClassName());
            // Uses instanceof, so subclasses of RNServiceActivity also count as the NAS module.
            return activity instanceof RNServiceActivity;
        }else{
            Log.d(TAG, "isNasModule: false");
            return false;
        }
    }

    private void saveData(String key , String value , Promise promise){
        // The third argument is empty here, where MMKVModule passes its per-device id. The promise
        // resolves true once put returns.
        MmkvUtils.INSTANCE.put(key, value,"",null);
        promise.resolve(true);
        Log.d(TAG, "set" + key + ":" + value);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name, not the Java class name.
        return "LauncherSharedModule";
    }

    @ReactMethod
    public void setHomeGardData(String json,Promise promise){
        // Each setter writes under a fixed key: "HomeGard", "storage" or "speeds".
        saveData("HomeGard",json,promise);
    }
    @ReactMethod
    public void setNasStorage(String json,Promise promise){
        saveData("storage",json,promise);
    }
    @ReactMethod
    public void setNetSpeed(String json,Promise promise){
        saveData("speeds",json,promise);
    }

    public ShareModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Registration needs the @Subscribe method below; it is paired with unregister at teardown
        // so a destroyed instance stops receiving events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * POSTING mode runs this on the thread that posted the event, so sendEvent and
     * startMainActivity run on that thread as well.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(StartEvent startEvent) {
        Log.d(TAG, "onEvent: " + startEvent);
        String mainStart = startEvent.getMainStart();
        switch (mainStart) {
            case "homeGard":
            case "netManager":
                gotoMainRN(startEvent);
                break;
            case "homeAssist":
            case "homeStorage":
                goToNas(startEvent);
                break;
            default:
                handleUnknownStartType(startEvent);
                break;
        }
    }

    private void handleUnknownStartType(StartEvent startEvent ) {
        Log.w(TAG, "Unknown main start type received: " + startEvent.getMainStart());

    }

    /**
     * When there is no active React instance the event is dropped without a log, and any exception
     * from emitting is printed and swallowed.
     */
    public void sendEvent(String eventName, Object params) {
        try {
            if (getReactApplicationContext() != null && getReactApplicationContext().hasActiveReactInstance()) {
                Log.d(TAG, "sendEvent: " + eventName + "---" + params);
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void putString(WritableMap writableMap, String key, String value) {
        if (value != null) {
            writableMap.putString(key, value);
        }
    }

    private void startMainActivity(){
        Log.d(TAG, "startMainActivity");
        if (getReactApplicationContext() != null && getReactApplicationContext().getCurrentActivity() != null) {
            Intent intent = new Intent();
            // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and finishes the
            // activities above it, rather than stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setComponent(new ComponentName("com.welvitor.zlife.fttr", "com.talletia.smarthome.ui.home.HomeActivity"));
            getReactApplicationContext().getCurrentActivity().startActivity(intent);
        } else {
            Log.w(TAG, "ReactApplicationContext or CurrentActivity is null, cannot start activity.");
        }
    }
}
