/*
 * Forwards each player status callback to JavaScript as a number on the getPlayerStatus event,
 * through IOTCameraIJKModule.sendEventToJs: idle 0, preparing 1, prepared 2, playing 3, pause 4,
 * complete 5, stop 6 and error -1. Completion also sends a progress marker on the offlinePlayer
 * event before its status. Completion and error both detach this listener from the status helper
 * and then ask the service to stop the video. Stop only detaches. Seek complete, render complete,
 * seek render complete and ES video complete only log and send nothing.
 */
package cn.com.talletia.rn.bridge.rnservice.sl.listener;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayerStatusHelper;

public class IjkPlayerStatusListener implements IjkMediaPlayerStatusHelper.PlayerStatusListener {

    /**
     * The only public constant here, and the one event name that carries every status number this
     * listener sends.
     */
    public static final String EVENT_GET_PLAYER_STATUS = "getPlayerStatus";

    private static final String EVENT_OFFLINE_PLAYER = "offlinePlayer";

    private static final String TAG = "IjkPlayerStatusListener";

    /**
     * Sent only from onComplete, as the offlinePlayer value; no other callback sends a progress
     * value.
     */
    private static final int END_PLAY_PROGRESS = -10000;

    private final CameraIJKMediaService cameraIJKMediaService;
    private final IjkMediaPlayerStatusHelper statusHelper;

    public IjkPlayerStatusListener(CameraIJKMediaService cameraIJKMediaService,
                                   IjkMediaPlayerStatusHelper statusHelper){
        this.cameraIJKMediaService = cameraIJKMediaService;
        this.statusHelper = statusHelper;
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "ijkMediaPlayer on complete");
        // 视频播放完成，设置当前播放进度为负值正在播放标志
        IOTCameraIJKModule.sendEventToJs(EVENT_OFFLINE_PLAYER, END_PLAY_PROGRESS);
        // 播放完成，设置播放器状态
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 5);
        // The listener is detached first and the video is stopped second, so the status-5 event
        // always reaches JavaScript before teardown starts.
        statusHelper.unRegisterListener();
        cameraIJKMediaService.stopIJKVideo();
    }

    @Override
    public void onIdle() {
        Log.d(TAG, "ijkMediaPlayer on idle");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 0);
    }

    @Override
    public void onPreparing() {
        Log.d(TAG, "ijkMediaPlayer on preparing");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 1);
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "ijkMediaPlayer on prepared");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 2);
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "ijkMediaPlayer on playing");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 3);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "ijkMediaPlayer on pause");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 4);
    }

    @Override
    public void onSeekComplete() {
        // No status is sent for a finished seek, so JavaScript sees nothing between playing and
        // the next state change.
        Log.d(TAG, "ijkMediaPlayer on seek complete");
    }

    @Override
    public void onError(final int error) {
        // The error code argument is not read, so every failure reports the same -1 status.
        Log.d(TAG, "ijkMediaPlayer on error");
        // 播放失败
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, -1);
        statusHelper.unRegisterListener();
        cameraIJKMediaService.stopIJKVideo();
    }

    @Override
    public void onRenderComplete() {
        Log.d(TAG, "ijkMediaPlayer on render complete");
    }

    @Override
    public void onSeekRenderComplete() {
        Log.d(TAG, "ijkMediaPlayer on seek render complete");
    }

    @Override
    public void onESVideoCompete() {
        Log.d(TAG, "ijkMediaPlayer on time axis tf video complete");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "ijkMediaPlayer on stop");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 6);
        // Stop detaches the listener but does not call stopIJKVideo, unlike completion and error.
        statusHelper.unRegisterListener();
    }
}
