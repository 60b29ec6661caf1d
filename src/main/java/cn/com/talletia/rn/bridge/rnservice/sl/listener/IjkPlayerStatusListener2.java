/*
 * Maps player status callbacks to numbers on the getPlayerStatus event through
 * IOTCameraIJKModule2, with more codes than the plain listener: seek complete 7, render complete
 * 8, seek render complete 9 and ES video complete 51. Errors are split by code into -3, -2 or -1.
 * When the VideoPlayParam marks a VTCP live call, phone-call watching on the service is started on
 * playing and stopped on complete, error and stop. Completion and error detach from the helper and
 * stop the video. Stop detaches and ends call watching but leaves the video alone.
 */
package cn.com.talletia.rn.bridge.rnservice.sl.listener;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService2;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayerStatusHelper;

public class IjkPlayerStatusListener2 implements IjkMediaPlayerStatusHelper.PlayerStatusListener {

    private static final String EVENT_GET_PLAYER_STATUS = "getPlayerStatus";

    private static final String EVENT_OFFLINE_PLAYER = "offlinePlayer";

    private static final String TAG = "IjkPlayerStatusListener2";

    private static final int END_PLAY_PROGRESS = -10000;

    private final CameraIJKMediaService2 cameraIJKMediaService;
    private final IjkMediaPlayerStatusHelper ijkMediaPlayerStatusHelper;
    /**
     * Read on playing, complete, error and stop to decide whether phone-call watching applies, so
     * it must be non-null for those callbacks.
     */
    private final VideoPlayParam videoPlayParam;

    public IjkPlayerStatusListener2(CameraIJKMediaService2 cameraIJKMediaService,
                                    IjkMediaPlayerStatusHelper ijkMediaPlayerStatusHelper, VideoPlayParam videoPlayParam){
        this.cameraIJKMediaService = cameraIJKMediaService;
        this.ijkMediaPlayerStatusHelper = ijkMediaPlayerStatusHelper;
        this.videoPlayParam = videoPlayParam;
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "ijkMediaPlayer on complete");
        // 视频播放完成，设置当前播放进度为负值正在播放标志
        IOTCameraIJKModule2.sendEventToJs(EVENT_OFFLINE_PLAYER, END_PLAY_PROGRESS);
        // 播放完成，设置播放器状态
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 5);
        ijkMediaPlayerStatusHelper.unRegisterListener();
        // Completion sends the progress marker before status 5, then detaches and stops. It also
        // stops phone-call watching for VTCP live calls.
        cameraIJKMediaService.stopIJKVideo();
        if (videoPlayParam.isVTCPLiveCall()) {
            cameraIJKMediaService.stopWatchTelephoneCall();
        }
    }

    @Override
    public void onESVideoCompete() {
        Log.d(TAG, "ijkMediaPlayer on time axis es video complete");
        // Unlike completion, this code causes no teardown: the listener stays registered and the
        // video keeps running.
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 51);
    }

    @Override
    public void onError(final int error) {
        Log.d(TAG, "ijkMediaPlayer on error");
        // 播放失败，按错误码上报不同状态
        switch (error){
            // Both listed codes report -3. They are matched exactly as written.
            case -1380009300:
            case -1414092869:
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, -3);
                break;
            // Codes 0, -110 and -5 report -2, and every other code falls to -1. For example, error
            // -110 sends -2 and then runs the same teardown as any other error.
            case 0 :
            case -110 : //连接超时
            case -5  :  //IO错误
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, -2);
                break;
            default:
                IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, -1);
                break;
        }
        // The teardown after the switch runs for every error code, so the status event is always
        // sent before the listener is detached and the video is stopped.
        ijkMediaPlayerStatusHelper.unRegisterListener();
        cameraIJKMediaService.stopIJKVideo();
        if (videoPlayParam.isVTCPLiveCall()) {
            cameraIJKMediaService.stopWatchTelephoneCall();
        }
    }

    @Override
    public void onIdle() {
        Log.d(TAG, "ijkMediaPlayer on idle");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 0);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "ijkMediaPlayer on pause");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 4);
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "ijkMediaPlayer on playing");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 3);
        // This runs on every playing callback, not only the first, so the service gets one start
        // request for each time playback reports playing.
        if (videoPlayParam.isVTCPLiveCall()) {
            cameraIJKMediaService.startWatchTelephoneCall();
        }
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "ijkMediaPlayer on prepared");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 2);
    }

    @Override
    public void onPreparing() {
        Log.d(TAG, "ijkMediaPlayer on preparing");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 1);
    }

    @Override
    public void onRenderComplete() {
        Log.d(TAG, "ijkMediaPlayer on render complete");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 8);
    }

    @Override
    public void onSeekComplete() {
        Log.d(TAG, "ijkMediaPlayer on seek complete");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 7);
    }

    @Override
    public void onSeekRenderComplete() {
        Log.d(TAG, "ijkMediaPlayer on seek render complete");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 9);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "ijkMediaPlayer on stop");
        IOTCameraIJKModule2.sendEventToJs(EVENT_GET_PLAYER_STATUS, 6);
        // Stop detaches and ends call watching but does not call stopIJKVideo, unlike completion
        // and error.
        ijkMediaPlayerStatusHelper.unRegisterListener();
        if (videoPlayParam.isVTCPLiveCall()) {
            cameraIJKMediaService.stopWatchTelephoneCall();
        }
    }
}
