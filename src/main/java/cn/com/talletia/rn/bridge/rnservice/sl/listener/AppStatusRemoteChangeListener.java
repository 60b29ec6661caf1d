/*
 * Handles app lifecycle statuses for the camera video page and mirrors each one to JS as a
 * getAppStatus event. Every change goes first to the listeners added through addListener and is
 * then handled here. On stop (2) it ends a running recording, closes realtime speech, and stops
 * live video or pauses other video, remembering that it did so. On resume (1) it resumes paused
 * non-live video or plays a saved stop URL; on destroy (3) it stops and clears the player and
 * resets shared singletons, keeping the AppStatusService flags in step with each case.
 */
package cn.com.talletia.rn.bridge.rnservice.sl.listener;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoRecordUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller.RsyncController;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * app状态变化的监听
 */
public class AppStatusRemoteChangeListener implements AppStatusService.StatusChangeListener {
    private static final String TAG = "AppStatusRemoteChangeListener";
    private static final String EVENT_GET_APP_STATUS = "getAppStatus";
    private boolean beforeStopVideoIsPlaying;   // 为true说明停止之前在播视频，那么resume的时候要重新播视频
    private final Context context;
    private final CameraIJKMediaService cameraIJKMediaService;
    private final VideoPlayParam videoPlayParam;
    private final VideoRecordUtil videoRecordUtil;
    private final AppStatusService appStatusService;
    /**
     * Extra listeners that receive each status before this class handles it; the synchronized list
     * makes add and remove calls from different threads run one at a time.
     */
    private final List<AppStatusService.StatusChangeListener> listeners;

    public AppStatusRemoteChangeListener(Context context, IOTCameraIJKModule ijkModule) {
        this.context = context;
        videoPlayParam = ijkModule.getVideoPlayParam();
        cameraIJKMediaService = ijkModule.getCameraIJKMediaService();
        videoRecordUtil = ijkModule.getVideoRecordUtil();
        appStatusService = AppStatusService.getInstance();
        listeners = Collections.synchronizedList(new ArrayList<>());
        // A new listener starts with the app taken as resumed, neither stopped nor destroyed.
        appStatusService.setAppIsResume(true);
        appStatusService.setAppIsStop(false);
        appStatusService.setAppIsDestroy(false);
    }

    @Override
    public void onChange(int status) {
        // Added listeners run first, so they see the status before playback is stopped, resumed or
        // cleared here.
        callListeners(status);
        switch (status) {
            case 1:
                Log.d(TAG, "app on resume");
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_APP_STATUS, 1);
                appStatusService.setAppIsResume(true);
                appStatusService.setAppIsStop(false);
                appStatusService.setAppIsDestroy(false);
                // Both stop branches set the flag, but here live video only has it cleared,
                // because the stop case ended live playback instead of pausing it.
                if (isBeforeStopVideoIsPlaying()) {
                    if (videoPlayParam.isLiveVideo()) {     // 实况不恢复播放
                        Log.d(TAG, "do not resume play");
                        setBeforeStopVideoIsPlaying(false);
                    } else {
                        Log.d(TAG, "resume play");
                        cameraIJKMediaService.resumeIJKVideo();
                        setBeforeStopVideoIsPlaying(false);
                    }
                } else {
                    // With no paused video, a saved stop URL is started instead; the stop case
                    // sets it to null, so this branch plays only if something sets the URL between
                    // stop and resume.
                    String url = videoPlayParam.getStopVideoUrl();
                    if (url != null) {
                        Log.d(TAG, "play stopVideoUrl, url = " + url);
                        cameraIJKMediaService.startIJKVideo(url);
                    }
                }
                break;
            case 2:
                Log.d(TAG, "app on stop");
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_APP_STATUS, 2);
                appStatusService.setAppIsResume(false);
                appStatusService.setAppIsStop(true);
                videoPlayParam.setStopVideoUrl(null);
                if (videoRecordUtil.isVideoRecording()) {    // 停止录像的逻辑
                    videoRecordUtil.stopVideoRecord(context, videoRecordUtil.getNowDevId());
                }
                if (cameraIJKMediaService.isRealTimeSpeechOpen()) {
                    cameraIJKMediaService.disableRealtimeSpeech();
                }
                // Nothing is remembered when no video was playing, so the next resume falls
                // through to the stop URL check.
                if (videoPlayParam.isVideoIsPlaying()) {
                    if (videoPlayParam.isLiveVideo()) {     // 实况直接停止
                        Log.d(TAG, "stop play");
                        cameraIJKMediaService.stopIJKVideo();
                        setBeforeStopVideoIsPlaying(true);
                    } else {
                        Log.d(TAG, "pause play");
                        cameraIJKMediaService.pauseIJKVideo();
                        setBeforeStopVideoIsPlaying(true);
                    }
                }
                break;
            case 3:
                Log.d(TAG, "app on destroy");
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_APP_STATUS, 3);
                appStatusService.setAppIsDestroy(true);
                appStatusService.unregisterListener();
                // Destroy releases things in this order: the player, the service, any running
                // rsync, the remembered flag and URL, the ijk libraries, the TF query state, the
                // camera params and the thread pool, and last the static module reference.
                if (videoPlayParam.isVideoIsPlaying()) {
                    cameraIJKMediaService.stopIJKVideo();
                    cameraIJKMediaService.clearIJKVideo();
                } else {
                    cameraIJKMediaService.clearIJKVideo();
                }
                cameraIJKMediaService.clear();
                videoPlayParam.setVideoIsPlaying(false);
                RsyncController rsyncController = RsyncController.getInstance();
                if (rsyncController.isRsyncStart()) {
                    rsyncController.stopRsync();
                }
                setBeforeStopVideoIsPlaying(false); // 复位
                videoPlayParam.setStopVideoUrl(null); // 复位
                IjkMediaPlayer.unloadIjkPlayer(); // 退出时，unload一下加载的ijksdk,之后需要重新加载
                TFQueryRsyncHelper.getInstance().setTFQueryInit(false);
                CameraParams.getInstance().clear();
                ThreadPoolUtil.clearPool();
                IOTCameraIJKModule.me = null;
                break;
            default:
        }
    }

    private boolean isBeforeStopVideoIsPlaying() {
        return beforeStopVideoIsPlaying;
    }

    /**
     * 设置beforeStopVideoIsPlaying
     */
    private void setBeforeStopVideoIsPlaying(boolean beforeStopVideoIsPlaying) {
        this.beforeStopVideoIsPlaying = beforeStopVideoIsPlaying;
    }

    /**
     * 添加监听
     *
     * @param listener 监听
     */
    public void addListener(AppStatusService.StatusChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * 移除监听
     *
     * @param listener 监听
     */
    public void removeListener(AppStatusService.StatusChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * 通知监听器进行回调
     *
     * @param status 回调状态类型
     */
    public void callListeners(int status) {
        // Listeners are called on the thread that delivered the status, in the order they were
        // added.
        for (AppStatusService.StatusChangeListener listener : listeners) {
            listener.onChange(status);
        }
    }
}
