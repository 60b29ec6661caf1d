/*
 * Exposes a React Native module that lets JavaScript drive native video playback, video and audio
 * recording, real-time speech, local/NAS/TF-card file queries, video downloads, live covers and
 * screen settings. Each bridged method answers through a Callback or Promise. Slow work runs on
 * new threads or on pools from ThreadPoolUtil. Player commands find an IJKPlayerView2 by view id
 * and are posted to a Handler. The constructor reuses every helper of the module that
 * AppStatusService already returns, so successive instances share one media service, Handler and
 * set of query and download helpers. ijkModuleDestroy releases them, and the static helpers
 * (keepScreenOn, getNowActivity, sendEventToJs) reach whichever instance AppStatusService
 * currently returns.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import cn.com.talletia.android.util.NetworkUtils;
import cn.com.talletia.app.base.ui.BaseApp;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService2;
import cn.com.talletia.rn.bridge.rnutils.sl.ESQueryUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.LiveCoverLoadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.LocalFileManagerUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.PicCatchUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.TFCardRsyncQueryUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoCoverLoadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoDownloadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoRecordUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.ESQueryHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.cache.TFRsyncQueryCacheManager;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.controller.RsyncController;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadServiceHelper;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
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
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class IOTCameraIJKModule2 extends ReactContextBaseJavaModule {

    /**
     * Doubles as the log tag and, through getName, as the name JavaScript uses to look this module
     * up.
     */
    private static final String TAG = "IOTCameraIJKModule2";

    /**
     * Keys of the orientation constants that getConstants exports. Their values are ActivityInfo
     * screen-orientation ints that JavaScript can pass straight back to setOrientation.
     */
    private static final String ORIENTATION_LANDSCAPE_KEY = "LANDSCAPE";
    private static final String ORIENTATION_PORTRAIT_KEY = "PORTRAIT";
    private static final String ORIENTATION_REVERSE_LANDSCAPE_KEY = "REVERSE_LANDSCAPE";
    private static final String ORIENTATION_REVERSE_PORTRAIT_KEY = "REVERSE_PORTRAIT";

    private final Context appCtx;
    /**
     * Built on the main looper when no earlier module exists, otherwise inherited from it.
     * Player-view commands and keepScreenOn post through it, and ijkModuleDestroy empties its
     * queue.
     */
    private final Handler mHandler;
    private final LifecycleEventListener lifecycleEventListener;
    /**
     * Shared with the CameraIJKMediaService2 built in the constructor. ijkModuleDestroy reads its
     * playing flag to decide whether to stop playback before clearing it.
     */
    private final VideoPlayParam videoPlayParam;
    private final CameraIJKMediaService2 cameraIJKMediaService;
    private final IjkPlayerController ijkPlayerController;
    private final VideoRecordUtil videoRecordUtil;
    private final ESQueryHelper esQueryHelper; //ES/NAS/TF查询帮助类
    private final ESQueryUtil tfCardQueryUtil;                    //TF卡ES查询工具类
    private final ESQueryUtil nasQueryUtil;                       //NAS ES查询工具类
    private final VideoCoverLoadUtil videoCoverLoadUtil;
    private final LiveCoverLoadUtil liveCoverLoadUtil;
    private final RsyncController rsyncController; //rsync控制器
    private final VideoDownloadHelper videoDownloadHelper;                   //下载工具帮助类
    private final VideoDownloadUtil videoDownloadUtil;         //下载视频列表工具类
    /**
     * Passed as the first ESQueryUtil argument for the TF-card helper, while the NAS helper gets
     * 1; the two helpers differ only in that argument.
     */
    private static final int RTSP_VIDEO_STREAMING = 0;
    /**
     * Static, so it describes the most recent module. The constructor resets it to false,
     * ijkModuleDestroy sets it to true, and isIjkModuleDestroyed reads it.
     */
    private static boolean ijkModuleIsDestroyed = false;

    /**
     * Key under which this module registers with AppStatusService. It holds the Activity's
     * toString() from the first resume that finds it null, and unregisterAppStatusChangeListener
     * uses the same key.
     */
    private String rnActivity;



    public IOTCameraIJKModule2(ReactApplicationContext reactContext) {
        super(reactContext);
        // Resetting the static flag here means a module rebuilt after ijkModuleDestroy reports
        // itself live again.
        ijkModuleIsDestroyed = false;
        appCtx = reactContext.getApplicationContext();
        Log.i(TAG, "IOTCameraIJKModule2: sdk = " + Build.VERSION.SDK_INT +
                ", rnCtx = " + reactContext + ", appCtx = " + appCtx);
        lifecycleEventListener = new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                // Registration happens once per module. If getCurrentActivity() was null,
                // rnActivity stays null and the next resume tries again, although the null key is
                // still registered this time.
                if (null==rnActivity){
                    //保存当前RN的activity
                    Activity activity = getCurrentActivity();
                    if (null != activity){
                        rnActivity = activity.toString();
                    }
                    Log.d(TAG, "IOTCameraIJKModule2: rnActivity = " + rnActivity);
                    AppStatusService.getInstance().registerIJKModule2(rnActivity,appCtx,IOTCameraIJKModule2.this);
                }
            }

            @Override
            public void onHostPause() {

            }

            @Override
            public void onHostDestroy() {

            }
        };
        reactContext.addLifecycleEventListener(lifecycleEventListener);
        // When AppStatusService already returns a module, each field below is taken from it
        // instead of being rebuilt, so a reloaded JS side keeps the same player, recorder, rsync
        // and download state. Otherwise fresh objects are built, wired to appCtx and to each other
        // (service to videoPlayParam, query helpers to esQueryHelper, downloader to
        // videoDownloadHelper).
        IOTCameraIJKModule2 iotCameraIJKModule2 = AppStatusService.getInstance().getIOTCameraIJKModule2();
        this.mHandler = null==iotCameraIJKModule2?new Handler(Looper.getMainLooper()):iotCameraIJKModule2.mHandler;
        this.videoPlayParam = null==iotCameraIJKModule2?new VideoPlayParam():iotCameraIJKModule2.videoPlayParam;

        this.cameraIJKMediaService = null==iotCameraIJKModule2?
                new CameraIJKMediaService2(appCtx,videoPlayParam):iotCameraIJKModule2.cameraIJKMediaService;
        this.ijkPlayerController = null==iotCameraIJKModule2?
                cameraIJKMediaService.getIjkPlayerController():iotCameraIJKModule2.ijkPlayerController;
        this.videoRecordUtil = null==iotCameraIJKModule2?new VideoRecordUtil():iotCameraIJKModule2.videoRecordUtil;
        this.esQueryHelper = null==iotCameraIJKModule2? new ESQueryHelper():iotCameraIJKModule2.esQueryHelper;
        this.tfCardQueryUtil = null==iotCameraIJKModule2? new ESQueryUtil(RTSP_VIDEO_STREAMING,appCtx,esQueryHelper)
                :iotCameraIJKModule2.tfCardQueryUtil;
        this.nasQueryUtil = null==iotCameraIJKModule2? new ESQueryUtil(1,appCtx,esQueryHelper)
                :iotCameraIJKModule2.nasQueryUtil;
        this.rsyncController = null==iotCameraIJKModule2?new RsyncController():iotCameraIJKModule2.rsyncController;
        this.videoDownloadHelper = null==iotCameraIJKModule2?new VideoDownloadHelper():iotCameraIJKModule2.videoDownloadHelper;
        this.videoDownloadUtil = null==iotCameraIJKModule2? new VideoDownloadUtil(appCtx,videoDownloadHelper):iotCameraIJKModule2.videoDownloadUtil;
        this.videoCoverLoadUtil = null==iotCameraIJKModule2? new VideoCoverLoadUtil(appCtx):iotCameraIJKModule2.videoCoverLoadUtil;
        this.liveCoverLoadUtil = null==iotCameraIJKModule2? new LiveCoverLoadUtil(appCtx):iotCameraIJKModule2.liveCoverLoadUtil;
    }

    /*
  ==========获取当前activity中的IJKPlayerView2组件,若存在则返回该View对象===========
  */
    private View getCurrentIJKPlayerView(int viewTag){
        // viewTag is the React view tag and is used directly as the Android view id. The method
        // returns null when there is no activity, when the activity is finishing, when no view has
        // that id, or when that view is not an IJKPlayerView2. Every *ViewPlay method rejects its
        // promise on null.
        Activity activity = getCurrentActivity();
        if (null!=activity && !activity.isFinishing()){
            View view = activity.findViewById(viewTag);
            Log.i(TAG, "getCurrentIJKPlayerView: viewId = " + viewTag + ", view = " + view);
            if (null!=view && view instanceof IJKPlayerView2){
                return view;
            }
            return null;
        }
        return null;
    }

    /**获取当前RN的activity*/
    public static Activity getNowActivity(){
        // Returns null when AppStatusService holds no module or that module has no current
        // activity.
        IOTCameraIJKModule2 iotCameraIJKModule2 = AppStatusService.getInstance().getIOTCameraIJKModule2();
        return null==iotCameraIJKModule2?null:iotCameraIJKModule2.getCurrentActivity();
    }

    /**实现类似安卓中的 setKeepScreenOn() 功能*/
    public static void keepScreenOn(boolean isKeepScreenOn){
        // Does nothing when no module is registered. The flag change is posted to the module's
        // Handler, whose main looper lets it touch the Window from any calling thread; exceptions
        // are only printed.
        IOTCameraIJKModule2 iotCameraIJKModule2 = AppStatusService.getInstance().getIOTCameraIJKModule2();
        if (null!=iotCameraIJKModule2 && null!=iotCameraIJKModule2.mHandler){
            iotCameraIJKModule2.mHandler.post(() -> {
                try {
                    Activity activity = iotCameraIJKModule2.getCurrentActivity();
                    if (null!=activity){
                        Window window = activity.getWindow();
                        if (null!=window){
                            if (isKeepScreenOn){
                                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }else {
                                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            });
        }
    }

    @ReactMethod
    public void cancelIJKRecordVideo(Callback callback){
        // Answers 1 only when a recording was running and was cancelled, and 0 when nothing was
        // recording or cancelling threw.
        try {
            if (videoRecordUtil.isVideoRecording()){
                Log.d(TAG, "cancelIJKRecordVideo: cancel video recoding");
                videoRecordUtil.cancelRecord();
                callback.invoke(1);
            }else {
                Log.d(TAG, "cancelIJKRecordVideo: video is not Recording now!!!");
                callback.invoke(0);
            }
        }catch (Exception e){
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**取消某个通知*/
    @ReactMethod
    public void cancelMessage(int notifyId,Promise promise){
        // Cancels every active notification whose id equals notifyId, whatever its tag, by passing
        // each one's own tag back to cancel. The promise resolves true even when nothing matched.
        Log.d(TAG, "cancelMessage with: " + notifyId);
        NotificationManager notificationManager =
                (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (final StatusBarNotification temp : notificationManager.getActiveNotifications()) {
            int currentId = temp.getId();
            if (currentId == notifyId) {
                notificationManager.cancel(temp.getTag(), currentId);
            }
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void catchIJKVideoPicture(String path,Callback callback){
        Log.d(TAG, "catchIJKVideoPicture");
        // Captures the current frame of the shared player on a new thread and saves it based on
        // path. The finally block answers once with the saved path, or with an empty string after
        // any exception.
        Thread thread = new Thread(() -> {
            String picPath = "";
            try {
                PicCatchUtil picCatchUtil = new PicCatchUtil(appCtx,ijkPlayerController,path,0L);
                Bitmap bitmap = picCatchUtil.getBitmap();
                picPath = picCatchUtil.savePic(bitmap);
            }catch (Exception e){
                e.printStackTrace();
                picPath = "";
            }finally {
                callback.invoke(picPath);
            }
        });
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    @ReactMethod
    public void checkCameraWiFi(Callback callback){
        Log.d(TAG, "checkCameraWiFi");
        BaseThreadPool threadPool = ThreadPoolUtil.getNetCheckThreadPool();
        // Probes only while Wi-Fi is connected. The fixed addresses are tried in order, each with
        // a 3000 ms isReachable timeout, stopping at the first that answers. With all four
        // failing, the wait is about 12 seconds plus lookup time. The callback gets 1 for
        // reachable and 0 otherwise.
        Runnable runnable = () -> {
            boolean reachable = false;
            if (NetworkUtils.INSTANCE.isWifiConnected(BaseApp.Companion.getInstance())){
                String[] dns = {"223.5.5.5","119.29.29.29","180.76.76.76","8.8.8.8"};
                for (String dn : dns){
                    try {
                        Log.d(TAG, "check ip = " + dn);
                        InetAddress ip = InetAddress.getByName(dn);
                        reachable = ip.isReachable(3000);
                        if (reachable){
                            break;
                        }
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "checkCameraWiFi: reachable = " + reachable);
            if (reachable){
                callback.invoke(1);
            }else {
                callback.invoke(0);
                threadPool.shutdown();
            }
        };
        // If the pool refuses the task, the runnable is removed and the callback is never invoked.
        // Every pool-based method below handles a refusal the same way.
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @SuppressLint("NewApi")
    @ReactMethod
    public void checkNavigationBars(Callback callback){
        Log.d(TAG, "checkNavigationBars");
        if (null==getCurrentActivity()){
            callback.invoke(0);
        }else {
            // Returns the bottom navigation bar inset in pixels, or 0 when there is no activity.
            // WindowInsets.Type needs API 30, so older versions read the bottom system window
            // inset instead, and versions without root insets (below API 23) or a view without
            // them report 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                callback.invoke(0);
                return;
            }
            WindowInsets insets = getCurrentActivity().getWindow().getDecorView().getRootWindowInsets();
            callback.invoke(insets == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom());
        }
    }

    @ReactMethod
    public void closeRealTimeSpeech(Callback callback){
        Log.d(TAG, "closeRealTimeSpeech");
        try {
            // Answers 1 once the service call returns, and 0 if it throws.
            cameraIJKMediaService.disableRealtimeSpeech();
            callback.invoke(1);
        }catch (Exception e){
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    /**删除录制的音频文件*/
    @ReactMethod
    public void deleteAudioFile(String filePath){
        // Only names ending in the letters aac or pcm are deleted: "/x/a.aac" is removed, while
        // "/x/a.mp4" only logs an error. A missing file is silently ignored.
        if (!filePath.endsWith("aac") && !filePath.endsWith("pcm")){
            Log.e(TAG, "deleteAudioFile: it is not a audio file");
        }else {
            File file = new File(filePath);
            if (file.exists()){
                file.delete();
            }
        }
    }

    @ReactMethod
    public void deleteLocalPictureAndVideo(String devId, String params, Callback callback){
        Log.d(TAG, "deleteLocalPictureAndVideo: deleteParams = " + params);
        // Deletion and the callback reply are left to LocalFileManagerUtil on the local-file pool;
        // this method never answers itself.
        Runnable runnable = () -> {
            LocalFileManagerUtil localFileManagerUtil = new LocalFileManagerUtil();
            localFileManagerUtil.deleteLocalFiles(appCtx,devId,params,callback);
        };
        BaseThreadPool threadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void deleteNASFiles(String params,Callback callback){
        Log.d(TAG, "deleteNASFiles");
        // The callback gets 1 after deleteFiles returns. If deleteFiles throws, the thread's
        // handler only prints the error and the callback is not invoked.
        Thread thread = new Thread(()->{
            nasQueryUtil.deleteFiles(params);
            callback.invoke(1);
        });
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    @ReactMethod
    public void deleteSDCardCover(String coverPath){
        Log.d(TAG, " deleteSDCardCover: coverPath = " + coverPath);
        // A new cache-manager instance is created per call, so any shared state lives in
        // TFRsyncQueryCacheManager itself.
        new TFRsyncQueryCacheManager().delete(coverPath);
    }

    @ReactMethod
    public void deleteTFCardFiles(String params,Callback callback){
        Log.d(TAG, "deleteTFCardFiles");
        // Same pattern as deleteNASFiles, but on the TF-card query helper.
        Thread thread = new Thread(()->{
            tfCardQueryUtil.deleteFiles(params);
            callback.invoke(1);
        });
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    @ReactMethod
    public void deleteTmpPic(String filePath){
        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
        // Resets the recorder state after removing the temporary file, even when the file did not
        // exist.
        videoRecordUtil.clear();
    }

    @ReactMethod
    public void deleteVideoDownload(int channel,String fileSerial,Callback callback){
        Log.d(TAG, "delete video downloading");
        // Only channel 0 is handled. Any other channel does nothing and the callback is never
        // invoked, which holds for every channel switch in this module.
        switch (channel){
            case 0:
                videoDownloadUtil.delete(fileSerial,callback);
                break;
        }
    }

    @ReactMethod
    public void deleteVideosDownload(int channel,String devId,Callback callback){
        Log.d(TAG, "delete videos downloading");
        switch (channel){
            case 0:
                videoDownloadUtil.deleteAll(devId,callback);
                break;
        }
    }

    @ReactMethod
    public void disableAutoPlayShortVideoVoice(){
        Log.d(TAG, "disableAutoPlayShortVideoVoice");
        cameraIJKMediaService.autoPlayVideoSound(false);
    }

    @ReactMethod
    public void disableCameraVoice(Callback callback){
        Log.d(TAG, "disableCameraVoice");
        try {
            // Answers 1 when the call returns, and 0 only when it throws.
            cameraIJKMediaService.disableSound(true);
            callback.invoke(1);
        }catch (Exception e){
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void enableAutoPlayShortVideoVoice(){
        Log.d(TAG, "enableAutoPlayShortVideoVoice");
        cameraIJKMediaService.autoPlayVideoSound(true);
    }

    @ReactMethod
    public void enableCameraVoice(Callback callback){
        Log.d(TAG, "enableCameraVoice");
        try {
            // The service receives the callback and gives the reply. This method answers 0 only
            // when the call throws before handing it off.
            cameraIJKMediaService.enableSound(callback);
        }catch (Exception e){
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Log.i(TAG, "finalize: IOTCameraIJKModule instance is being garbage collected!");
    }

    @ReactMethod
    public void getAllDownloadJsonString(int channel,Callback callback){
        Log.d(TAG, "get all download jsonString");
        switch (channel){
            case 0:
                // For channel 0 the callback receives the helper's combined download JSON string;
                // other channels get no answer.
                String downloadJsonString = videoDownloadHelper.getAllDownloadJsonString();
                callback.invoke(downloadJsonString);
                break;
        }
    }

    @Override
    public @Nullable Map<String, Object> getConstants() {
        final Map<String, Object> constants = MapBuilder.newHashMap();
        constants.put(ORIENTATION_LANDSCAPE_KEY, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        constants.put(ORIENTATION_PORTRAIT_KEY, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        constants.put(ORIENTATION_REVERSE_LANDSCAPE_KEY, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        constants.put(ORIENTATION_REVERSE_PORTRAIT_KEY, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        // Unlike the four keys above, initOrientation uses Configuration.orientation values (1
        // portrait, 2 landscape), not ActivityInfo screen-orientation values, so it cannot be
        // passed to setOrientation as is.
        constants.put("initOrientation", getReactApplicationContext().getResources().getConfiguration().orientation);
        return constants;
    }

    @ReactMethod
    public void getLastLiveCover(String devId, Promise promise){
        // The cover lookup runs on a new thread. The promise resolves with whatever path the
        // helper returns, and stays pending if the lookup throws.
        Thread thread = new Thread(()->{
            String path = liveCoverLoadUtil.getCoverPath(devId);
            Log.d(TAG, "getLastLiveCover: coverPath = " + path);
            promise.resolve(path);
        });
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    @ReactMethod
    public void getMicrophoneState(Promise promise){
        Log.d(TAG, "getMicrophoneState");
        AudioManager audioManager = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        // Resolves the AudioManager mode int, such as MODE_NORMAL (0) or MODE_IN_COMMUNICATION
        // (3).
        promise.resolve(audioManager.getMode());
    }

    @ReactMethod
    public void getRotation(Callback callback){
        int rotation;
        try {
            // Reads the system auto-rotate setting, 1 when on and 0 when off. A missing setting is
            // reported as 0.
            rotation = Settings.System.getInt(appCtx.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            rotation = 0;
        }
        callback.invoke(rotation);
    }

    /**释放相应资源*/
    public void ijkModuleDestroy(){
        Log.i(TAG, "ijkModuleDestroy");
        // Sets the static flag first, so callers checking isIjkModuleDestroyed see the teardown
        // while it is still running.
        ijkModuleIsDestroyed = true;
        // A playing video is stopped before it is cleared; otherwise it is only cleared.
        if(videoPlayParam.isVideoIsPlaying()){
            cameraIJKMediaService.stopIJKVideo();
            cameraIJKMediaService.clearIJKVideo();
        }else{
            cameraIJKMediaService.clearIJKVideo();
        }
        cameraIJKMediaService.clearIJKAudio();
        // The download notification is removed only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            VideoDownloadServiceHelper.getInstance().removeNotification();
        }
        videoDownloadUtil.clear(true);
        // Background work is wound down in turn: rsync if it is running, cover loading, then the
        // ES helper and both query helpers.
        if (rsyncController.isRsyncStart()){
            rsyncController.stopRsync();
        }
        videoCoverLoadUtil.getManager().stopLoadCover();
        esQueryHelper.clear();
        tfCardQueryUtil.clear();
        nasQueryUtil.clear();
        // Drops every queued post on the shared Handler, including player-view commands not yet
        // run.
        mHandler.removeCallbacksAndMessages(null);
    }

    @ReactMethod
    public void initVideoDownloadList(int channel,String devId){
        Log.d(TAG, "init video download list");
        switch (channel){
            case 0:
                videoDownloadUtil.initDownloadList(devId);
                break;
        }
    }

    @ReactMethod
    public void muteRealTimeSpeech(Promise promise){
        Log.d(TAG, "muteRealTimeSpeech");
        cameraIJKMediaService.muteRealTimeSpeech();
        promise.resolve("");
    }

    @ReactMethod
    public void needDownloadJsonString(int channel,boolean need){
        Log.d(TAG, "needDownloadJsonString: need = " + need);
        switch (channel){
            case 0:
                videoDownloadHelper.setNeedDownloadJsonString(need);
                break;
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Only detaches the lifecycle listener, so onHostResume no longer reaches this module.
        // Media and helpers are released by ijkModuleDestroy, not here.
        super.onCatalystInstanceDestroy();
        Log.d(TAG, "onCatalystInstanceDestroy");
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        if (null!=reactApplicationContext){
            reactApplicationContext.removeLifecycleEventListener(lifecycleEventListener);
        }
    }

    @ReactMethod
    public void openRealTimeSpeech(boolean needAACEncode,Callback callback){
        Log.d(TAG, "openRealTimeSpeech: needAACEncode = " + needAACEncode);
        try {
            // The service receives the callback and replies; 0 is sent here only if the call
            // throws.
            cameraIJKMediaService.enableRealTimeSpeech(needAACEncode,callback);
        }catch (Exception e){
            e.printStackTrace();
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void pauseViewPlay(int viewTag, Promise promise){
        Log.d(TAG, "pauseViewPlay");
        // The view is looked up on the calling thread, but vPause runs later on the Handler. The
        // promise resolves as soon as the call is posted, not after the pause has happened.
        View view = getCurrentIJKPlayerView(viewTag);
        if (null==view){
            Log.e(TAG, "pauseViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        IJKPlayerView2 playerView = (IJKPlayerView2) view;
        mHandler.post(playerView::vPause);
        promise.resolve(null);
    }

    @ReactMethod
    public void queryLocalCalender(String params, Callback callback){
        Runnable runnable = () -> {
            // The calendar result from LocalFileManagerUtil is serialized with fastjson and sent
            // as one JSON string.
            String json = (JSON.toJSONString(new LocalFileManagerUtil().queryCalendar(appCtx, params)));
            Log.d(TAG, "queryLocalCalender: json = " + json);
            callback.invoke(json);
        };
        BaseThreadPool threadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void queryLocalPictureAndVideo(String devId, String params, Callback callback){
        Log.d(TAG, "queryLocalPictureAndVideo: params = " + params);
        // Null or empty params answer "" at once without touching the pool.
        if (TextUtils.isEmpty(params)){
            callback.invoke("");
            return;
        }
        Runnable runnable = () -> {
            long startTime = 0;
            long endTime = 0;
            int startQueryIndex = 0;
            int endQueryIndex = 0;
            // Each missing key, and all of them when the JSON fails to parse, falls back to 0, and
            // the query still runs. For example, {"startTime":1000,"endTime":2000} queries with
            // startQueryIndex 0 and endQueryIndex 0.
            try {
                JSONObject jsonObject = new JSONObject(params);
                startTime = jsonObject.optLong("startTime",0);
                endTime = jsonObject.optLong("endTime",0);
                startQueryIndex = jsonObject.optInt("startQueryIndex",0);
                endQueryIndex = jsonObject.optInt("endQueryIndex",0);
            }catch (JSONException e){
                e.printStackTrace();
            }
            Log.d(TAG, "queryLocalPictureAndVideo: startTime = " + startTime + ", endTime = " + endTime +
                    ", startQueryIndex = " + startQueryIndex + ", endQueryIndex = " + endQueryIndex);
            String json = JSON.toJSONString(new LocalFileManagerUtil().
                    queryLocalFiles(appCtx,devId,startTime,endTime,startQueryIndex,endQueryIndex));
            Log.d(TAG, "queryLocalPictureAndVideo: json = " + json);
            callback.invoke(json);
        };
        BaseThreadPool threadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void queryNASFiles(String params, Callback callback){
        Log.d(TAG, "queryNASFiles: params = " + params);
        // The NAS helper's result goes straight to the callback from the ES query pool.
        Runnable runnable = () -> callback.invoke(nasQueryUtil.queryNASFiles(appCtx,params));
        BaseThreadPool threadPool = ThreadPoolUtil.getESQueryThreadPool();
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void querySDCardPictureAndVideo(String devId, String dateStr, String url){
        Log.d(TAG, "querySDCardPictureAndVideo: devId = " + devId + ", time = " + dateStr);
        String date = dateStr;
        // A new date resets the init flag, stops any running rsync and records the date. A repeat
        // call with the same date then hits the early return below. Example: the first call with
        // date A runs; a second call with A returns; a call with B runs again.
        // stopSDCardPictureAndVideo clears the date so the next call runs.
        if (!date.equals(esQueryHelper.getSelectedDate())){
            esQueryHelper.setTFQueryInit(false);
            if (rsyncController.isRsyncStart()){
                rsyncController.stopRsync();
            }
            esQueryHelper.setSelectedDate(date);
        }
        if (esQueryHelper.isTFQueryInit()){
            Log.e(TAG, "TF query is init, so return");
            return;
        }
        // The flag is set before the task is queued, so a second call arriving while the first is
        // still queued is ignored. Nothing is sent back to JavaScript from here.
        esQueryHelper.setTFQueryInit(true);
        Runnable runnable = () -> {
            TFCardRsyncQueryUtil tfCardRsyncQueryUtil = new TFCardRsyncQueryUtil();
            tfCardRsyncQueryUtil.queryVideoList(appCtx,esQueryHelper,devId,date,url,rsyncController);
        };
        BaseThreadPool threadPool = ThreadPoolUtil.getESQueryThreadPool();
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void queryTFCardFiles(String params, Callback callback){
        Log.d(TAG, "queryTFCardFiles: params = " + params);
        // Same as queryNASFiles but with the TF-card query helper.
        Runnable runnable = () -> callback.invoke(tfCardQueryUtil.queryTFFiles(appCtx,params));
        BaseThreadPool threadPool = ThreadPoolUtil.getESQueryThreadPool();
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void renameAudioFile(String params, Promise promise){
        String devId = "";
        String audioPath = "";
        String audioRename = "";
        try {
            JSONObject jsonObject = new JSONObject(params);
            devId = jsonObject.optString("oid","");
            audioPath = jsonObject.optString("audioPath","");
            audioRename = jsonObject.optString("audioRename","");
        }catch (JSONException e){
            e.printStackTrace();
        }
        // All three values are required. A parse failure leaves them empty and leads to this
        // rejection.
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(audioPath) || TextUtils.isEmpty(audioRename)){
            Log.e(TAG, "renameAudioFile: devId, audioPath or audioRename is empty");
            promise.reject("error", "params is invalid");
            return;
        }
        String audioParentPath = FileUtil.getRecordCachePath(appCtx,devId);
        // The file is moved into the device's record cache directory with an .aac extension. For
        // example, audioRename "memo" becomes <recordCache>/memo.aac. The promise resolves with
        // that new path only if renameTo succeeds.
        String newAudioPath = audioParentPath + File.separator + audioRename + ".aac";
        File oldAudioFile = new File(audioPath);
        File newAudioFile = new File(newAudioPath);
        if (oldAudioFile.renameTo(newAudioFile)){
            Log.d(TAG, "renameAudioFile: rename successfully");
            promise.resolve(newAudioPath);
        }else {
            Log.d(TAG, "renameAudioFile: rename failed");
            promise.reject("error", "rename failed");
        }

    }

    @ReactMethod
    public void restartVideoDownload(int channel,String montageID,Callback callback){
        Log.d(TAG, "restart video downloading");
        switch (channel){
            case 0:
                videoDownloadUtil.restart(montageID,callback);
                break;
        }
    }

    @ReactMethod
    public void resumeViewPlay(int viewTag, Promise promise){
        Log.d(TAG, "resumeViewPlay");
        View view = getCurrentIJKPlayerView(viewTag);
        if (null==view){
            Log.e(TAG, "resumeViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        IJKPlayerView2 playerView = (IJKPlayerView2) view;
        // Mirrors pauseViewPlay: resolves once vResume is posted, before it has run.
        mHandler.post(playerView::vResume);
        promise.resolve(null);
    }

    @ReactMethod
    public void saveLiveCover(String devId, Promise promise){
        Thread thread = new Thread(() -> {
            try {
                String path;
                int code;
                // A playing player gets a fresh frame saved under the live-cover cache (code 1).
                // Otherwise the last stored cover path is returned (code 0).
                if (ijkPlayerController.isPlayerPlaying()){
                    PicCatchUtil picCatchUtil = new PicCatchUtil(ijkPlayerController);
                    Bitmap bitmap = picCatchUtil.getBitmap();
                    String parentPath = FileUtil.getLiveCoverCachePath(appCtx,devId);
                    path = picCatchUtil.savePicToPath(bitmap,parentPath,devId);
                    code =  1;
                }else {
                    path = liveCoverLoadUtil.getCoverPath(devId);
                    code = 0;
                }
                Log.d(TAG, "saveLiveCover: coverPath = " + path);
                // The promise resolves before updateCoverPath, so JavaScript gets the new path
                // while it is still being recorded as the device's cover. Any exception resolves
                // null instead of rejecting.
                promise.resolve(path);
                if (code == 1){
                    liveCoverLoadUtil.updateCoverPath(devId,path);
                }
            }catch (Exception e){
                e.printStackTrace();
                promise.resolve(null);
            }
        });
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    @ReactMethod
    public void seekViewPlay(int viewTag, @Nullable ReadableArray args, Promise promise){
        Log.d(TAG, "seekViewPlay");
        View view = getCurrentIJKPlayerView(viewTag);
        if (null==view){
            Log.e(TAG, "seekViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        if (null==args){
            Log.e(TAG, "seekViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        IJKPlayerView2 playerView = (IJKPlayerView2) view;
        // One argument is a seek time. Two are a time plus a video name. The time is read with
        // getInt, so it must fit an int before being widened to long.
        if (args.size() == 1){
            long time = args.getInt(0);
            Log.d(TAG, "seekViewPlay: time = " + time);
            mHandler.post(()->playerView.vSeekTo(time));
        }else if (args.size() == 2){
            long time = args.getInt(0);
            String videoName = args.getString(1);
            Log.d(TAG, "seekViewPlay: time = " + time);
            Log.d(TAG, "seekViewPlay: videoName = " + videoName);
            mHandler.post(()->playerView.vSeekTo(time,videoName));
        }else {
            Log.d(TAG, "seekViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void setOrientation(int orientation){
        Log.d(TAG, "setOrientation");
        // Orientation and system-UI flags must change on the UI thread, so the whole body is
        // posted there. Nothing happens when no activity is attached.
        UiThreadUtil.runOnUiThread(() -> {
            Activity activity = getCurrentActivity();
            if (null==activity){
                return;
            }
            activity.setRequestedOrientation(orientation);
            View decorView = activity.getWindow().getDecorView();
            switch (orientation){
                // Portrait keeps the status and navigation bars visible, with only a stable
                // layout.
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    decorView.setFitsSystemWindows(true);
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    );
                    break;
                // Landscape hides both bars in sticky immersive mode and lays out behind them,
                // giving a fullscreen player.
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    decorView.setFitsSystemWindows(false);
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    break;
            }
            // Any other orientation value is still requested, but the UI flags stay as they were
            // before this relayout.
            decorView.requestLayout();
            decorView.invalidate();
        });
    }

    @ReactMethod
    public void shareMediaContent(String jsonStr){
        Log.d(TAG, "shareMediaContent: jsonData = " + jsonStr);
        if (TextUtils.isEmpty(jsonStr)){
            Log.e(TAG, "shareMediaContent: jsonData is empty, so return");
            return;
        }
        // The activity is captured on the calling thread and used later by the pool task to start
        // the share.
        Activity activity = getCurrentActivity();
        if (null==activity){
            Log.e(TAG, "shareMediaContent: activity is null, so return");
            return;
        }
        Runnable runnable = () -> {
            JSONArray jsonArray = JSON.parseArray(jsonStr);
            LocalFileManagerUtil localFileManagerUtil = new LocalFileManagerUtil();
            // More than one element goes to multi-file sharing. Otherwise element 0 is shared
            // alone.
            if (jsonArray.size() > 1){
                localFileManagerUtil.shareMultipleFiles(activity,jsonArray);
            }else {
                localFileManagerUtil.shareSingleFile(activity,jsonArray.getJSONObject(0));
            }
        };
        BaseThreadPool threadPool = ThreadPoolUtil.getLocalFileMangerThreadPool();
        try {
            threadPool.execute(runnable);
        }catch (Exception e){
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    @ReactMethod
    public void speedViewPlay(int viewTag, @Nullable ReadableArray args, Promise promise){
        Log.d(TAG, "speedViewPlay");
        View view = getCurrentIJKPlayerView(viewTag);
        if (null==view){
            Log.e(TAG, "speedViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        if (null==args){
            Log.e(TAG, "speedViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        // Exactly one numeric argument is accepted; it is read as a double and narrowed to float,
        // so 2.0 becomes 2.0f before vSpeedAt runs on the Handler.
        if (args.size() == 1){
            float speed = (float) args.getDouble(0);
            IJKPlayerView2 playerView = (IJKPlayerView2) view;
            mHandler.post(()->playerView.vSpeedAt(speed));
            promise.resolve(null);
        }else {
            Log.d(TAG, "speedViewPlay: args size is wrong");
            promise.reject("args size is wrong");
        }
    }

    /* ************ IJK video play start ************** */
    @ReactMethod
    public void startIJKRecordVideo(String path,Callback callback){
        try {
            // A second start while recording answers 0 and leaves the running recording untouched.
            // On a successful start the callback is handed to the recorder, which replies.
            if (!videoRecordUtil.isVideoRecording()){
                Log.d(TAG, "startIJKRecordVideo: start video recording");
                videoRecordUtil.startVideoRecord(appCtx,ijkPlayerController,path,callback);
            }else {
                Log.d(TAG, "startIJKRecordVideo: video is recording now!!!");
                callback.invoke(0);
            }
        }catch (Exception e){
            // Any exception answers 0 and resets the recorder so a later start can begin cleanly.
            e.printStackTrace();
            callback.invoke(0);
            videoRecordUtil.clear();
        }
    }

    @ReactMethod
    public void startRecordAudio(String params,Promise promise){
        String devId = "";
        String audioName = "";
        try {
            JSONObject jsonObject = new JSONObject(params);
            devId = jsonObject.optString("oid","");
            audioName = jsonObject.optString("audioName","");
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Both oid and audioName must be present. The service then owns the promise; otherwise it
        // rejects with "params is invalid".
        if (!TextUtils.isEmpty(devId) && !TextUtils.isEmpty(audioName)){
            cameraIJKMediaService.enableRecordAudio(devId,audioName,promise);
        }else {
            Log.e(TAG, "startRecordAudio: devId or audioName is empty");
            promise.reject("error", "params is invalid");
        }
    }

    @ReactMethod
    public void startVideoDownload(int channel, String downloadObject){
        Log.d(TAG, "start video downloading");
        switch (channel){
            case 0:
                videoDownloadUtil.start(downloadObject);
                break;
        }
    }

    @ReactMethod
    public void startViewPlay(int viewTag, @Nullable ReadableArray args, Promise promise){
        Log.d(TAG, "startViewPlay");
        View view = getCurrentIJKPlayerView(viewTag);
        if (null==view){
            Log.e(TAG, "startViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        if (null==args){
            Log.e(TAG, "startViewPlay: args is null");
            promise.reject("args is null");
            return;
        }
        IJKPlayerView2 playerView = (IJKPlayerView2) view;
        // Two arguments are (videoType, url); four are (path, videoType, devId, params). Any
        // other count rejects without touching the player.
        if (args.size() == 2){
            String videoType = args.getString(0);
            String url = args.getString(1);
            Log.d(TAG, "startViewPlay: type = " + videoType);
            Log.d(TAG, "startViewPlay: url = " + url);
            mHandler.post(()->playerView.vStart(videoType,url));
        }else if (args.size() == 4){
            String path = args.getString(0);
            String videoType = args.getString(1);
            String devId = args.getString(2);
            String params = args.getString(3);
            Log.d(TAG, "startViewPlay: path = " + path);
            Log.d(TAG, "startViewPlay: type = " + videoType);
            Log.d(TAG, "startViewPlay: devId = " + devId);
            Log.d(TAG, "startViewPlay: jsonData = " + params);
            mHandler.post(()->playerView.vStart(path,videoType,devId,params));
        }else {
            Log.d(TAG, "startViewPlay: args size is wrong");
            promise.reject("args size is wrong");
            return;
        }
        // Resolves once the start call is posted, before the player has begun.
        promise.resolve(null);
    }

    @ReactMethod
    public void stopIJKRecordVideo(String devId,Callback callback){
        String videoPath = "";
        try {
            // The finally block runs even on this early return, so a call made while not recording
            // answers with an empty string.
            if (!videoRecordUtil.isVideoRecording()){
                Log.d(TAG, "stopIJKRecordVideo: video is not Recording now!!!");
                return;
            }
            Log.d(TAG, "stopIJKRecordVideo: stop video recoding");
            // On success the callback receives the path returned by the recorder for devId. Any
            // exception resets the recorder and answers "".
            videoPath = videoRecordUtil.stopVideoRecord(appCtx,devId);
        }catch (Exception e){
            e.printStackTrace();
            videoRecordUtil.clear();
        }finally {
            callback.invoke(videoPath);
        }
    }

    @ReactMethod
    public void stopSDCardPictureAndVideo(){
        Log.d(TAG, "stopSDCardPictureAndVideo");
        // Clearing the date and the init flag lets the next querySDCardPictureAndVideo call run
        // for any date, including the previous one.
        esQueryHelper.setSelectedDate(null);
        if (rsyncController.isRsyncStart()){
            rsyncController.stopRsync();
        }
        esQueryHelper.clearTFParams();
        esQueryHelper.setTFQueryInit(false);
    }

    @ReactMethod
    public void stopVideoDownload(int channel,String montageID,Callback callback){
        Log.d(TAG, "stop video downloading");
        switch (channel){
            case 0:
                videoDownloadUtil.stop(montageID,callback);
                break;
        }
    }

    @ReactMethod
    public void stopViewPlay(int viewTag, Promise promise){
        Log.d(TAG, "stopViewPlay");
        View view = getCurrentIJKPlayerView(viewTag);
        if (null==view){
            Log.e(TAG, "stopViewPlay: cannot find view");
            promise.reject("cannot find view");
            return;
        }
        IJKPlayerView2 playerView = (IJKPlayerView2) view;
        // Mirrors pauseViewPlay: resolves once vStop is posted, before it has run.
        mHandler.post(playerView::vStop);
        promise.resolve(null);
    }

    @ReactMethod
    public void unmuteRealTimeSpeech(Promise promise){
        Log.d(TAG, "unmuteRealTimeSpeech");
        cameraIJKMediaService.unmuteRealTimeSpeech();
        promise.resolve("");
    }

    public static boolean isIjkModuleDestroyed(){
        return ijkModuleIsDestroyed;
    }

    public CameraIJKMediaService2 getCameraIJKMediaService(){
        return this.cameraIJKMediaService;
    }

    @ReactMethod
    public void getIJKPlayerProgress(Callback callback){
        // The service's progress value is sent to JavaScript as a string.
        String seekTime = String.valueOf(cameraIJKMediaService.obtainProgress());
        callback.invoke(seekTime);
    }

    @ReactMethod
    public void getIJKPlayerRate(Callback callback){
        // The service's TCP speed value is sent to JavaScript as a string.
        String speed = String.valueOf(cameraIJKMediaService.obtainTcpSpeed());
        callback.invoke(speed);
    }
    /* ************ IJK video play end ************** */

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    public VideoPlayParam getVideoPlayParam(){
        return videoPlayParam;
    }

    public VideoRecordUtil getVideoRecordUtil() {
        return videoRecordUtil;
    }

    @ReactMethod
    public void stopRecordAudio(Promise promise){
        // The service receives the promise and settles it when recording stops.
        cameraIJKMediaService.disableRecordAudio(promise);
    }

    public void unregisterAppStatusChangeListener(){
        // Uses the key saved in onHostResume, which is still null if the host never resumed.
        AppStatusService.getInstance().unregisterIJKModule2(rnActivity);
    }

    public static void sendEventToJs(String eventName,Object data){
        // Finds the target module through AppStatusService, so native code without a module
        // reference can emit. Events are sent only while the React context has an active instance;
        // otherwise they are dropped, and emit errors are only printed.
        IOTCameraIJKModule2 iotCameraIJKModule2 = AppStatusService.getInstance().getIOTCameraIJKModule2();
        if (null!=iotCameraIJKModule2){
            try {
                if (null!=iotCameraIJKModule2.getReactApplicationContext() && iotCameraIJKModule2.getReactApplicationContext().hasActiveReactInstance()) {
                    iotCameraIJKModule2.getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(eventName, data);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
