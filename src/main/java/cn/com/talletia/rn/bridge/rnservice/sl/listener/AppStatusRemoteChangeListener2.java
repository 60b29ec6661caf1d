/*
 * Handles app and RN lifecycle statuses for the second camera module and mirrors each one to JS as
 * a getAppStatus event, storing most of them on the media service through setAppStatus. Stopping
 * the app (2) or RN (11) ends or cancels a recording, closes realtime speech, and stops or pauses
 * video. Resuming the app (1) resumes paused non-live video or plays a saved stop URL, but skips
 * playback during a VTCP live call or after a notification click. The module is held weakly, and
 * on destroy (3) it is asked to release its own resources before the ijk libraries and the thread
 * pool are released.
 */
package cn.com.talletia.rn.bridge.rnservice.sl.listener;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService2;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoRecordUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.receiver.VideoDownloadNotifyClickReceiver;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayer;

import java.lang.ref.WeakReference;

/**
 * app状态变化的监听
 */
public class AppStatusRemoteChangeListener2 implements AppStatusService.StatusChangeListener {
    private static final String TAG = "AppStatusRemoteChangeListener2";
    private static final String EVENT_GET_APP_STATUS = "getAppStatus";
    private boolean beforeStopVideoIsPlaying;   // 为true说明停止之前在播视频，那么resume的时候要重新播视频
    private final Context context;
    private final CameraIJKMediaService2 cameraIJKMediaService;
    private final VideoPlayParam videoPlayParam;
    private final VideoRecordUtil videoRecordUtil;
    /**
     * Held weakly so this listener does not keep the module alive; the media service, play
     * parameters and record util are taken from it once in the constructor and held strongly.
     */
    private final WeakReference<IOTCameraIJKModule2> ijkModuleWeakReference;

    public AppStatusRemoteChangeListener2(Context context, IOTCameraIJKModule2 ijkModule) {
        this.context = context;
        ijkModuleWeakReference = new WeakReference<>(ijkModule);
        cameraIJKMediaService = ijkModule.getCameraIJKMediaService();
        videoPlayParam = ijkModule.getVideoPlayParam();
        videoRecordUtil = ijkModule.getVideoRecordUtil();
        cameraIJKMediaService.setAppStatus(-1);
    }

    @Override
    public void onChange(int status) {
        switch (status) {
            case 1:
                Log.d(TAG, "app on resume");
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_APP_STATUS, 1);
                cameraIJKMediaService.setAppStatus(1);
                // During a VTCP live call, resume returns before any playback logic and leaves the
                // remembered flag as it was.
                if (videoPlayParam.isVTCPLiveCall()) {
                    return;
                }
                // A notification click consumes the static flag and drops any pending resume, so
                // the video stays stopped or paused.
                if (VideoDownloadNotifyClickReceiver.notifyClicked) {    // 当是通知点击拉起的RN的时候就不要播放视频
                    VideoDownloadNotifyClickReceiver.notifyClicked = false;
                    if (isBeforeStopVideoIsPlaying()) {
                        setBeforeStopVideoIsPlaying(false);
                    }
                    return;
                }
                // A paused non-live video is resumed; live video was stopped rather than paused,
                // so only the flag is cleared.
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
                    String url = videoPlayParam.getStopVideoUrl();
                    if (url != null) {
                        Log.d(TAG, "play stopVideoUrl, url = " + url);
                        cameraIJKMediaService.startIJKVideo(url);
                    }
                }
                break;
            case 2:
                Log.d(TAG, "app on stop");
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_APP_STATUS, 2);
                // The URL is cleared at stop, so a later resume can replay only a URL set after
                // this point.
                videoPlayParam.setStopVideoUrl(null);
                cameraIJKMediaService.setAppStatus(2);
                if (videoRecordUtil.isVideoRecording()) {    // 停止录像的逻辑
                    // A recording that has lasted at least 2 s (the start time is in whole seconds) is stopped
                    // through stopVideoRecord. A shorter one, for example one started 500 ms ago, is
                    // cancelled instead.
                    if (System.currentTimeMillis() / 1000 - videoRecordUtil.getStartVideoRecordTime() >= 2) {
                        videoRecordUtil.stopVideoRecord(context, videoRecordUtil.getNowDevId());
                    } else {
                        videoRecordUtil.cancelRecord();
                    }
                }
                // The recording is handled before this check, so it ends even during a VTCP live
                // call, while speech and playback keep running in that case.
                if (videoPlayParam.isVTCPLiveCall()) {
                    return;
                }
                if (cameraIJKMediaService.isRealTimeSpeechOpen()) {
                    cameraIJKMediaService.disableRealtimeSpeech();
                }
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
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_APP_STATUS, 3);
                // The flag is reset first, and the module cleanup runs only if the module has not
                // yet been garbage collected.
                setBeforeStopVideoIsPlaying(false); // 复位
                IOTCameraIJKModule2 module = ijkModuleWeakReference.get();
                if (module != null) {
                    module.ijkModuleDestroy(); // 清理资源
                }

                IjkMediaPlayer.unloadIjkPlayer(); // 退出时，unload一下加载的ijksdk,之后需要重新加载
                ThreadPoolUtil.clearPool();
                break;
            // RN resume only reports and stores the status; it does not restart playback.
            case 10:
                Log.d(TAG, "rn on resume");
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_APP_STATUS, 10);
                cameraIJKMediaService.setAppStatus(10);
                break;
            case 11:
                Log.d(TAG, "rn on stop");
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_APP_STATUS, 11);
                // RN stop follows the app stop steps without the VTCP check. It stops video
                // whether live or not and leaves the flag false, so a later app resume does not
                // resume it.
                videoPlayParam.setStopVideoUrl(null);
                cameraIJKMediaService.setAppStatus(11);
                if (videoRecordUtil.isVideoRecording()) {    // 停止录像的逻辑
                    // The same two-second rule as in the app stop case decides between stopping
                    // and cancelling.
                    if (System.currentTimeMillis() / 1000 - videoRecordUtil.getStartVideoRecordTime() >= 2) {
                        videoRecordUtil.stopVideoRecord(context, videoRecordUtil.getNowDevId());
                    } else {
                        videoRecordUtil.cancelRecord();
                    }
                }
                if (cameraIJKMediaService.isRealTimeSpeechOpen()) {
                    cameraIJKMediaService.disableRealtimeSpeech();
                }
                if (videoPlayParam.isVideoIsPlaying()) {
                    Log.d(TAG, "stop play");
                    cameraIJKMediaService.stopIJKVideo();
                    setBeforeStopVideoIsPlaying(false);
                }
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
}
