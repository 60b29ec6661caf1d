/*
 * Drives one IJK video player for the React Native side and reports its state back to JS as
 * events. Start, pause, resume, stop and clear all lock on the IjkPlayerController class, so they
 * run one at a time across every instance of this service. The service registers itself as the
 * listener on the status helper that it also hands to the controller. Each status callback then
 * sends a one-entry JSON map keyed by the current viewId. The volatile flags videoIsPlaying and
 * videoIsStopped decide whether pause, resume and stop do anything. A separate pool task sends the
 * download speed once a second for as long as needSpeedRate stays true.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerManagerPool;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 播视频功能service
 */
public class CameraIJKMultiMediaService implements IjkMediaPlayerStatusHelper.PlayerStatusListener {
    private static final String TAG = "CameraIJKMultiMediaService";
    /**
     * One helper serves both sides: it is passed to the controller in the constructor, and this
     * service registers itself on it as the listener.
     */
    private final IjkMediaPlayerStatusHelper statusHelper = new IjkMediaPlayerStatusHelper();
    private final IjkPlayerController ijkPlayerController;
    private final IjkPlayerManagerPool ijkPlayerManagerPool;
    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;
    /**
     * Taken from the pool in startIJKVideo and handed back by stopIJKVideo or clearIJKVideo;
     * stopIJKVideo leaves it null.
     */
    private volatile IjkMediaPlayer ijkMediaPlayer; // 播视频元件
    /**
     * Inside this class only resumeIJKVideo sets this to true, while pauseIJKVideo and
     * stopIJKVideo set it to false; the public setters let callers change either flag.
     */
    private volatile boolean videoIsPlaying; // 视频是否在播放状态
    private volatile boolean videoIsStopped; // 视频是否在停止状态
    private static final String EVENT_GET_MULTI_PLAYER_STATUS = "getMultiPlayerStatus"; // ijk播放视频状态，向rn发这个事件
    private static final String EVENT_GET_MULTI_SPEED_RATE = "getMultiSpeedRate"; // ijk播放视频网速，向rn发这个事件
    private volatile boolean needSpeedRate; // 是否要发送网速到rn
    /**
     * Non-null while a speed loop is queued or running; the loop clears it in its finally block,
     * which lets the next sendSpeedRateToRn call start a new one.
     */
    private volatile Runnable speedRateTask; // 发送网速的task
    private static final long DELAY_TIME = 1000; // 发送网速间隔
    /**
     * Reused by every status callback: it is cleared and refilled with a single entry, so the JSON
     * sent for playing looks like {"<viewId>":3}.
     */
    private final HashMap<String, Integer> statusMap; // 播视频状态，以viewId为key发给rn
    /**
     * Holds the URL that startIJKVideo was asked to play while the app was stopped; a later start
     * that gets past that check clears it.
     */
    private volatile String stopPlayVideoUrl; // 后台停的时候的播放视频url，恢复时用
    /**
     * Set only by startIJKVideo and used as the key of every status and speed event until the next
     * start.
     */
    private volatile String viewId; // 用来标识当前view的id

    public CameraIJKMultiMediaService(Context context) {
        ijkPlayerController = new IjkPlayerController(context, statusHelper); // 提供给ijk的controller
        ijkPlayerManagerPool = new IjkPlayerManagerPool(1); // 使用对象池管理多媒体
        ijkMediaPlayerHelper = new IjkMediaPlayerHelper(); // 播放器的流帮助类
        statusMap = new HashMap<>();
    }

    /**
     * 初始化ijk
     */
    private void initMediaPlayer(IjkMediaPlayer ijkMediaPlayer, int displayMode) {
        IjkMediaPlayer.loadLibrariesOnce(null); // 初始化ijk 加载动态库
        IjkMediaPlayer.loadIjkPlayer(); // 初始化ijk 加载ijk动态库
        ijkMediaPlayerHelper.init(ijkMediaPlayer, displayMode);
    }

    /**
     * 注册流状态监听
     */
    private void registerIjkPlayerStatusListener() {
        // The check keeps the service from being registered twice, since both start and resume
        // call this method.
        if (!statusHelper.isListenerRegister()) {
            statusHelper.registerListener(this);
        }
    }

    /**
     * 清除视频
     */
    public void clearIJKVideo() {
        // Same class-wide lock as the other playback methods, so clearing cannot interleave with a
        // start or stop.
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "clearIJKVideo");
            ijkPlayerManagerPool.recycle(ijkMediaPlayer, true);
        }
    }

    /**
     * Codes sent to JS by the callbacks: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4
     * pause, 5 complete, 6 stop.
     */
    @Override
    public void onComplete() {
        Log.d(TAG, "ijkMediaPlayer on complete");
        statusMap.clear();
        statusMap.put(viewId, 5);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
        // Completion and error both unregister the listener and then run stopIJKVideo, while
        // onStop only unregisters and does not stop anything.
        statusHelper.unRegisterListener();
        stopIJKVideo();
    }

    @Override
    public void onError(int errCode) {
        Log.d(TAG, "ijkMediaPlayer on error");
        statusMap.clear();
        statusMap.put(viewId, -1);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
        statusHelper.unRegisterListener();
        stopIJKVideo();
    }

    @Override
    public void onESVideoCompete() {

    }

    @Override
    public void onIdle() {
        Log.d(TAG, "ijkMediaPlayer on idle");
        statusMap.clear();
        statusMap.put(viewId, 0);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
    }

    @Override
    public void onPause() {
        Log.d(TAG, "ijkMediaPlayer on pause");
        statusMap.clear();
        statusMap.put(viewId, 4);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "ijkMediaPlayer on playing");
        statusMap.clear();
        statusMap.put(viewId, 3);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "ijkMediaPlayer on prepared");
        statusMap.clear();
        statusMap.put(viewId, 2);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
    }

    @Override
    public void onPreparing() {
        Log.d(TAG, "ijkMediaPlayer on preparing");
        statusMap.clear();
        statusMap.put(viewId, 1);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onStop() {
        Log.d(TAG, "ijkMediaPlayer on stop");
        statusMap.clear();
        statusMap.put(viewId, 6);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, new JSONObject(statusMap).toString());
        statusHelper.unRegisterListener();
    }

    @Override
    public void onSeekRenderComplete() {

    }

    @Override
    public void onRenderComplete() {

    }

    /**
     * 暂停视频
     */
    public void pauseIJKVideo() {
        synchronized (IjkPlayerController.class) {
            // Does nothing unless the playing flag is set; otherwise it pauses the controller,
            // lets the screen turn off and clears the flag.
            if (!videoIsPlaying) {
                return;
            }
            Log.d(TAG, "pauseIJKVideo");
            Log.d(TAG, "pauseIJKVideo: sate = " + ijkPlayerController.getPlayerState());
            ijkPlayerController.pause();
            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
        }
    }

    /**
     * 恢复视频
     */
    public void resumeIJKVideo() {
        synchronized (IjkPlayerController.class) {
            // A second resume while playing returns early. Otherwise the flags change first, the
            // listener is registered again because onStop, onComplete and onError remove it, and
            // then the controller starts.
            if (videoIsPlaying) {
                Log.e(TAG, "resumeIJKVideo: video is playing, so return");
                return;
            }
            Log.d(TAG, "resumeIJKVideo");
            setVideoIsPlaying(true);
            videoIsStopped = false;
            registerIjkPlayerStatusListener();
            ijkPlayerController.start();
            IOTCameraIJKModule.keepScreenOn(true);
        }
    }

    /**
     * 发送网速到rn
     */
    public synchronized void sendSpeedRateToRn() {
        // The flag is set before the null check, so a call made while a loop is still running
        // keeps that loop going instead of starting a second one.
        setNeedSpeedRate(true);
        if (speedRateTask == null) {
            speedRateTask = () -> {
                try {
                    HashMap<String, String> map = new HashMap<>();
                    // The loop reads the volatile flag once per pass, so stopRateSend ends it
                    // within about one DELAY_TIME of sleep.
                    while (needSpeedRate) {
                        String rate = "0 b/s";
                        // Speed is read only when the controller reports state 3; in any other
                        // state the event carries "0 b/s".
                        if (ijkPlayerController.getPlayerState() == 3) {
                            long speed = ijkPlayerController.getTcpSpeed();
                            // Each step divides by 1024 and the result is truncated: 5000 gives 4
                            // Kb/s, and 2,500,000 gives 2441 and then 2 Mb/s.
                            if (speed < 1024) {
                                rate = (int) speed + " b/s";
                            } else {
                                speed = speed / 1024;    // 换算成 kb/s
                                if (speed < 1024) {
                                    rate = (int) speed + " Kb/s";
                                } else {
                                    speed = speed / 1024;    // 换算成 mb/s
                                    rate = (int) speed + " Mb/s";
                                }
                            }
                        }
                        Log.d(TAG, "rate = " + rate);
                        map.clear();
                        map.put(viewId, rate);
                        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_SPEED_RATE, new JSONObject(map).toString());
                        Thread.sleep(DELAY_TIME);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The field is cleared here even after an interrupt or another exception, so
                    // the next sendSpeedRateToRn can schedule a fresh task.
                    speedRateTask = null;
                }
            };
            BaseThreadPool threadPool = ThreadPoolUtil.getVideoPlayThreadPool();
            try {
                threadPool.execute(speedRateTask);
            } catch (Exception e) {
                threadPool.remove(speedRateTask);
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始播放视频，用于切换到播视频页面时，以及停止后再开始时
     */
    public void startIJKVideo(String url, String viewId) {
        synchronized (IjkPlayerController.class) {
            // While the app is stopped nothing plays: the URL is kept in stopPlayVideoUrl and the
            // call returns without touching viewId or the player.
            if (AppStatusService.getInstance().isAppStop()) {
                stopPlayVideoUrl = url;
                Log.e(TAG, "startIJKVideo: app is at stopping status, so return");
                return;
            }
            Log.d(TAG, "startIJKVideo");
            // From here on viewId keys every status and speed event, and the listener is in place
            // before the pooled player is set up and given the URL.
            this.viewId = viewId;
            registerIjkPlayerStatusListener();
            ijkMediaPlayer = ijkPlayerManagerPool.obtain();
            initMediaPlayer(ijkMediaPlayer, 1);
            ijkMediaPlayerHelper.setVideoPath(ijkPlayerController, url);
            IOTCameraIJKModule.keepScreenOn(true);
            stopPlayVideoUrl = null;
        }
    }

    /**
     * 停止播放视频，用于页面后台，以及切换模式停止，以及结束播放
     */
    public void stopIJKVideo() {
        synchronized (IjkPlayerController.class) {
            // Returns early only when the video is not playing and is already marked stopped; a
            // new service starts with videoIsStopped false, so its first stop always runs.
            if (!videoIsPlaying && videoIsStopped) {
                return; // 没有播视频时没必要调用关闭视频
            }
            Log.d(TAG, "stopIJKVideo");
            // The speed loop is told to end first. Then the player goes back to the pool, the
            // controller is stopped and reset, and the fields are cleared, so the next start has
            // to get a player from the pool again.
            stopRateSend();
            ijkPlayerManagerPool.recycle(ijkMediaPlayer, false);
            ijkPlayerController.stop();
            ijkPlayerController.reset();
            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
            videoIsStopped = true;
            ijkMediaPlayer = null;
        }
    }

    /**
     * 设置是否要发网速
     *
     * @param needSpeedRate 是否要发网速
     */
    public void setNeedSpeedRate(boolean needSpeedRate) {
        this.needSpeedRate = needSpeedRate;
    }

    /**
     * 设置视频是否播放中
     *
     * @param videoIsPlaying 播放状态
     */
    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
    }

    /**
     * 设置视频是否停止中
     *
     * @param videoIsStopped 视频是否在停止状态
     */
    public void setVideoIsStopped(boolean videoIsStopped) {
        this.videoIsStopped = videoIsStopped;
    }

    /**
     * 停止发网速
     */
    public void stopRateSend() {
        setNeedSpeedRate(false);
    }

    /**
     * 视频是否在播放
     *
     * @return true or false
     */
    public boolean videoIsPlaying() {
        return videoIsPlaying;
    }

    /**
     * 获得播放器的流帮助类
     *
     * @return IjkMediaPlayerHelper
     */
    public IjkMediaPlayerHelper getIjkMediaPlayerHelper() {
        return ijkMediaPlayerHelper;
    }

    /**
     * 获得ijk所依赖的controller
     *
     * @return IjkPlayerController
     */
    public IjkPlayerController getIjkPlayerController() {
        return ijkPlayerController;
    }

    /**
     * 获得stopPlayVideoUrl
     *
     * @return stopPlayVideoUrl
     */
    public String getStopPlayVideoUrl() {
        return stopPlayVideoUrl;
    }
}
