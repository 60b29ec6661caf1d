/*
 * Bundles independent one-shot system queries for JavaScript: audio mode, navigation-bar inset,
 * notification cancellation, the auto-rotate setting, internet reachability over Wi-Fi, and
 * battery level. Each method reads a system service, setting or sticky broadcast and replies
 * through a Promise or Callback. No state is kept between calls beyond the context. checkCameraNet
 * probes on its own thread and invokes its callback from there.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class SLSystemModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SLSystemModule";

    private final ReactApplicationContext context;

    public SLSystemModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }


    @ReactMethod
    public void getMicrophoneState(Promise promise) {
        Log.d(TAG, "getMicrophoneState");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Resolves the raw AudioManager mode integer, such as in-call or in-communication while a
        // call holds audio. It does not read the microphone itself.
        int mode = audioManager.getMode();
        promise.resolve(mode);
    }

    @ReactMethod
    @SuppressLint("NewApi")
    public void checkNavigationBars(Callback callback) {
        Log.d(TAG, "checkNavigationBars");
        // Reports 0 when there is no current activity. It also reports 0 below API 30, or when the
        // decor view has no insets yet.
        if (getCurrentActivity() == null) {
            callback.invoke(0);
            return;
        }
        // 返回导航栏底部高度
        WindowInsets insets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? getCurrentActivity().getWindow().getDecorView().getRootWindowInsets() : null;
        // Bottom navigation-bar inset in pixels.
        callback.invoke(insets == null ? 0
                : insets.getInsets(WindowInsets.Type.navigationBars()).bottom);
    }

    /**
     * 取消指定通知
     *
     */
    @ReactMethod
    public void cancelMessage(int notificationId, Promise promise) {
        Log.d(TAG, "cancelMessage with: " + notificationId);
        // 移除指定通知ID的通知
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches by id only, so every active notification of this app with that id is cancelled,
        // whatever its tag. The promise resolves true even when nothing matched.
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()){
            int currentId = notification.getId();
            if(currentId == notificationId){
                notificationManager.cancel(notification.getTag(), currentId);
            }
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void getRotation(Callback callback) {
        int rotation = 0;
        try {
            // The setting is 1 when auto-rotate is on and 0 when off; if the setting is missing, 0
            // is reported.
            rotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        callback.invoke(rotation);
    }

    @ReactMethod
    public void checkCameraNet(Callback callback) {
       Log.d(TAG, "checkCameraNet");
        // Probing happens only while Wi-Fi is connected; otherwise the callback gets 0.
        Runnable runnable = () -> {
            boolean connected = false;
            if(NetworkUtils.INSTANCE.isWifiConnected(BaseApp.Companion.getInstance())){
                String[] dnsServers = {
                        "223.5.5.5", // 阿里云
                        "119.29.29.29", // 腾讯云
                        "180.76.76.76", // 百度
                        "8.8.8.8" // Google
                };
                // Tries the addresses in order and stops at the first that answers. Each
                // isReachable waits up to 3000 ms, so four failures take about 12 s.
                for (String dnsServer : dnsServers) {
                        try {
                            Log.d(TAG, "check ip = " + dnsServer);
                            if (InetAddress.getByName(dnsServer).isReachable(3000)) {
                                connected = true;
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
            }

            Log.d(TAG, "checkCameraNet: reachable = " + connected);
            if (connected) {
                callback.invoke(1);
            } else {
                callback.invoke(0);
            }
        };
        Thread thread = new Thread(runnable);
        //设置线程未捕获异常处理器
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    @ReactMethod
    public void getBatteryPercentage(Callback callback) {
        // 注册接收电池信息变化的广播
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null)  {

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Missing level or scale extras are reported as 0 percent.
            if (level == -1 || scale == -1) {
                callback.invoke(0);
                return;
            }
            // 计算电池电量百分比
            float percentage = ((float) level / (float) scale) * 100.0f;
            callback.invoke( (int)percentage);
        }else {
            Log.d("SLSystemModule", "getBatteryPercentage: batteryIntent is null");
        }
    }
}
