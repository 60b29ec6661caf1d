/*
 * Exposes camera playback, recording, snapshots, talkback, local and SD-card media queries, and
 * device and screen queries to React Native JavaScript as one native module. View-level playback
 * commands find an IJKPlayerView by the view id JS passes as tag in the current activity, then
 * post the actual player call to a main-thread Handler. File, network and SD-card work runs on
 * pools from ThreadPoolUtil and answers through Callbacks invoked from those worker threads. The
 * player controller, media service, play parameters and recorder are handed from the previous
 * instance to the next through the static me reference, so a recreated module keeps driving the
 * same player and recorder. Static helpers let other native code emit events to JS, toggle
 * keep-screen-on and reach the current activity through the static rnCtx.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.com.talletia.android.util.NetworkUtils;
import cn.com.talletia.app.base.ui.BaseApp;
import cn.com.talletia.rn.bridge.FmUtils;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.LocalFileManagerUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.PicCatchUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.TFListQueryUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoRecordUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.cloundrequet.CloudRequest;
import cn.com.talletia.rn.bridge.rnutils.sl.listener.camraonline.CameraOnlineResponseListener;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

/**
 *@功能:IOT IJK摄像机RN类
 */
public class IOTCameraIJKModule extends ReactContextBaseJavaModule {

    private static final String TAG = "IOTCameraIJKModule";
    /**
     * The four key constants become the names of the constants exported in getConstants, so
     * renaming them changes what JS reads.
     */
    private static final String ORIENTATION_LANDSCAPE_KEY = "LANDSCAPE";
    private static final String ORIENTATION_PORTRAIT_KEY = "PORTRAIT";
    private static final String ORIENTATION_REVERSE_LANDSCAPE_KEY = "REVERSE_LANDSCAPE";
    private static final String ORIENTATION_REVERSE_PORTRAIT_KEY = "REVERSE_PORTRAIT";

    /**
     * RN上下文
     */
    public static ReactApplicationContext rnCtx;
    /**
     * 应用上下文
     */
    private final Context appCtx;
    /**
     * IOT摄像机单例
     */
    public static IOTCameraIJKModule me;
    /**
     * IJK视频通话媒体服务类
     */
    private final CameraIJKMediaService cameraIJKMediaService;
    /**
     * 主线程Handler,用于在主线程操作播放器View
     */
    private final Handler mHandler;
    /**
     * IJK视频播放参数类
     */
    private final VideoPlayParam videoPlayParam;
    /**
     * IJK播放器
     */
    private final IjkPlayerController ijkPlayerController;
    /**
     * 录像工具类
     */
    private final VideoRecordUtil videoRecordUtil;

    /**
     * 摄像机RN类构造函数
     * 初始化应用上下文对象与ijk播放参数类
     * @param reactContext
     */
    public IOTCameraIJKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.i(TAG, "IOTCameraIJKModule: sdk = " + Build.VERSION.SDK_INT);
        // The static context is overwritten by every new instance, so the static helpers always
        // use the newest React context.
        rnCtx = reactContext;
        appCtx = reactContext.getApplicationContext();
        // When a previous instance exists, each of these objects is taken from it, so the same
        // handler, play parameters, media service, player controller and recorder stay in use
        // after recreation. They are only built on first construction, and even then the
        // controller comes from the media service rather than being created separately.
        mHandler = me != null ? me.mHandler : new Handler(Looper.getMainLooper());
        videoPlayParam = me != null ? me.getVideoPlayParam() : new VideoPlayParam();
        cameraIJKMediaService = me != null ? me.getCameraIJKMediaService() : new CameraIJKMediaService(appCtx, videoPlayParam);
        ijkPlayerController = me != null ? me.ijkPlayerController : cameraIJKMediaService.getIjkPlayerController();
        videoRecordUtil = me != null ? me.getVideoRecordUtil() : new VideoRecordUtil();
        AppStatusService.getInstance().registerListener(appCtx, this);
        // This must stay last: the lines above read the old instance through me, and assigning
        // earlier would make them read this object's still-unset fields.
        me = this;
    }

    /**
     * 获取当前播放VIEW
     * @return
     */
    private View getCurrentIJKPlayerView(int viewId) {
        Activity activity = getCurrentActivity();
        // A finishing activity is treated like no activity, so commands are not sent to a view
        // that is being torn down.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // Any view that resolves but is not an IJKPlayerView yields null, and every caller then
        // rejects its promise with cannot find view.
        View view = activity.findViewById(viewId);
        Log.d(TAG, "getCurrentIJKPlayerView: view = " + view);
        if (view == null) {
            return null;
        }
        if (view instanceof IJKPlayerView) {
            return view;
        } else {
            return null;
        }
    }

    /**
     * 当前activity
     * 用于获取当前RN所处在的Activity
     * @return act
     */
    public static Activity getNowActivity() {
        // Returns null until a module has been constructed, or when React has no current activity.
        if (rnCtx != null) {
            return rnCtx.getCurrentActivity();
        }
        return null;
    }

    /**
     * 设置当前Activity的KEEP SCREEN ON
     * @param keepScreen true : set; false : clear
     */
    public static void keepScreenOn(final boolean keepScreen) {
        // Does nothing before the first module exists. Window flag changes are posted to the main
        // thread because window changes must run there.
        if (me != null && me.mHandler != null) {
            me.mHandler.post(() -> {
                try {
                    // The activity is read when the posted task runs, not when keepScreenOn is
                    // called, so the flag lands on whichever activity is current at that moment.
                    Activity activity = me.getCurrentActivity();
                    if (activity != null) {
                        Window window = activity.getWindow();
                        if (window != null) {
                            if (keepScreen) {
                                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * 事件回传JS
     * @param eventName 事件名
     * @param params 参数
     */
    public static void sendEventToJs(String eventName, Object params) {
        // Events emitted while no React instance is active are dropped, not queued.
        if (rnCtx != null && rnCtx.hasActiveReactInstance()) {
            rnCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    /**
     * 关闭摄像机时处理正在进行的录像
     * @param savePath 录像保存目录
     * @param isCallDisconnect 是否挂断电话
     */
    @ReactMethod
    public void cameraShutdown(String savePath, boolean isCallDisconnect) {
        // 3: 播放器正在播放
        if (ijkPlayerController.getIjkMediaPlayer() == null || ijkPlayerController.getPlayerState() != 3 || !videoRecordUtil.isVideoRecording()) {
            // Nothing happens unless all three checks pass: a media player exists, its state
            // equals 3, and a recording is in progress. A recording made while the player is in
            // any other state is left untouched.
            return;
        }
        // A dropped call discards the recording; any other shutdown keeps it by stopping it and
        // saving it under savePath.
        if (isCallDisconnect) {
            // 取消录像
            videoRecordUtil.cancelRecord();
            Log.d(TAG, "cameraShutdown: cancel video recording");
        } else {
            // 保存录像
            videoRecordUtil.stopVideoRecord(appCtx, savePath);
            Log.d(TAG, "cameraShutdown: save video recording");
        }
    }

    /**
     * 若正在录像则取消本地录像
     * 若未在录像则不予处理
     * @param callback 0/1 否/是
     */
    @ReactMethod
    public void cancelIJKRecordVideo(Callback callback) {
        // The callback reports 1 only when a running recording was cancelled; not recording and
        // any exception both report 0.
        try {
            if (videoRecordUtil.isVideoRecording()) {
                Log.d(TAG, "cancelIJKRecordVideo: cancel video recoding");
                videoRecordUtil.cancelRecord();
                callback.invoke(1);
            } else {
                Log.d(TAG, "cancelIJKRecordVideo: video is not Recording now!!!");
                callback.invoke(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**
     * 截取图片(IJK)
     * @param savePath 保存路径
     * @param callback 成功失败回调
     */
    @ReactMethod
    public void catchIJKVideoPicture(String savePath, Callback callback) {
        Log.d(TAG, "catchIJKVideoPicture");
        // Capture runs on a new thread so bitmap grabbing and file writing stay off the calling
        // thread; the callback is therefore invoked from this thread.
        Thread picThread = new Thread(() -> {
            PicCatchUtil picCatch = null;
            // Stays empty unless savePic returns, so JS receives an empty string on any failure.
            String path = "";
            try {
                IjkPlayerController iPlayerController = ijkPlayerController;
                picCatch = new PicCatchUtil(appCtx, iPlayerController, savePath, 0L);
                path = picCatch.savePic(picCatch.getBitmap());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releasing the bitmap and invoking the callback in finally means JS gets exactly
                // one answer even when capture throws.
                if (picCatch != null) {
                    picCatch.clearBitmap();
                }
                callback.invoke(path);
            }
        });
        // Catches anything thrown outside the try, such as from the callback itself, so it is only
        // printed.
        picThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        picThread.start();
    }

    /**
     * 检查摄像机是否在线
     * @param deviceId 摄像机设备ID
     * @param callback 是否在线回调
     */
    @ReactMethod
    public void checkCameraOnline(final String deviceId, final Callback callback) {
        Log.d(TAG, "checkCameraOnline");
        BaseThreadPool baseThreadPool = ThreadPoolUtil.getNetCheckThreadPool();
        Runnable checkRunnable = () -> {
            Map<String, String> params = new HashMap<>();
            // homeId and roomId are sent empty, and the client id comes from the native library
            // singleton.
            params.put("homeId", "");
            params.put("roomId", "");
            params.put("clientid", ZTELib.getInstence().getClientID());
            // The listener, built with deviceId and the JS callback, handles the response and
            // answers JS; this method never invokes the callback itself.
            ResponseHandler handler = new ResponseHandler(
                    new ZResponse("/api/device-manage/ztelife2.0/query-list",
                    new CameraOnlineResponseListener(deviceId, callback)));
            CloudRequest.getInstance().sendCloudGetRequest(
                    FmUtils.getScpServer() + "/api/device-manage/ztelife2.0/query-list", params, handler);
            baseThreadPool.shutdown();
        };
        try {
            baseThreadPool.execute(checkRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            // If the pool refuses the task, the task is removed so it cannot run later, and the
            // callback is then never invoked.
            baseThreadPool.remove(checkRunnable);
        }
    }

    /**
     * 检查摄像机WIFI连接
     * 通过Ping指定的一些IP,查看是否Ping通,以判断WIFI是否连接正常
     * @param callback 检查回调
     */
    @ReactMethod
    public void checkCameraWiFi(final Callback callback) {
        Log.d(TAG, "checkCameraWiFi");
        BaseThreadPool baseThreadPool = ThreadPoolUtil.getNetCheckThreadPool();
        Runnable checkRunnable = () -> {
            boolean isReachable = false;
            // Pinging is skipped entirely when Wi-Fi is not connected, which reports 0 without any
            // network traffic.
            if (NetworkUtils.INSTANCE.isWifiConnected(BaseApp.Companion.getInstance())) {
                String[] hosts = new String[]{"223.5.5.5", "119.29.29.29", "180.76.76.76", "8.8.8.8"};
                // Hosts are tried in order with a 3000 ms timeout each, and the loop stops at the
                // first reachable one. The worst case is four timeouts, about 12 seconds, before 0
                // is reported; an IOException on one host just moves on to the next.
                for (String host : hosts) {
                    try {
                        Log.d(TAG, "check ip = " + host);
                        isReachable = InetAddress.getByName(host).isReachable(3000);
                        if (isReachable) {
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "checkCameraWiFi: reachable = " + isReachable);
            // JS receives 1 when some host answered and 0 otherwise.
            if (isReachable) {
                callback.invoke(1);
            } else {
                callback.invoke(0);
                baseThreadPool.shutdown();
            }
        };
        try {
            baseThreadPool.execute(checkRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            baseThreadPool.remove(checkRunnable);
        }
    }

    /**
     * 获取底部导航栏高度
     * @param callback 导航栏高度回调
     */
    @ReactMethod
    public void checkNavigationBars(final Callback callback) {
        Log.d(TAG, "checkNavigationBars");
        // Without an activity the height is reported as 0.
        if (getCurrentActivity() == null) {
            callback.invoke(0);
            return;
        }
        // Root window insets need API 23, so older devices get null here and report 0; the call
        // also returns null while the decor view is not attached.
        WindowInsets windowInsets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getCurrentActivity().getWindow().getDecorView().getRootWindowInsets() : null;
        if (windowInsets == null) {
            callback.invoke(0);
            return;
        }
        // On API 30 and later the navigation bar inset is read by type. Earlier versions use the
        // bottom system-window inset, which covers every bottom system window rather than only the
        // navigation bar. Values are in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.navigationBars());
            callback.invoke(insets.bottom);
        } else {
            callback.invoke(windowInsets.getSystemWindowInsetBottom());
        }
    }

    /**
     * 关闭对讲
     * @param callback 是否成功关闭对讲回调
     */
    @ReactMethod
    public void closeRealTimeSpeech(Callback callback) {
        Log.d(TAG, "closeRealTimeSpeech");
        try {
            // Reports 1 as soon as the service call returns without throwing; no separate outcome
            // from the service is checked.
            cameraIJKMediaService.disableRealtimeSpeech();
            callback.invoke(1);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**
     * 删除本地缓存中抓拍/录像的文件
     * @param deleteParams 删除参数
     * @param callback 删除回调
     */
    @ReactMethod
    public void deleteLocalPictureAndVideo(final String deleteParams, final Callback callback) {
        Log.d(TAG, "deleteLocalPictureAndVideo: deleteParams = " + deleteParams);

        // The delete and its callback run on the local-file pool, and LocalFileManagerUtil answers
        // JS itself. getCurrentActivity is read on that worker thread when the task runs, not when
        // JS calls.
        Runnable deleteRunnable = () -> {
            LocalFileManagerUtil fileManagerUtil = new LocalFileManagerUtil(appCtx);
            fileManagerUtil.deleteLocalFiles(rnCtx, deleteParams, getCurrentActivity(), callback);
        };
        BaseThreadPool localFileMangerThreadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            localFileMangerThreadPool.execute(deleteRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            // A task the pool rejects is dropped, so JS hears nothing for that request.
            localFileMangerThreadPool.remove(deleteRunnable);
        }
    }

    /**
     * 删除临时图片
     * @param filePath 图片路径
     */
    @ReactMethod
    public void deleteTmpPic(String filePath) {
        // A missing file is ignored and the result of delete is discarded, so JS gets no
        // confirmation. A null path would throw from the File constructor.
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 关闭设备声音
     * @param callback 是否成功关闭设备声音回调
     */
    @ReactMethod
    public void disableCameraVoice(Callback callback) {
        try {
            // Here 1 only means the service call did not throw.
            cameraIJKMediaService.disableSound(true);
            callback.invoke(1);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**
     * 还原设备声音
     * @param callback 是否成功开启设备声音回调
     */
    @ReactMethod
    public void enableCameraVoice(Callback callback) {
        try {
            // Unlike disableCameraVoice, the callback is handed to the service to report the
            // result; this method only reports 0 when the call throws.
            cameraIJKMediaService.enableSound(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**
     * 获取当前设备电量
     * @param callback 电量回调
     */
    @ReactMethod
    public void getBatteryPercentage(Callback callback) {
        // Passing a null receiver registers nothing and simply returns the last sticky battery
        // broadcast.
        Intent batteryIntent = appCtx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int percentage;
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing level or scale extras report 0.
            if (level == -1 || scale == -1) {
                callback.invoke(0);
                return;
            }
            // Level is scaled to a percentage and truncated. For example, level 7 of scale 8 gives
            // 87.5 and reports 87, and level 45 of scale 100 reports 45.
            percentage = (int)(((float)level / (float)scale) * 100f);
            callback.invoke(percentage);
        } else {
            Log.d(TAG, "getBatteryPercentage: batteryIntent is null");
        }
    }

    /**
     * 设置导出常量
     * 用于放置安卓屏幕方向信息
     * @return Map<String, Object>
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> map = MapBuilder.newHashMap();
        // These values are the ActivityInfo orientation codes, which JS can pass back to
        // setOrientation under the key names defined above.
        map.put(ORIENTATION_LANDSCAPE_KEY, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        map.put(ORIENTATION_PORTRAIT_KEY, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        map.put(ORIENTATION_REVERSE_LANDSCAPE_KEY, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        map.put(ORIENTATION_REVERSE_PORTRAIT_KEY, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        // initOrientation is the Configuration orientation read when the constants are built,
        // which is a different numbering from the ActivityInfo codes in the other entries.
        map.put("initOrientation", getReactApplicationContext().getResources().getConfiguration().orientation);
        return map;
    }

    /**
     * 当前麦克风状态
     * MODE_NORMAL = 0: 普通模式
     * MODE_RINGTONE = 1: 铃音模式
     * MODE_IN_CALL = 2: 通话模式,手机接打电话时
     * MODE_IN_COMMUNICATION = 3: 通信模式,手机接打VOIP等时
     * @param promise 麦克风状态
     */
    @ReactMethod
    public void getMicrophoneState(Promise promise) {
        Log.d(TAG, "getMicrophoneState");
        // Reports the AudioManager mode, which shows whether the phone is in a call or VoIP
        // session rather than any microphone hardware state. The promise is never rejected.
        AudioManager audioManager = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getMode();
        promise.resolve(mode);
    }

    /**
     * 获取当前播放器状态
     * @param callback 回调
     */
    @ReactMethod
    public void getPlayerState(Callback callback) {
        // The raw controller state is passed through unchanged; cameraShutdown treats 3 as
        // playing.
        int state = ijkPlayerController.getPlayerState();
        Log.d(TAG, "getPlayerState: state = " + state);
        callback.invoke(state);
    }

    /**
     * 获取系统自动旋转开关状态
     * @param callback 回调自动旋转开关状态
     */
    @ReactMethod
    public void getRotation(Callback callback) {
        // Defaults to 0 when the setting does not exist. Otherwise the system value is 1 when
        // auto-rotate is on and 0 when it is off.
        int accelerometerRotation = 0;
        try {
            accelerometerRotation = Settings.System.getInt(appCtx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        callback.invoke(accelerometerRotation);
    }

    /**
     * 开启对讲
     * @param callback 是否成功开启对讲回调
     */
    @ReactMethod
    public void openRealTimeSpeech(Callback callback) {
        Log.d(TAG, "openRealTimeSpeech");
        try {
            // A null audio send URL selects the plain talkback path. The callback is handed to the
            // service to report the result, and this method only reports 0 on an exception.
            cameraIJKMediaService.enableRealTimeSpeech(null, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**
     * 开启对讲 For GB
     * @param audioSendURL 音频发送地址
     * @param callback 是否成功开启对讲回调
     */
    @ReactMethod
    public void openRealTimeSpeechForGB(String audioSendURL, Callback callback) {
        Log.d(TAG, "openRealTimeSpeechForGB: audioSendUrl = " + audioSendURL);
        try {
            // Same as openRealTimeSpeech, except the audio send URL comes from JS instead of null.
            cameraIJKMediaService.enableRealTimeSpeech(audioSendURL, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**
     * 暂停播放器
     * @param promise 成功失败回调
     */
    @ReactMethod
    public void pauseViewPlay(int tag, Promise promise) {
        Log.d(TAG, "pauseViewPlay");
        View view = getCurrentIJKPlayerView(tag);
        if (view == null) {
            Log.d(TAG, "pauseViewPlay: cannot find view");
            promise.reject("cannot find view");
        } else {
            IJKPlayerView playerView = (IJKPlayerView)view;
            // The promise resolves once the pause is posted to the main thread, before the player
            // has actually paused.
            mHandler.post(playerView::vPause);
            promise.resolve(null);
        }
    }

    /**
     * 通过传入条件（时间和类型）分别获取本地缓存中的图片和视频
     * @param conditions 条件
     * @param callback 回调JSON
     */
    @ReactMethod
    public void queryLocalPictureAndVideo(final String conditions, final Callback callback) {
        Log.d(TAG, "queryLocalPictureAndVideo");
        Runnable fileRunnable = () -> {
            // Pictures come first in the list, followed by videos, both filtered by the same
            // conditions string. The combined list reaches JS as one JSON array string, invoked
            // from the pool thread.
            List<Object> localFileBeanList = new ArrayList<>();
            LocalFileManagerUtil fileManagerUtil = new LocalFileManagerUtil(appCtx);
            localFileBeanList.addAll(fileManagerUtil.getLocalPictures(conditions));
            localFileBeanList.addAll(fileManagerUtil.getLocalVideos(conditions));
            String jsonString = JSON.toJSONString(localFileBeanList);
            Log.d(TAG, "queryLocalPictureAndVideo: json = " + jsonString);
            callback.invoke(jsonString);
        };
        BaseThreadPool localFileMangerThreadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            localFileMangerThreadPool.execute(fileRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            localFileMangerThreadPool.remove(fileRunnable);
        }
    }

    /**
     * 查询当前连接SD卡的图片/视频文件
     * @param url 查询地址
     * @param type 查询类型
     */
    @ReactMethod
    public void querySDCardPictureAndVideo(final String url, final String type, final String devId) {
        Log.d(TAG, "querySDCardPictureAndVideo");
        // No callback is taken here, so results are left entirely to TFListQueryUtil. It receives
        // the activity that is current when the task runs on the TF-query pool.
        Runnable fileRunnable = () -> {
            TFListQueryUtil fileQuery = new TFListQueryUtil();
            fileQuery.queryTFVideoList(url, type, devId, getCurrentActivity());
        };
        BaseThreadPool tfQueryThreadPool = ThreadPoolUtil.getTfQueryThreadPool();
        try {
            tfQueryThreadPool.execute(fileRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            tfQueryThreadPool.remove(fileRunnable);
        }
    }

    /**
     * 恢复播放器
     * @param promise 成功失败回调
     */
    @ReactMethod
    public void resumeViewPlay(int tag, Promise promise) {
        Log.d(TAG, "resumeViewPlay");
        View view = getCurrentIJKPlayerView(tag);
        if (view == null) {
            Log.d(TAG, "resumeViewPlay: cannot find view");
            promise.reject("cannot find view");
        } else {
            IJKPlayerView playerView = (IJKPlayerView)view;
            // As with pause, resolving only means the resume was posted.
            mHandler.post(playerView::vResume);
            promise.resolve(null);
        }
    }

    /**
     * 播放器快进或快退
     * @param tag 目标view标志
     * @param args 快进或快退时间
     * @param promise 成功失败回调
     */
    @ReactMethod
    public void seekViewPlay(int tag, @Nullable ReadableArray args, Promise promise) {
        Log.d(TAG, "seekViewPlay");
        View view = getCurrentIJKPlayerView(tag);
        if (view == null) {
            Log.d(TAG, "seekViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        // Exactly one argument is required; null or any other count rejects with its own message.
        if (args == null) {
            Log.d(TAG, "seekViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        if (args.size() != 1) {
            Log.d(TAG, "seekViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }
        // The target is read as an int and widened to long before being posted to vSeekTo.
        long destTime = args.getInt(0);
        IJKPlayerView playerView = (IJKPlayerView)view;
        mHandler.post(() -> playerView.vSeekTo(destTime));
        promise.resolve(null);
    }

    /**
     * 切换摄像机到横竖屏
     * @param orientation 屏幕方向
     */
    @ReactMethod
    public void setOrientation(int orientation) {
        Log.d(TAG, "setOrientation");
        // Orientation and system UI flags are changed on the UI thread. The value is expected to
        // be one of the codes exported by getConstants.
        UiThreadUtil.runOnUiThread(() -> {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                return;
            }
            // The requested orientation is applied for every value, but only the four handled
            // codes change the system UI; any other value keeps the current flags.
            currentActivity.setRequestedOrientation(orientation);
            View decorView = currentActivity.getWindow().getDecorView();
            switch (orientation) {
                // 横屏或倒横屏
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    // Landscape drops system-window fitting and enters sticky immersive
                    // fullscreen. Video can then draw under the hidden status and navigation bars,
                    // and a swipe shows them only temporarily.
                    decorView.setFitsSystemWindows(false);
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 隐藏状态栏和底部虚拟导航栏
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    break;
                // 竖屏或倒竖屏
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    // Portrait restores system-window fitting and clears the fullscreen and hide
                    // flags by setting only the stable-layout flag.
                    decorView.setFitsSystemWindows(true);
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    break;
                default:
                    break;
            }
            // Forces a new layout and redraw so the flag and fitting changes take effect at once.
            decorView.requestLayout();
            decorView.invalidate();
        });
    }

    /**
     * 通知如何播放视频
     * @param type 视频类型
     */
    @ReactMethod
    public void setVideoType(int type) {
        Log.d(TAG, "setVideoType = " + type);
        // The type is stored in the CameraParams singleton for later playback to read; nothing is
        // started here.
        CameraParams.getInstance().setVideoType(type);
    }

    /**
     * 媒体文件分享
     * @param conditions 媒体文件Json
     */
    @ReactMethod
    public void shareMediaContent(final String conditions) {
        Log.d(TAG, "shareMediaContent: jsonData = " + conditions);
        // Null or empty input returns without sharing anything.
        if (TextUtils.isEmpty(conditions)) {
            return;
        }
        // The activity is captured here, on the calling thread, and used later by the pool task.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Log.e(TAG, "shareMediaContent: activity is null, so return");
            return;
        }
        Runnable shareRunnable = () -> {
            JSONArray jsonArray = JSON.parseArray(conditions);
            LocalFileManagerUtil fileManagerUtil = new LocalFileManagerUtil();
            // More than one JSON element goes to the multi-file share; otherwise the first element
            // is shared alone.
            if (jsonArray.size() > 1) {
                fileManagerUtil.shareMultipleFiles(currentActivity, jsonArray);
            } else {
                fileManagerUtil.shareSingleFile(currentActivity, jsonArray.getJSONObject(0));
            }
        };
        BaseThreadPool localFileMangerThreadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            localFileMangerThreadPool.execute(shareRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            localFileMangerThreadPool.remove(shareRunnable);
        }
    }

    /**
     * 播放器调节播放速度
     * @param tag 目标view标志
     * @param args 速度
     * @param promise 成功失败回调
     */
    @ReactMethod
    public void speedViewPlay(int tag, @Nullable ReadableArray args, Promise promise) {
        Log.d(TAG, "speedViewPlay");
        View view = getCurrentIJKPlayerView(tag);
        if (view == null) {
            Log.d(TAG, "speedViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        if (args == null) {
            Log.d(TAG, "speedViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        if (args.size() != 1) {
            Log.d(TAG, "speedViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }
        // The speed arrives as a double and is narrowed to float for vSpeedAt; the argument checks
        // above match seekViewPlay.
        float speed = (float) args.getDouble(0);
        IJKPlayerView playerView = (IJKPlayerView)view;
        mHandler.post(() -> playerView.vSpeedAt(speed));
        promise.resolve(null);
    }

    /**
     * 开始录屏或录像
     * @param savePath 保存路径
     * @param callback 回调
     */
    @ReactMethod
    public void startIJKRecordVideo(String savePath, Callback callback) {
        try {
            // A second start while recording reports 0 instead of restarting. On a fresh start the
            // callback is handed to VideoRecordUtil, which reports the outcome.
            if (videoRecordUtil.isVideoRecording()) {
                // 已在录制
                Log.d(TAG, "startIJKRecordVideo: video is recording now!!!");
                callback.invoke(0);
            } else {
                // 开始录制
                Log.d(TAG, "startIJKRecordVideo: start video recording");
                videoRecordUtil.startVideoRecord(appCtx, ijkPlayerController, savePath, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(0);
            videoRecordUtil.clear();
        }
    }

    /**
     * 开始播放视频
     * @param args 播放视频参数
     *             4个参数 : {@link String} path; {@link String} type; {@link String} devId; {@link String} jsonData;
     *             2个参数 : {@link String} type; {@link String} url;
     * @param promise 成功失败回调
     */
    @ReactMethod
    public void startViewPlay(int tag, @Nullable ReadableArray args, Promise promise) {
        Log.d(TAG, "startViewPlay");
        View view = getCurrentIJKPlayerView(tag);
        if (view == null) {
            Log.d(TAG, "startViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }

        String path, type, devId, source;
        if (args == null) {
            Log.d(TAG, "startViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        IJKPlayerView playerView = (IJKPlayerView)view;
        // Elements are converted to Java objects and cast to String, so every element sent from JS
        // must be a string.
        List<Object> listArgs = args.toArrayList();
        // Two arguments mean type then source URL; four mean path, type, device id and a JSON
        // source string; any other count rejects.
        if (args.size() == 2) {
            type = (String)listArgs.get(0);
            source = (String)listArgs.get(1);
            Log.d(TAG, "startViewPlay: type = " + type);
            Log.d(TAG, "startViewPlay: url = " + source);
            mHandler.post(() -> playerView.vStart(type, source));
        } else if (args.size() == 4) {
            path = (String)listArgs.get(0);
            type = (String) listArgs.get(1);
            devId = (String) listArgs.get(2);
            source = (String)listArgs.get(3);
            Log.d(TAG, "startViewPlay: path = " + path);
            Log.d(TAG, "startViewPlay: type = " + type);
            Log.d(TAG, "startViewPlay: devId = " + devId);
            Log.d(TAG, "startViewPlay: jsonData = " + source);
            mHandler.post(() -> playerView.vStart(path, type, devId, source));
        } else {
            Log.d(TAG, "startViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }
        // Resolves once the start has been posted, not after playback begins.
        promise.resolve(null);
    }

    /**
     * 停止录像并获取本地视频文件
     * @param savePath 视频路径
     * @param callback 回调视频文件路径
     */
    @ReactMethod
    public void stopIJKRecordVideo(String savePath, Callback callback) {
        // Starts empty, so JS receives an empty string when nothing was recording or stopping
        // failed. The finally block guarantees one callback in every case.
        String recordFilePath = "";
        try {
            if (!videoRecordUtil.isVideoRecording()) {
                // 未在录制
                Log.d(TAG, "stopIJKRecordVideo: video is not Recording now!!!");
            } else {
                // 停止录制并获取录制文件路径
                Log.d(TAG, "stopIJKRecordVideo: stop video recoding");
                recordFilePath = videoRecordUtil.stopVideoRecord(appCtx, savePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            videoRecordUtil.clear();
        } finally {
            callback.invoke(recordFilePath);
        }
    }

    /**
     * 停止当前IJK播放器的播放
     */
    @ReactMethod
    public void stopPlayVideo() {
        Log.d(TAG, "stopPlayVideo");
        // Stops the shared media service's player on the main thread without needing a view id,
        // and reports nothing back.
        mHandler.post(cameraIJKMediaService::stopIJKVideo);
    }

    /**
     * 停止播放器
     * @param promise 成功失败回调
     */
    @ReactMethod
    public void stopViewPlay(int tag, Promise promise) {
        Log.d(TAG, "stopViewPlay");
        View view = getCurrentIJKPlayerView(tag);
        if (view == null) {
            Log.d(TAG, "stopViewPlay: cannot find view");
            promise.reject("cannot find view");
        } else {
            IJKPlayerView playerView = (IJKPlayerView)view;
            // Resolving only confirms that the stop was posted.
            mHandler.post(playerView::vStop);
            promise.resolve(null);
        }
    }

    /**
     * JS清理线程池方法
     */
    @ReactMethod
    public void threadPoolShutdown() {
        Log.d(TAG, "threadPoolShutdown");
        // Delegates to ThreadPoolUtil, which also supplies every pool the methods above fetch.
        ThreadPoolUtil.clearPool();
    }

    /**
     * Returns the most recently constructed instance, or null before any has been built.
     */
    public static IOTCameraIJKModule getInstance() {
        return me;
    }

    /**
     * JS addresses this module by this name, which is the same string as TAG.
     */
    @Override
    @NonNull
    public String getName() {
        return TAG;
    }

    /**
     * Read by the next instance's constructor so it takes over the same play parameters.
     */
    public VideoPlayParam getVideoPlayParam() {
        return videoPlayParam;
    }

    /**
     * Also read by a new instance's constructor, which reuses this media service and, through it,
     * the player controller.
     */
    public CameraIJKMediaService getCameraIJKMediaService() {
        return cameraIJKMediaService;
    }

    /**
     * Hands the same recorder to the next instance, so recording state carries over when the
     * module is recreated.
     */
    public VideoRecordUtil getVideoRecordUtil() {
        return videoRecordUtil;
    }

/******************************************************** 下载相关 ********************************************************/

    /**
     * DOWNLOAD 移除下载任务,当前仅打印日志
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void deleteVideoDownload(int id, String playUrl, Callback callback) {
        Log.d(TAG, "delete video downloading");
    }

    /**
     * DOWNLOAD 移除多个下载任务,当前仅打印日志
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void deleteVideosDownload(int id, String videoIds, Callback callback) {
        Log.d(TAG, "delete videos downloading");
    }

    /**
     * DOWNLOAD 获取缓存队列中所有缓存任务状态信息,当前仅打印日志
     */
    @ReactMethod
    public void getAllDownloadJsonString(int id, Callback callback) {
        Log.d(TAG, "get all download jsonString");
    }

    /**
     * DOWNLOAD 初始化视频缓存列表,当前仅打印日志
     */
    @ReactMethod
    public void initVideoDownloadList(int id, String playUrl) {
        Log.d(TAG, "init video download list");
    }

    /**
     * DOWNLOAD 重新启动视频缓存任务,当前仅打印日志
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void restartVideoDownload(int id, String playUrl, Callback callback) {
        Log.d(TAG, "restart video downloading");
    }

    /**
     * DOWNLOAD 添加视频缓存任务,当前仅打印日志
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void startVideoDownload(int id, String playUrl) {
        Log.d(TAG, "start video downloading");
    }

    /**
     * DOWNLOAD 停止缓存视频,当前仅打印日志
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void stopVideoDownload(int id, String playUrl, Callback callback) {
        Log.d(TAG, "stop video downloading");
    }

}
