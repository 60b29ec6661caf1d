/*
 * Drives a single IJK media player for a camera video screen on behalf of the React Native bridge.
 * startIJKVideo takes a player from the pool and queues its native setup on the video thread pool,
 * while pause, resume, stop and clear act on the shared controller under a lock on the
 * IjkPlayerController class. Sound, two-way talk and audio recording sit on top through
 * AudioControlUtil, under a lock on the AudioControlUtil class plus synchronized instance methods.
 * When the player is not yet playing, sound and talk requests are parked on the status helper and
 * run once playback starts. Volatile flags carry playing, stopped, sound, talk, record and app
 * state between bridge threads, pool tasks and those deferred callbacks.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnservice.sl.listener.IjkPlayerStatusListener2;
import cn.com.talletia.rn.bridge.rnutils.sl.AudioControlUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerManagerPool;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;
import ijk.media.player.playparams.VideoESPlayParams;

import java.lang.ref.WeakReference;

/**
 * Holds per-screen player state; the constructor wires the status listener and the audio helper to
 * the same status helper, controller and play params, so player events and audio work all act on
 * this instance's objects.
 */
public class CameraIJKMediaService2 {

    /**
     * Each constructor call overwrites this, so getInstance returns the most recently built
     * service, and the weak reference lets that service be collected without this static field
     * keeping it alive.
     */
    private static WeakReference<CameraIJKMediaService2> me;

    private final VideoPlayParam videoPlayParam;
    private final IjkMediaPlayerStatusHelper ijkMediaPlayerStatusHelper;
    private final IjkPlayerController ijkPlayerController;
    private final IjkPlayerManagerPool ijkPlayerManagerPool;
    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;
    private final IjkPlayerStatusListener2 ijkPlayerStatusListener;
    private final AudioControlUtil audioControlUtil;

    private static final String TAG = "CameraIJKMediaService2";
    private static final String OFFLINE = "offline";
    /**
     * 当前视频是否是在播放的状态
     */
    private volatile boolean videoIsPlaying;

    /**
     * 当前视频是否是在停止的状态
     */
    private volatile boolean videoIsStopped;

    /**
     * 当前视频是否是在开声音的状态
     */
    private volatile boolean soundOpen;

    /**
     * 是否开启对讲功能
     */
    private volatile boolean realTimeSpeechOpen;

    /**
     * 是否禁止播放时自动开声音
     */
    private volatile boolean noAutoPlaySound;

    /**
     * Set only when startPlayAudio has started playback audio, and cleared by pause and stop; talk
     * code reads it to tell whether it must start that audio itself and later stop it again.
     */
    private volatile boolean audioIsPlaying;

    /**
     * Guards enableRecordAudio and disableRecordAudio against a double start or a double stop.
     */
    private volatile boolean soundRecord;

    /**
     * Taken from the pool on each start and set to null by stopIJKVideo; the sound and talk paths
     * return early while it is null.
     */
    private volatile IjkMediaPlayer ijkMediaPlayer;

    /**
     * The setup task still waiting in the video pool, kept so a newer start can remove it from the
     * queue; the task sets this back to null itself once it has run.
     */
    private volatile Runnable playVideoTask;

    /**
     * startIJKVideo compares this only with 2 and 11; any other value lets playback start.
     */
    private volatile int appStatus;

    public CameraIJKMediaService2(Context context, final VideoPlayParam videoPlayParam) {
        me = new WeakReference<>(this);

        this.videoPlayParam = videoPlayParam;
        this.ijkMediaPlayerStatusHelper = new IjkMediaPlayerStatusHelper();
        this.ijkPlayerController = new IjkPlayerController(context, ijkMediaPlayerStatusHelper);
        this.ijkPlayerManagerPool = new IjkPlayerManagerPool(1);
        this.ijkMediaPlayerHelper = new IjkMediaPlayerHelper();
        // The listener gets this service, so player status events can call back into it.
        this.ijkPlayerStatusListener = new IjkPlayerStatusListener2(this, ijkMediaPlayerStatusHelper, videoPlayParam);
        this.audioControlUtil = new AudioControlUtil(context, ijkPlayerController, videoPlayParam);

    }

    public static CameraIJKMediaService2 getInstance() {
        // Returns null if no service has been built yet or if the last one has been garbage
        // collected.
        return me == null? null:me.get();
    }

    public IjkMediaPlayerHelper getIjkMediaPlayerHelper() {
        return ijkMediaPlayerHelper;
    }

    public IjkPlayerController getIjkPlayerController(){
        return this.ijkPlayerController;
    }

    public boolean videoIsPlaying() {
        return videoIsPlaying;
    }

    public boolean isRealTimeSpeechOpen() {
        return realTimeSpeechOpen;
    }

    /**
     * Registers the listener only once, because both start and resume call this on every use.
     */
    private void registerIjkPlayerStatusListener(){
        if (!this.ijkMediaPlayerStatusHelper.isListenerRegister()){
            this.ijkMediaPlayerStatusHelper.registerListener(this.ijkPlayerStatusListener);
        }
    }

    /**
     * Runs on the pool thread for each start, so the native library loading calls are made again
     * every time a video is set up.
     */
    private void initMediaPlayer(IjkMediaPlayer ijkMediaPlayer, int videoPlayType){
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.loadIjkPlayer();
        this.ijkMediaPlayerHelper.init(ijkMediaPlayer,videoPlayType, true, true);
    }

    /**
     * Mirrors the flag into videoPlayParam so code that only holds the params sees the same
     * playing state.
     */
    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
        this.videoPlayParam.setVideoIsPlaying(videoIsPlaying);
    }

    /**
     * 秋牛播放器接口,暂为空实现
     * */
    public void qiuNiuIJKPlay(String devId, String fileName) {

    }

    /**
     * 开启ijk播放器进行视频播放
     * */
    public void esIJKPlay(final String url) {

        // The TF and NAS branches differ only in their log text here and below.
        if (this.videoPlayParam.isTFVideo()) {
            Log.d(TAG, "tfIJKPlay: tf video play!");
        } else {
            Log.d(TAG, "nasIJKPlay: nas video play!");
        }

        VideoESPlayParams videoESPlayParams = this.ijkMediaPlayerHelper.getVideoESPlayParams();
        // The hex key is derived from the device id, MAC and session key of the helper's ES
        // params; an empty result only logs a warning and playback still goes ahead.
        String hexSessionKey  = VideoHelper.getHexSessionKey(videoESPlayParams.getDevId(), videoESPlayParams.getEthMac(), videoESPlayParams.getSessionKey());
        if (TextUtils.isEmpty(hexSessionKey)) {
            if (this.videoPlayParam.isTFVideo()) {
                Log.w(TAG, "tfIJKPlay: hexSessionKey is empty!");
            } else {
                Log.w(TAG, "nasIJKPlay: hexSessionKey is empty!");
            }
        }


        // Fills the helper's encryption params before startIJKVideo queues the player setup.
        VideoHelper.videoEncryption(videoESPlayParams.getSessionKey(),
                hexSessionKey,
                3,
                this.ijkMediaPlayerHelper.getVideoEncryptParams());

        startIJKVideo(url);
    }

    /**
     * 设置播放时是否自动开声音
     * */
    public void autoPlayVideoSound(boolean isAutoPlaySound) {
        // Stored inverted, so the default false means sound does turn on automatically.
        noAutoPlaySound = (!isAutoPlaySound);
    }

    /**
     * @param key 视频地址
     * 开启ijk播放器进行视频播放
     * */
    public void startIJKVideo(final String key) {

        // The pool task, pause, resume, stop and the seek and speed calls share this class-wide
        // lock, so a queued setup cannot run in the middle of a stop.
        synchronized (IjkPlayerController.class) {
            // app 处于停止状态
            if (this.appStatus == 2) {
                // While the app is stopped, the requested url is saved in videoPlayParam; the
                // RN-stopped case below saves nothing.
                this.videoPlayParam.setStopVideoUrl(key);
                Log.e(TAG, "startIJKVideo: app is at stopping status, so return");
                return;
            }
            // rn 处于停止状态
            if (this.appStatus == 11) {
                Log.e(TAG, "startIJKVideo: rn is at stopping status, so return");
                return;
            }

            Log.d(TAG, "startIJKVideo");
            // The task lambda reads this field when it runs, not now, so it sees whatever player
            // the field holds at that moment.
            this.ijkMediaPlayer = this.ijkPlayerManagerPool.obtain();
            final String type = this.videoPlayParam.getPlayType();
            Log.d(TAG, "startIJKVideo: type = " + type + ", and url = " + key);

            this.registerIjkPlayerStatusListener();

            /*
             * 放在线程池中执行
             * */
            BaseThreadPool videoPlayThreadPool = ThreadPoolUtil.getVideoPlayThreadPool();

            // Drops an older start that is still queued, so only the latest url gets set up.
            if(this.playVideoTask != null){
                videoPlayThreadPool.remove(this.playVideoTask);
            }

            this.playVideoTask = () -> {
                synchronized (IjkPlayerController.class) {
                    // startIJKVideo never clears videoIsStopped, so after stopIJKVideo the task
                    // does nothing until resumeIJKVideo or setVideoIsStopped(false) clears the
                    // flag.
                    if (videoIsStopped) {
                        Log.e(TAG, "startIJKVideo: video playing is stopped, so return");
                        return;
                    }

                    CameraIJKMediaService2.this.initMediaPlayer(ijkMediaPlayer, videoPlayParam.getVideoPlayType());
                    ijkMediaPlayerHelper.setVideoPath(ijkPlayerController, key, true);

                    // Cleared under the lock so the next start does not try to remove a task that
                    // has already finished.
                    playVideoTask = null;
                }
            };

            videoPlayThreadPool.execute(this.playVideoTask);

            // The screen is kept on as soon as playback is requested, before the queued setup has
            // run.
            IOTCameraIJKModule2.keepScreenOn(true);

            // Only the offline play type turns sound on by itself; the private enableSound it
            // calls neither unmutes the player nor takes a callback.
            if (OFFLINE.equals(type) && !noAutoPlaySound) {
                // 初始化开声音
                enableSound();
            }
        }

    }

    /**
     * 只暂停视频,不关闭,可以通过resume恢复
     * */
    public void pauseIJKVideo() {
        synchronized (IjkPlayerController.class) {
            if (!videoIsPlaying()) {
                return;
            }

            Log.d(TAG, "pauseIJKVideo: sate = " + this.ijkPlayerController.getPlayerState());

            // 视频 声音同步播放
            this.disableSound(false);

            // disableSound(false) pauses the audio rather than stopping it, so a later resume can
            // continue it through playAudio.
            this.ijkPlayerController.pause();

            IOTCameraIJKModule2.keepScreenOn(false);

            this.setVideoIsPlaying(false);
        }

    }

    /**
     * 恢复播放视频
     * */
    public void resumeIJKVideo() {

        synchronized (IjkPlayerController.class) {
            if (videoIsPlaying()) {
                return;
            }

            Log.d(TAG, "resumeIJKVideo");
            // Sets playing and clears stopped before starting the controller, so a setup task
            // queued after this is not skipped.
            this.setVideoIsPlaying(true);
            this.videoIsStopped = false;


            final String type = this.videoPlayParam.getPlayType();

            Log.d(TAG, "resumeIJKVideo: type = " + type + ", and sate = " + this.ijkPlayerController.getPlayerState());

            this.registerIjkPlayerStatusListener();

            this.ijkPlayerController.start();

            IOTCameraIJKModule2.keepScreenOn(true);

            if (OFFLINE.equals(type) && !noAutoPlaySound) {
                // The public enableSound passes isSoundMode true, so on resume the player is also
                // unmuted, unlike the auto-sound path in startIJKVideo.
                enableSound(null);
            }
        }
    }

    /**
     * 停止视频并回收播放器
     * */
    public void stopIJKVideo() {
        synchronized (IjkPlayerController.class) {
            // Returns only when the video is both not playing and already stopped, so a video that
            // was started but has not reported playing is still torn down.
            if (!videoIsPlaying()&&this.videoIsStopped) {
                return;
            }

            Log.d(TAG, "stopIJKVideo");

            // The order matters: sound and talk are stopped while the player is still held, then
            // the player is recycled and the controller is stopped and reset, and the field is
            // nulled last so later sound or talk calls return early.
            this.disableSound(true);
            this.disableRealtimeSpeech();
            this.ijkPlayerManagerPool.recycle(this.ijkMediaPlayer, false);
            this.ijkPlayerController.stop();
            this.ijkPlayerController.reset();

            IOTCameraIJKModule2.keepScreenOn(false);

            this.setVideoIsPlaying(false);
            this.videoIsStopped = true;
            this.ijkMediaPlayer = null;
        }

    }
    /**
     *
     * 清理ijkMediaPlayer视频资源,注意这里销毁后,需要重新分配
     * */
    public void clearIJKVideo() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "clearIJKVideo");
            // Unlike stopIJKVideo, this leaves the ijkMediaPlayer field and the playing and
            // stopped flags as they were.
            this.ijkPlayerManagerPool.recycle(this.ijkMediaPlayer, true);

        }
    }

    /**
     * 开启对讲,开麦进行对讲
     * */
    public synchronized void enableRealTimeSpeech(boolean isUseP2P, Callback callback){
        // The callback has no null check on this path, so callers must pass one; if talk is
        // already open it is invoked with 1 at once.
        if(this.realTimeSpeechOpen) {
            callback.invoke(1);
            return;
        }

        // The flag is set before starting; startRealTimeSpeech clears it again if there is no
        // player yet.
        this.realTimeSpeechOpen = true;
        Log.d(TAG, "enableRealTimeSpeech");
        startRealTimeSpeech(isUseP2P, callback);
    }

    /**
     * 关闭对讲
     * 实时对讲暂停
     * */
    public synchronized void disableRealtimeSpeech(){
        if (!this.realTimeSpeechOpen) {
            return;
        }
        this.realTimeSpeechOpen = false;
        Log.d(TAG, "disableRealTimeSpeech");

        // Cancels a talk start that is waiting for playback, so it cannot fire after talk has been
        // turned off.
        this.ijkMediaPlayerStatusHelper.cancelRealTimeSpeechWait();

        this.stopRealTimeSpeech();
    }


    /**
     * 开启声音
     * */
    private synchronized void enableSound() {
        // Auto-sound variant used by startIJKVideo: no callback, and the player's mute state is
        // left as it is.
        if (this.soundOpen) {
            return;
        }

        this.soundOpen = true;
        Log.d(TAG, "enableSound");
        startPlayAudio(null, false);
    }

    public synchronized void enableSound(Callback callback) {
        // The callback may be null here; when sound is already on it is invoked with 1.
        if (this.soundOpen) {
            if(null != callback){
                callback.invoke(1);
            }
            return;
        }

        this.soundOpen = true;
        Log.d(TAG, "enableSound");
        startPlayAudio(callback, true);
    }

    /**
     * 关闭声音
     * 视频 声音同步播放
     * */
    public synchronized void disableSound(boolean isTrue) {
        // Goes on if either the sound flag is set or the util still reports audio playing, so
        // audio started only for talk can also be shut off here.
        if (!this.soundOpen && !this.audioControlUtil.isAudioPlaying()) {
            return;
        }

        this.soundOpen = false;

        Log.d(TAG, "disableSound: soundClose = " + isTrue);
        // For live video the player itself is muted as well.
        if (null != this.ijkMediaPlayer && this.videoPlayParam.isLiveVideo()) {
            this.ijkMediaPlayer.SetPlayerMute(1);
        }

        this.ijkMediaPlayerStatusHelper.cancelSoundWait();

        // isTrue chooses between a full stop, which also ends sending except during a VTCP call,
        // and a pause that resume can continue.
        if (isTrue) {
            stopPlayAudio();
        } else {
            pausePlayAudio();
        }
    }

    /**
     * Records through AudioControlUtil; the promise is rejected instead of resolved when a
     * recording is already under way.
     */
    public synchronized void enableRecordAudio(String productId, String audioFileName, final Promise promise){
        if(this.soundRecord){
            promise.reject("error", "audio is still recording");
            return;
        } else {
            this.soundRecord = true;
            Log.d(TAG, "enableRecordAudio");
            this.startRecordAudio(productId, audioFileName, promise);
        }
    }

    /**
     * Clears the flag before stopRecordAudio, so it is reset even if the util turns out not to be
     * saving and the promise is rejected.
     */
    public synchronized void disableRecordAudio(final Promise promise){
        if(!this.soundRecord){
            promise.reject("error", "audio recoding has stopped");
            return;
        }else {
            this.soundRecord = false;
            Log.d(TAG, "disableRecordAudio");
            this.stopRecordAudio(promise);
        }
    }

    /**
     * Shares the AudioControlUtil class lock with the other audio helpers so clearing cannot
     * interleave with them.
     */
    public void clearIJKAudio(){
        synchronized (AudioControlUtil.class) {
            Log.d(TAG, "clearIJKAudio");
            this.audioControlUtil.clear();
        }
    }

    private void startRealTimeSpeech(boolean isUseP2P, Callback callback){

        Log.d(TAG, "startRealTimeSpeech");

        // Returns without invoking the callback, and realTimeSpeechOpen is cleared so a later
        // enable can try again.
        if (this.ijkMediaPlayer == null) {
            Log.e(TAG, "startRealTimeSpeech: ijkMediaPlayer is null, so return");
            this.realTimeSpeechOpen = false;
            return;
        }

        // Starts talk at once if the player is already playing, and otherwise parks it on the
        // status helper until playback begins.
        if (this.ijkPlayerController.isPlayerPlaying()) {
            realTimeSpeech(this.ijkMediaPlayer, isUseP2P, callback);
        } else {
            Log.d(TAG, "startRealTimeSpeech: wait for player playing");

            // The deferred lambda reads the ijkMediaPlayer field when it fires, not when it is
            // queued.
            this.ijkMediaPlayerStatusHelper.realTimeSpeechWaitForPlaying(() -> realTimeSpeech(this.ijkMediaPlayer, isUseP2P, callback));
        }
    }

    private void startPlayAudio(Callback callback, boolean isSoundMode){

        Log.d(TAG, "startPlayAudio");

        // Clears soundOpen so a later enable can try again; the callback is not invoked on this
        // path.
        if (this.ijkMediaPlayer == null) {
            Log.e(TAG, "startPlayAudio: ijkMediaPlayer is null, so return");
            this.soundOpen = false;
            return;
        }

        if (this.ijkPlayerController.isPlayerPlaying()) {

            // Only the public enableSound (isSoundMode true) unmutes with SetPlayerMute(0); the
            // auto-sound path keeps the current mute state.
            if (isSoundMode) {
                ijkMediaPlayer.SetPlayerMute(0);
            }

            this.playAudio(this.ijkMediaPlayer);
            this.audioIsPlaying = true;
            if (null != callback) {
                callback.invoke(1);
            }

        } else {
            Log.d(TAG, "startPlayAudio: wait for player playing");

            // Same steps as the immediate branch, run by the status helper once playback starts
            // unless cancelSoundWait removes it first.
            this.ijkMediaPlayerStatusHelper.soundWaitForPlaying(() -> {

                if (isSoundMode) {
                    ijkMediaPlayer.SetPlayerMute(0);
                }
                this.playAudio(this.ijkMediaPlayer);
                this.audioIsPlaying = true;
                if (null != callback) {
                    callback.invoke(1);
                }

            });
        }



    }

    private void startRecordAudio(String productId, String audioFileName, final Promise promise){

        synchronized (AudioControlUtil.class) {
            // Checks the util as well as the soundRecord flag, so a recording already running in
            // the util rejects a new start.
            if(this.audioControlUtil.isAudioSaving()){
                Log.e(TAG, "startRecordAudio: audio is still recording");
                promise.reject("error", "audio is still recording");
                return;
            }
            this.audioControlUtil.startSaveAudio(productId, audioFileName, promise);
        }

    }

    private void stopRecordAudio(final Promise promise){

        synchronized (AudioControlUtil.class) {
            if(this.audioControlUtil.isAudioSaving()){
                // Resolves with the saved file path from the util, or rejects when nothing was
                // being saved.
                String audioSavePath = this.audioControlUtil.stopSaveAudio();
                Log.d(TAG, "stopRecordAudio: audioSavePath = " + audioSavePath);
                promise.resolve(audioSavePath);
            } else{
                Log.e(TAG, "stopRecordAudio: audio recoding has stopped");
                promise.reject("error", "audio recoding has stopped");
            }
        }

    }

    private void pausePlayAudio(){
        synchronized (AudioControlUtil.class) {
            if (this.audioControlUtil.isAudioPlaying()) {
                this.audioControlUtil.pausePlayAudio();
            }

            // Cleared even when no audio was playing, which keeps the flag consistent for
            // stopRealTimeSpeech.
            this.audioIsPlaying = false;
        }

    }

    private void playAudio(IjkMediaPlayer ijkMediaPlayer) {
        synchronized (AudioControlUtil.class) {
            // Three cases: not playing means start with this player, playing but paused means
            // resume, and playing and not paused means nothing is done.
            if (!this.audioControlUtil.isAudioPlaying()) {
                this.audioControlUtil.startPlayAudio(ijkMediaPlayer);
                Log.d(TAG, "playAudio: audio is playing");
            } else {
                if (this.audioControlUtil.isAudioPausing()) {
                    this.audioControlUtil.resumePlayAudio();
                }
            }
        }

    }

    private void realTimeSpeech(IjkMediaPlayer ijkMediaPlayer, boolean isUseP2P, Callback callback){
        synchronized (AudioControlUtil.class) {
            // Talk needs playback audio; if sound did not start it, it is unmuted and started
            // here, but audioIsPlaying stays false so stopRealTimeSpeech knows to stop it again.
            if (!this.audioIsPlaying) {
                Log.d(TAG, "realTimeSpeech: audio is not playing and needs to play");
                ijkMediaPlayer.SetPlayerMute(0);
                playAudio(ijkMediaPlayer);
            }

            // The talk flag and the algorithm are set up with the player's audio sample rate
            // before sending starts with that same rate.
            ijkMediaPlayer.SetRealTimeTalkFlag(0);
            ijkMediaPlayer.CldAlgInit(ijkMediaPlayer.GetAudioSampleRate());
            String selectedUsername = "";
            this.audioControlUtil.startSendAudio(ijkMediaPlayer.GetAudioSampleRate(), isUseP2P, selectedUsername, callback);

            Log.d(TAG, "realTimeSpeech: audio is sending");
        }

    }

    private void stopRealTimeSpeech() {
        synchronized (AudioControlUtil.class) {
            if (this.audioControlUtil.isAudioSending()) {
                this.audioControlUtil.stopSendAudio();
            }

            // Stops and re-mutes playback audio only when it was started for talk and not by
            // enableSound.
            if (!this.audioIsPlaying) {
                if (this.audioControlUtil.isAudioPlaying()) {
                    if (null != this.ijkMediaPlayer) {
                        this.ijkMediaPlayer.SetPlayerMute(1);
                    }
                    this.audioControlUtil.stopPlayAudio();
                }
            }
        }

    }

    private void stopPlayAudio() {
        synchronized (AudioControlUtil.class) {
            if (this.audioControlUtil.isAudioSending()) {
                // During a VTCP live call sending continues even when sound is turned off.
                if (videoPlayParam.isVTCPLiveCall()) {
                    // VTCP 通话中不停止发送语音
                } else {
                    this.audioControlUtil.stopSendAudio();
                }
            }

            if (this.audioControlUtil.isAudioPlaying()) {
                this.audioControlUtil.stopPlayAudio();
            }

            this.audioIsPlaying = false;
        }

    }

    /**
     * Returns only the current position, or 0 when the player is not playing; the duration is read
     * just for the log.
     */
    public synchronized int obtainProgress() {
        int currentTime = 0;
        int totalTime = 0;
        if (this.ijkPlayerController.isPlayerPlaying()) {
            currentTime = this.ijkPlayerController.getCurrentPosition();
            totalTime = this.ijkPlayerController.getDuration();
        }

        Log.d(TAG, "obtainProgress: currentTime = " + currentTime + ", totalTime = " + totalTime);

        return currentTime;
    }

    /**
     * Returns 0 while the player is not playing.
     */
    public synchronized int obtainTcpSpeed() {
        int tcpSpeed = 0;
        if (this.ijkPlayerController.isPlayerPlaying()) {
            tcpSpeed = (int) this.ijkPlayerController.getTcpSpeed();
        }

        return tcpSpeed;
    }

    public void speedIJKVideo(final float speed) {
        synchronized (IjkPlayerController.class) {
            // Uses an exact float comparison, so only a different value starts a new thread; the
            // lock covers only the scheduling, and setSpeed runs later on that thread with any
            // exception only printed.
            if (speed != this.videoPlayParam.getVideoPlaySpeed()) {
                this.videoPlayParam.setVideoPlaySpeed(speed);
                Runnable oneTimeRun = () -> ijkPlayerController.setSpeed(speed);
                Thread thread = new Thread(oneTimeRun);
                thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
                thread.start();
            }
        }
    }


    /**
     * Each seek runs on its own new thread, so nothing orders two seeks made in quick succession.
     */
    public void seekToIJKVideo(final long millisecond) {
        synchronized (IjkPlayerController.class) {
            Runnable oneTimeRun = () -> ijkPlayerController.seekTo(millisecond);
            Thread thread = new Thread(oneTimeRun);
            thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            thread.start();
        }
    }

    /**
     * Same pattern, but calls the controller's mySeekTo with the file name.
     */
    public void seekToIJKVideo(final long millisecond, final String fileName) {
        synchronized (IjkPlayerController.class) {
            Runnable oneTimeRun = () -> ijkPlayerController.mySeekTo(millisecond, fileName);
            Thread thread = new Thread(oneTimeRun);
            thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            thread.start();
        }
    }

    /**
     * Delegates to the util under the shared audio lock, as does the stop variant below.
     */
    public void startWatchTelephoneCall() {
        synchronized (AudioControlUtil.class) {
            this.audioControlUtil.startWatchTelephoneCall();
        }
    }

    public void stopWatchTelephoneCall() {
        synchronized (AudioControlUtil.class) {
            this.audioControlUtil.stopWatchTelephoneCall();
        }
    }

    /**
     * Mutes and unmutes only the microphone through the util; the talk flag and the player's mute
     * state are left unchanged.
     */
    public void muteRealTimeSpeech(){
        synchronized (AudioControlUtil.class) {
            this.audioControlUtil.muteMicrophone();
        }
    }

    public void unmuteRealTimeSpeech(){
        synchronized (AudioControlUtil.class) {
            this.audioControlUtil.unmuteMicrophone();
        }
    }

    /**
     * Read by the next startIJKVideo call; it does not affect a setup task that is already queued.
     */
    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    /**
     * Besides resumeIJKVideo, this is the only way to clear the stopped flag so a new start's
     * setup task can run.
     */
    public void setVideoIsStopped(boolean videoIsStopped) {
        this.videoIsStopped = videoIsStopped;
    }
}
