/*
 * Runs one camera video session on an ijk media player for the JS side. startIJKVideo checks the
 * play parameters against the page's video type and resolves SMB URLs. It then takes a player from
 * a one-slot pool and starts it, either turning sound on and reporting progress for offline
 * playback or turning sound off and reporting network speed for other types. Pause, resume, seek
 * and stop share the IjkPlayerController class lock and the volatile playing and stopped flags.
 * Sound and two-way talk go through AudioControlUtil under that class's lock and wait on the
 * status helper until the player is playing. clear shuts down the shared scheduler.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.OkHttpClientUtils;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.listener.IjkPlayerStatusListener;
import cn.com.talletia.rn.bridge.rnutils.sl.AudioControlUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.QiNiuVideoPlayUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.listener.tfvideo.TFVideoPlayResponseListener;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerManagerPool;
import com.welvitor.homecare.SmartHomeCloudRequest;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lib.zte.homecare.okhttp.ServerAPI;

import org.json.JSONObject;

/**
 * ijk媒体服务类
 */
public class CameraIJKMediaService {
    private static final String TAG = "CameraIJKMediaService";

    /**
     * Event carrying the playback position, sent every VIDEO_PERCENT_TIME while offline playback
     * is running.
     */
    private static final String EVENT_OFFLINE_PLAYER = "offlinePlayer";
    /**
     * Event carrying 1 when an SMB play URL was resolved and 0 when it failed.
     */
    private static final String EVENT_GET_SMB_CONNECT_STATE = "getSmbConnectState";
    /**
     * Event carrying the formatted speed string built by SpeedRateTask.
     */
    private static final String EVENT_GET_SPEED_RATE = "getSpeedRate";

    /**
     * Play type that turns sound on and reports progress; every other type turns sound off and
     * reports speed instead.
     */
    private static final String OFFLINE = "offline";

    /**
     * Period in milliseconds of UpdateProgressTask.
     */
    private static final long VIDEO_PERCENT_TIME = 500;
    /**
     * Period in milliseconds of SpeedRateTask.
     */
    private static final long DELAY_TIME = 1000;

    /**
     * Each constructor replaces this reference, so getInstance returns the most recent service
     * while it is still strongly held elsewhere, and null after it is collected.
     */
    private static WeakReference<CameraIJKMediaService> instance;

    private final IjkPlayerStatusListener ijkPlayerStatusListener;
    /**
     * Shared by the controller and the status listener; it holds the deferred sound and talk
     * actions until the player reports playing.
     */
    private final IjkMediaPlayerStatusHelper statusHelper;
    private final IjkPlayerController ijkPlayerController;
    private final IjkPlayerManagerPool ijkPlayerManagerPool;
    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;
    private final AudioControlUtil audioControlUtil;
    private final VideoPlayParam videoPlayParam;
    /**
     * Two threads let the progress task and the speed task run side by side; after clear shuts it
     * down no new task can be scheduled.
     */
    private final ScheduledExecutorService scheduler;
    private final TFVideoPlayResponseListener tfVideoPlayResponseListener;
    /**
     * True once this service started playback audio for sound; stopRealTimeSpeech reads it to keep
     * audio that sound turned on.
     */
    private volatile boolean audioIsPlaying;
    private volatile boolean videoIsPlaying;
    /**
     * Guard that makes enableSound and disableSound no-ops when repeated; reset to false when
     * there is no player to start audio on.
     */
    private volatile boolean soundOpen;
    /**
     * Together with videoIsPlaying it lets stopIJKVideo return early when both say the video is
     * already stopped.
     */
    private volatile boolean videoIsStopped;
    private volatile boolean realTimeSpeechOpen;
    /**
     * Taken from the pool in startIJKVideo and set to null in stopIJKVideo; every audio path
     * checks it for null first.
     */
    private volatile IjkMediaPlayer ijkMediaPlayer;
    /**
     * Both futures are cancelled before rescheduling, so at most one task of each kind runs at a
     * time.
     */
    private volatile ScheduledFuture<?> updateProgressFuture;
    private volatile ScheduledFuture<?> speedRateFuture;

    /**
     * 构造函数
     */
    public CameraIJKMediaService(Context context, VideoPlayParam videoPlayParam) {
        // Registering here makes each new service replace the previous one as the static instance.
        instance = new WeakReference<>(this);
        this.videoPlayParam = videoPlayParam;
        statusHelper = new IjkMediaPlayerStatusHelper();
        ijkPlayerController = new IjkPlayerController(context, statusHelper);
        ijkPlayerManagerPool = new IjkPlayerManagerPool(1);
        ijkMediaPlayerHelper = new IjkMediaPlayerHelper();
        ijkPlayerStatusListener = new IjkPlayerStatusListener(this, statusHelper);
        // Receives the stream-token reply requested by tfIJKPlay; it gets its own fair lock and
        // the player helper shared with this service.
        tfVideoPlayResponseListener = new TFVideoPlayResponseListener(videoPlayParam, new ReentrantLock(true),
                ijkMediaPlayerHelper);
        audioControlUtil = new AudioControlUtil(context, ijkPlayerController, videoPlayParam);
        scheduler = Executors.newScheduledThreadPool(2);
    }

    /**
     * 启动播放声音
     */
    private synchronized void enableSound() {
        if (soundOpen) {
            return;
        }
        soundOpen = true;
        Log.d(TAG, "enableSound");
        startPlayAudio(null, false);
    }

    /**
     * 获取实例
     */
    public static CameraIJKMediaService getInstance() {
        WeakReference<CameraIJKMediaService> reference = CameraIJKMediaService.instance;
        return reference == null ? null : reference.get();
    }

    /**
     * 初始化MediaPlayer
     */
    private void initMediaPlayer(IjkMediaPlayer ijkMediaPlayer, int videoPlayType) {
        // The native libraries must be loaded before the helper configures the player that was
        // obtained.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.loadIjkPlayer();
        ijkMediaPlayerHelper.init(ijkMediaPlayer, videoPlayType);
    }

    /**
     * 暂停播放声音
     */
    private void pausePlayAudio() {
        // Uses the AudioControlUtil class monitor, which every audio path here shares, so a pause
        // cannot interleave with start, stop or talk.
        synchronized (AudioControlUtil.class) {
            if (audioControlUtil.isAudioPlaying()) {
                audioControlUtil.pausePlayAudio();
            }
            // Cleared even when nothing was playing, so a later realTimeSpeech starts playback
            // audio again.
            audioIsPlaying = false;
        }
    }

    /**
     * 播放声音
     */
    private void playAudio(IjkMediaPlayer ijkMediaPlayer) {
        synchronized (AudioControlUtil.class) {
            // If audio is already playing, it is only resumed when paused, and otherwise nothing
            // happens; a second track is never started here.
            if (audioControlUtil.isAudioPlaying()) {
                if (audioControlUtil.isAudioPausing()) {
                    audioControlUtil.resumePlayAudio();
                }
            } else {
                audioControlUtil.startPlayAudio(ijkMediaPlayer);
                Log.d(TAG, "playAudio: audio is playing");
            }
        }
    }

    /**
     * 实时对讲
     */
    private void realTimeSpeech(IjkMediaPlayer ijkMediaPlayer, String speechUrl, Callback callback) {
        // Talk needs playback audio running, so it is started first if this service has not
        // started it; the nested lock in playAudio is reentrant.
        synchronized (AudioControlUtil.class) {
            if (!audioIsPlaying) {
                Log.d(TAG, "realTimeSpeech: audio is not playing and needs to play");
                playAudio(ijkMediaPlayer);
            }
            // The talk flag and the algorithm are set up with the player's sample rate before
            // sending starts, and the sender gets the same rate.
            ijkMediaPlayer.SetRealTimeTalkFlag(0);
            ijkMediaPlayer.CldAlgInit(ijkMediaPlayer.GetAudioSampleRate());
            audioControlUtil.startSendAudio(ijkMediaPlayer.GetAudioSampleRate(), false, speechUrl, callback);
            Log.d(TAG, "realTimeSpeech: audio is sending");
        }
    }

    /**
     * 注册IjkPlayer状态监听器
     */
    private void registerIjkPlayerStatusListener() {
        // Registers only once; start and resume both call this, so a listener is present whichever
        // of them runs first.
        if (!statusHelper.isListenerRegister()) {
            statusHelper.registerListener(ijkPlayerStatusListener);
        }
    }

    /**
     * 发送带宽到RN
     */
    private void sendSpeedRateToRn() {
        // Cancels any earlier speed task, then runs the new one at once and every DELAY_TIME ms
        // after that.
        stopSendRateToRn();
        speedRateFuture = scheduler.scheduleAtFixedRate(new SpeedRateTask(), 0, DELAY_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * 开始播放声音
     */
    private void startPlayAudio(Callback callback, boolean isMute) {
        // Without a player nothing can start, so the flag is reset and the next enableSound call
        // tries again.
        if (ijkMediaPlayer == null) {
            Log.e(TAG, "startPlayAudio: ijkMediaPlayer is null, so return");
            soundOpen = false;
            return;
        }
        Log.d(TAG, "startPlayAudio");
        // If the player is playing, audio starts now. Otherwise the same steps are queued on the
        // status helper and run once it reports playing; disableSound cancels that wait.
        if (ijkPlayerController.isPlayerPlaying()) {
            // isMute true comes from enableSound(Callback) and unmutes with SetPlayerMute(0); the
            // private enableSound passes false.
            if (isMute) {
                ijkMediaPlayer.SetPlayerMute(0);
            }
            playAudio(ijkMediaPlayer);
            audioIsPlaying = true;
            if (callback != null) {
                // The JS callback receives 1 only after audio has started, which on the deferred
                // path happens when the queued action runs.
                callback.invoke(1);
            }
        } else {
            Log.d(TAG, "startPlayAudio: wait for player playing");
            // The lambda reads the ijkMediaPlayer field when it runs, not when it is queued.
            statusHelper.soundWaitForPlaying(() -> {
                if (isMute) {
                    ijkMediaPlayer.SetPlayerMute(0);
                }
                playAudio(ijkMediaPlayer);
                audioIsPlaying = true;
                if (callback != null) {
                    callback.invoke(1);
                }
            });
        }
    }

    /**
     * 开始实时对讲
     */
    private void startRealTimeSpeech(String speechUrl, Callback callback) {
        Log.d(TAG, "startRealTimeSpeech");
        // With no player, the flag is reset so a later enableRealTimeSpeech can try again.
        if (ijkMediaPlayer == null) {
            Log.e(TAG, "startRealTimeSpeech: ijkMediaPlayer is null, so return");
            realTimeSpeechOpen = false;
            return;
        }
        if (ijkPlayerController.isPlayerPlaying()) {
            realTimeSpeech(ijkMediaPlayer, speechUrl, callback);
        } else {
            Log.d(TAG, "startRealTimeSpeech: wait for player playing");
            // Deferred the same way as sound; disableRealtimeSpeech cancels this wait.
            statusHelper.realTimeSpeechWaitForPlaying(() -> realTimeSpeech(ijkMediaPlayer, speechUrl, callback));
        }
    }

    /**
     * 停止播放声音
     */
    private void stopPlayAudio() {
        synchronized (AudioControlUtil.class) {
            if (audioControlUtil.isAudioSending()) {
                // During a VTCP live call the sending side keeps running and only playback audio
                // is stopped.
                if (!videoPlayParam.isVTCPLiveCall()) {
                    audioControlUtil.stopSendAudio();
                }
            }
            if (audioControlUtil.isAudioPlaying()) {
                audioControlUtil.stopPlayAudio();
            }
            audioIsPlaying = false;
        }
    }

    /**
     * 停止实时对讲
     */
    private void stopRealTimeSpeech() {
        synchronized (AudioControlUtil.class) {
            // Sending always stops. Playback audio is muted and stopped only when sound did not
            // start it (audioIsPlaying false), so turning talk off keeps the sound the user
            // enabled.
            if (audioControlUtil.isAudioSending()) {
                audioControlUtil.stopSendAudio();
            }
            if (!audioIsPlaying && audioControlUtil.isAudioPlaying()) {
                if (ijkMediaPlayer != null) {
                    ijkMediaPlayer.SetPlayerMute(1);
                }
                audioControlUtil.stopPlayAudio();
            }
        }
    }

    /**
     * 停止发送播放进度到RN
     */
    private void stopSendProgressToRn() {
        if (updateProgressFuture != null) {
            // cancel(true) interrupts a run in progress; the future stays non-null, and cancelling
            // it again has no effect.
            updateProgressFuture.cancel(true);
        }
    }

    /**
     * 停止发送带宽到RN
     */
    private void stopSendRateToRn() {
        if (speedRateFuture != null) {
            speedRateFuture.cancel(true);
        }
    }

    /**
     * 清空资源
     */
    public void clear() {
        Log.d(TAG, "clear");
        // After shutdown, sendProgressToRn and sendSpeedRateToRn would throw
        // RejectedExecutionException, and periodic tasks already scheduled stop under the
        // executor's default policy.
        scheduler.shutdown();
        audioControlUtil.clear();
    }

    /**
     * 清空视频信息
     */
    public void clearIJKVideo() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "clearIJKVideo");
            // Returns the current player to the pool with true, where stopIJKVideo passes false.
            ijkPlayerManagerPool.recycle(ijkMediaPlayer, true);
        }
    }

    /**
     * 关闭实时对讲
     */
    public synchronized void disableRealtimeSpeech() {
        if (!realTimeSpeechOpen) {
            return;
        }
        realTimeSpeechOpen = false;
        Log.d(TAG, "disableRealTimeSpeech");
        // The pending deferred start is cancelled before stopping, so queued talk cannot begin
        // after it was turned off.
        statusHelper.cancelRealTimeSpeechWait();
        stopRealTimeSpeech();
    }

    /**
     * 关闭播放声音
     *
     * @param isStopSending true：停止播放声音，反之仅暂停播放声音
     */
    public synchronized void disableSound(boolean isStopSending) {
        // Goes on if either the flag is set or audio is still playing, so a cleared flag alone
        // does not leave audio running.
        if (!soundOpen && !audioControlUtil.isAudioPlaying()) {
            return;
        }
        soundOpen = false;
        Log.d(TAG, "disableSound: soundClose = " + isStopSending);
        // Only live video is muted at the player; for other types only the audio track is stopped
        // or paused.
        if (ijkMediaPlayer != null && videoPlayParam.isLiveVideo()) {
            ijkMediaPlayer.SetPlayerMute(1);
        }
        statusHelper.cancelSoundWait();
        if (isStopSending) {
            stopPlayAudio();
        } else {
            pausePlayAudio();
        }
    }

    /**
     * 启动实时对讲
     */
    public synchronized void enableRealTimeSpeech(String speechUrl, Callback callback) {
        if (realTimeSpeechOpen) {
            return;
        }
        realTimeSpeechOpen = true;
        Log.d(TAG, "enableRealTimeSpeech");
        startRealTimeSpeech(speechUrl, callback);
    }

    /**
     * get http url
     */
    public String getHttpUrl(String playUrl) {
        Log.d(TAG, "playNasVideo: url = " + playUrl);
        // Same SMB resolution as startIJKVideo, but it returns the URL without starting playback.
        String url = ijkMediaPlayerHelper.playBySmb(playUrl);
        // 返回为空，说明nas播放有错误
        if (url == null) {
            Log.e(TAG, "playHttpVideo: SMB play URL is null, sending error event");
            IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 0);
            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
            setVideoIsPlaying(false);
            return "";
        }
        Log.d(TAG, "playHttpVideo: SMB play URL = " + url);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 1);
        return url;
    }

    /**
     * 暂停视频
     */
    public void pauseIJKVideo() {
        // Holds the controller class lock shared with start, resume, seek, stop and clearIJKVideo,
        // so these operations never interleave.
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "pauseIJKVideo = videoIsPlaying = " + videoIsPlaying);
            if (!videoIsPlaying) {
                return;
            }
            Log.d(TAG, "pauseIJKVideo");
            // The view's static pause flag also makes UpdateProgressTask skip its ticks.
            IJKPlayerView.isPause = true;
            Log.d(TAG, "pauseIJKVideo: sate = " + ijkPlayerController.getPlayerState());
            // Sound is paused, not stopped (false), so an offline resume through enableSound(null)
            // continues the same audio track.
            disableSound(false);
            stopSendRateToRn();
            stopSendProgressToRn();
            ijkPlayerController.pause();
            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
        }
    }

    /**
     * 七牛视频播放
     */
    public void qiuNiuIJKPlay(String devId, String eventRecordInfo) {
        Log.d(TAG, "qiNiuIJKPlay: qiNiu video play!");
        videoPlayParam.setDevId(devId);
        // A malformed eventRecordInfo is caught and only printed, so nothing plays and the JS side
        // gets no error from this method.
        try {
            JSONObject eventRecordInfoJson = new JSONObject(eventRecordInfo);
            QiNiuVideoPlayUtil qiNiuVideoPlayUtil = new QiNiuVideoPlayUtil(this, eventRecordInfoJson);
            qiNiuVideoPlayUtil.play(ijkMediaPlayerHelper, videoPlayParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 继续视频
     */
    public void resumeIJKVideo() {
        synchronized (IjkPlayerController.class) {
            // A resume while the video is already playing is ignored.
            if (videoIsPlaying) {
                Log.e(TAG, "resumeIJKVideo: video is playing, so return");
                return;
            }
            Log.d(TAG, "resumeIJKVideo");
            IJKPlayerView.isPause = false;
            setVideoIsPlaying(true);
            // Cleared so that a later stopIJKVideo does not return early.
            videoIsStopped = false;
            String type = videoPlayParam.getPlayType();
            Log.d(TAG, "resumeIJKVideo: type = " + type + ", and sate = " + ijkPlayerController.getPlayerState());
            registerIjkPlayerStatusListener();
            ijkPlayerController.start();
            IOTCameraIJKModule.keepScreenOn(true);
            // Offline resume uses enableSound(Callback) with null, which also unmutes the player;
            // startIJKVideo uses the no-argument form, which does not.
            if (OFFLINE.equals(type)) {
                enableSound(null);
                sendProgressToRn();
            } else {
                disableSound(true);
                sendSpeedRateToRn();
            }
        }
    }

    /**
     * 拖动视频
     */
    public void seekToIJKVideo(long seekTime) {
        synchronized (IjkPlayerController.class) {
            ijkPlayerController.seekTo(seekTime);
        }
    }

    /**
     * 发送进度到RN
     */
    public void sendProgressToRn() {
        // Cancels any earlier progress task, then runs the new one at once and every 500 ms after
        // that.
        stopSendProgressToRn();
        updateProgressFuture = scheduler.scheduleAtFixedRate(new UpdateProgressTask(), 0, VIDEO_PERCENT_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * 设置视频是否在播放
     */
    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
        // Mirrors the flag into the shared VideoPlayParam so its other holders see the same state.
        videoPlayParam.setVideoIsPlaying(videoIsPlaying);
    }

    /**
     * 开始视频
     *
     * @param url 视频播放地址
     */
    public void startIJKVideo(String url) {
        synchronized (IjkPlayerController.class) {
            // While the app is stopped, the URL is saved in VideoPlayParam and nothing plays here.
            if (AppStatusService.getInstance().isAppStop()) {
                videoPlayParam.setStopVideoUrl(url);
                Log.e(TAG, "startIJKVideo: app is at stopping status, so return");
                return;
            }
            Log.d(TAG, "startIJKVideo");
            String type = videoPlayParam.getPlayType();
            Log.d(TAG, "startIJKVideo: type = " + type + ", and url = " + url);
            if (videoPlayParam.isSmbVideo()) {
                // A null result from the helper means the SMB connection failed; it is reported as
                // connect state 0 and player status -1.
                url = ijkMediaPlayerHelper.playBySmb(url);
                if (url == null) {
                    Log.e(TAG, "startIJKVideo: smb play url is null, so return");
                    IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 0);
                    IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
                    setVideoIsPlaying(false);
                    return;
                }
                Log.d(TAG, "startIJKVideo: smb play url = " + url);
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 1);
            } else {
                // The page's video type must match the play parameters: 0 live, 1 alarm, 2 TF, 3
                // cloud, 4 local short video. For example, type 1 with non-alarm parameters
                // reports status -1 and returns. Any other type value has no case and goes on to
                // play without a check.
                int videoType = CameraParams.getInstance().getVideoType();
                switch (videoType) {
                    case 0:
                        if (!videoPlayParam.isLiveVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play live video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 1:
                        if (!videoPlayParam.isAlarmVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play alarm video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 2:
                        if (!videoPlayParam.isTFVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play tf video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 3:
                        if (!videoPlayParam.isCloudVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play cloud video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 4:
                        if (!videoPlayParam.isLocalShortVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play local video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                }
            }
            // A fresh player is taken from the pool on each start, and the field keeps it for the
            // audio, clear and stop paths.
            ijkMediaPlayer = ijkPlayerManagerPool.obtain();
            registerIjkPlayerStatusListener();
            initMediaPlayer(ijkMediaPlayer, videoPlayParam.getVideoPlayType());
            ijkMediaPlayerHelper.setVideoPath(ijkPlayerController, url, true);
            IOTCameraIJKModule.keepScreenOn(true);
            // Offline playback turns sound on and reports progress; every other type stops sound
            // fully and reports speed.
            if (OFFLINE.equals(type)) {
                enableSound();
                sendProgressToRn();
            } else {
                disableSound(true);
                sendSpeedRateToRn();
            }
        }
    }

    /**
     * 停止视频
     */
    public void stopIJKVideo() {
        synchronized (IjkPlayerController.class) {
            // Returns early only when both flags say stopped; a new service has both flags false,
            // so the first stop still runs in full.
            if (!videoIsPlaying && videoIsStopped) {
                return;
            }
            Log.d(TAG, "stopIJKVideo");
            IJKPlayerView.isPause = true;
            // Audio and talk are shut down and both reporting tasks cancelled before the player is
            // recycled and the controller stopped and reset.
            disableSound(true);
            disableRealtimeSpeech();
            stopSendRateToRn();
            stopSendProgressToRn();
            ijkPlayerManagerPool.recycle(ijkMediaPlayer, false);
            ijkPlayerController.stop();
            ijkPlayerController.reset();
            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
            videoIsStopped = true;
            // With the field null, the audio paths return early until the next startIJKVideo.
            ijkMediaPlayer = null;
            // The SMB session is closed last, after the player is stopped.
            if (videoPlayParam.isSmbVideo()) {
                ijkMediaPlayerHelper.stopSmb();
            }
        }
    }

    /**
     * tf卡视频播放
     */
    public void tfIJKPlay(String devId, String videoPath) {
        Log.d(TAG, "tfIJKPlay: tf video play!");
        videoPlayParam.setDevId(devId);
        videoPlayParam.setVideoPath(videoPath);
        // Requests a stream token asynchronously, and tfVideoPlayResponseListener handles the
        // reply; encryptmode comes from the TF query helper. Exceptions while building the request
        // are only printed.
        try {
            Map<String, String> query = new HashMap<>();
            query.put("oid", devId);
            query.put("reqtype", "9");
            query.put("quality", "0");
            query.put("encryptmode", String.valueOf(TFQueryRsyncHelper.getInstance().getEncryptMode()));
            OkHttpClientUtils.sendGetRequestAsync(SmartHomeCloudRequest.getUrl(ServerAPI.getHOSTNAME() + "/api/v3/get-stream-token", query), "/api/v3/get-stream-token", tfVideoPlayResponseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动播放声音
     */
    public synchronized void enableSound(Callback callback) {
        // If sound is already on, the callback still receives 1, so the JS caller gets an answer
        // in both cases.
        if (soundOpen) {
            if (callback != null) {
                callback.invoke(1);
            }
            return;
        }
        soundOpen = true;
        Log.d(TAG, "enableSound");
        // Passes isMute true, so the player is unmuted before audio starts.
        startPlayAudio(callback, true);
    }

    public IjkMediaPlayerHelper getIjkMediaPlayerHelper() {
        return ijkMediaPlayerHelper;
    }

    /**
     * get ijkPlayerController
     */
    public IjkPlayerController getIjkPlayerController() {
        return ijkPlayerController;
    }

    /**
     * get player param
     */
    public VideoPlayParam getVideoPlayParam() {
        return videoPlayParam;
    }

    public boolean isRealTimeSpeechOpen() {
        return realTimeSpeechOpen;
    }

    /**
     * 设置视频是否停止
     */
    public void setVideoIsStopped(boolean videoIsStopped) {
        // Lets callers mark the video as stopped, so that stopIJKVideo returns early while
        // videoIsPlaying is also false.
        this.videoIsStopped = videoIsStopped;
    }

    /**
     * 判断视频是否正在播放
     *
     * @return 是否正在播放
     */
    public boolean videoIsPlaying() {
        return videoIsPlaying;
    }

    /**
     * 发送带宽到RN的任务
     */
    public class SpeedRateTask implements Runnable {
        /**
         * The private constructor leaves sendSpeedRateToRn as the only place that creates this
         * task.
         */
        private SpeedRateTask() {}

        @Override
        public void run() {
            String rate;
            if (ijkPlayerController.isPlayerPlaying()) {
                // The value is treated as bytes per second and scaled with integer division. For
                // example, 800 gives "800 B/s"; 5000 gives 5000/1024 = 4, so "4 KB/s"; 3000000
                // gives 2929 KB, then 2929/1024 = 2, so "2 MB/s".
                long bRate = ijkPlayerController.getTcpSpeed();
                if (bRate < 1024) {
                    rate = (int) bRate + " B/s";
                } else {
                    long kbRate = bRate / 1024;
                    if (kbRate < 1024) {
                        rate = (int) kbRate + " KB/s";
                    } else {
                        rate = (int) (kbRate / 1024) + " MB/s";
                    }
                }
            } else {
                // While the player is not playing, the task still reports a speed of zero every
                // tick.
                rate = "0 B/s";
            }
            Log.d(TAG, "SpeedRateTask: rate = " + rate);
            IOTCameraIJKModule.sendEventToJs(EVENT_GET_SPEED_RATE, rate);
        }
    }

    /**
     * 发送进度到RN的任务
     */
    public class UpdateProgressTask implements Runnable {
        private UpdateProgressTask() {}

        @Override
        public void run() {
            // Skips ticks while the view's static pause flag is set by pause or stop.
            if (IJKPlayerView.isPause) {
                return;
            }
            int playerSate = ijkPlayerController.getPlayerState();
            Log.d(TAG, "UpdateProgressTask: playerSate = " + playerSate);
            // Only player states 3 and 5 send a position; every other state skips the tick.
            if (playerSate != 3 && playerSate != 5) {
                return;
            }
            int currentTime = ijkPlayerController.getCurrentPosition();
            Log.d(TAG, "UpdateProgressTask: currentTime = " + currentTime + ", totalTime = " + ijkPlayerController.getDuration());
            // Only the current position is sent; the duration appears in the log only.
            IOTCameraIJKModule.sendEventToJs(EVENT_OFFLINE_PLAYER, currentTime);
        }
    }
}
