/*
 * Exposes device state to JavaScript through a React Native native module named SLSystemModule.
 * Each bridge method reads one piece of system state from the stored application context or from
 * the current activity, and reports it through the Callback or Promise the caller passed in. The
 * state covered is the auto-rotate setting, the audio mode, the battery level, active
 * notifications, internet reachability over Wi-Fi and the bottom navigation-bar inset. Every
 * method answers on its calling thread except checkCameraNet, which runs its blocking probes on a
 * new thread.
 */
package cn.com.talletia.rn.bridge.rnpackage.sl;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

import cn.com.talletia.android.util.NetworkUtils;
import cn.com.talletia.app.base.ui.BaseApp;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.net.InetAddress;

/**
 * 类描述：获取系统数据相关
 * SLSystemModule
 */
@SuppressWarnings("unused")
public class SLSystemModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SLSystemModule";
    private final ReactApplicationContext context;

    public SLSystemModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so changing TAG changes the module's name
        // on the JavaScript side.
        return TAG;
    }

    /**
     * 获取是否开启自动旋转
     * 0:关闭
     * 1:开启
     */
    @ReactMethod
    public void getRotation(Callback callback) {
        // Starting at 0 means a missing ACCELEROMETER_ROTATION setting reports auto-rotate as off
        // instead of failing the call.
        int rotation = 0;
        try {
            rotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        callback.invoke(rotation);
    }

    /**
     * 获取麦克风状态
     */
    @ReactMethod
    public void getMicrophoneState(Promise promise) {
        Log.d(TAG, "getMicrophoneState");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Resolves with AudioManager.getMode, which is the current audio mode (normal, ringtone,
        // in call or in communication), not an on/off flag for the microphone.
        promise.resolve(audioManager.getMode());
    }

    /**
     * 获取电量百分比
     */
    @ReactMethod
    public void getBatteryPercentage(Callback callback) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last value without subscribing, so nothing has to be unregistered afterwards.
        Intent batteryIntent = context.registerReceiver(null, ifilter);
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras read as -1, and the callback then gets 0, the same value as an empty
            // battery.
            if (level == -1 || scale == -1) {
                callback.invoke(0);
                return;
            }
            // The integer cast truncates: level 1 of scale 3 is 33.33 and reports 33, while level
            // 50 of scale 200 reports 25.
            callback.invoke((int) (((float) level / (float) scale) * 100.0f));
        } else {
            Log.d(TAG, "getBatteryPercentage: batteryIntent is null");
        }
    }

    /**
     * 取消指定 id 的通知
     */
    @ReactMethod
    public void cancelMessage(int code, Promise promise){
        Log.d(TAG, "cancelMessage with: " + code);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matching is by numeric id only. Each active notification with that id is cancelled
        // together with its own tag, because a tagged notification is not cancelled by id alone.
        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification sbn : statusBarNotifications) {
            int id = sbn.getId();
            if (id == code) {
                notificationManager.cancel(sbn.getTag(), id);
            }
        }
        // Resolves true whether or not any notification matched.
        promise.resolve(true);
    }

    /**
     * 检测摄像机网络
     * 1：网络可达
     * 0：网络不可达
     */
    @ReactMethod
    public void checkCameraNet(final Callback callback) {
        Log.d(TAG, "checkCameraNet");
        Runnable runnable = () -> {
            boolean isReachable = false;
            // Without Wi-Fi no address is probed and the callback receives 0.
            if (NetworkUtils.INSTANCE.isWifiConnected(BaseApp.Companion.getInstance())) {
                // Addresses are probed in order and the loop stops at the first reachable one, so
                // the worst case is four 3000 ms timeouts, about 12 seconds.
                String[] checkIP = {"223.5.5.5", "119.29.29.29", "180.76.76.76", "8.8.8.8"};
                for (String ip : checkIP) {
                    try {
                        Log.d(TAG, "check ip = " + ip);
                        isReachable = InetAddress.getByName(ip).isReachable(3000);
                        if (isReachable) {
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "checkCameraNet: reachable = " + isReachable);
            if (isReachable) {
                // The callback runs on the worker thread, not on the thread that called
                // checkCameraNet.
                callback.invoke(1);
            } else {
                callback.invoke(0);
            }
        };
        Thread thread = new Thread(runnable);
        // Prints any exception that escapes the runnable instead of passing it to the default
        // handler, which would end the process.
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    /**
     *   检测虚拟导航栏高度
     */
    @ReactMethod
    @SuppressLint("NewApi")
    public void checkNavigationBars(final Callback callback) {
        Log.d(TAG, "checkNavigationBars");
        // With no foreground activity there is no window to measure, so 0 is reported.
        if (getCurrentActivity() == null) {
            callback.invoke(0);
            return;
        }
        // WindowInsets.Type needs API 30; older versions, and a view without root insets, report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            callback.invoke(0);
            return;
        }
        WindowInsets windowInsets = getCurrentActivity().getWindow().getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            callback.invoke(0);
            return;
        }
        Insets bars = windowInsets.getInsets(WindowInsets.Type.navigationBars());
        // Reports the bottom inset of the navigation bars in pixels, which is 0 when they are
        // hidden or sit at a side edge.
        callback.invoke(bars.bottom);
    }
}
