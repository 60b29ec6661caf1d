/*
 * Drives downloads through an ijk media player. startDownload registers a
 * VTCPVideoDownloadStatusListener, takes a player from a pool, configures it for the bean's output
 * path and hands the URL to IjkPlayerVideoDownloader. start, stop, pause, resume, seek, speed,
 * delete, clear and clearPool all lock on the IjkPlayerVideoDownloader class object, so they are
 * serialized across every instance of this class. The listener calls back into stopDownload,
 * speedDownload and the time queries. deleteDownload and clear mark the bean's state through the
 * listener before stopping, so its onStop can route the result.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.vtcp;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.base.BaseVideoDownloader;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerManagerPool;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerVideoDownloader;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerDownloadStatusHelper;
import ijk.media.player.IjkMediaPlayerHelper;

import java.util.concurrent.CountDownLatch;

/**
 * Description 视频下载实现类
 *
 */
public class VTCPVideoDownloader implements BaseVideoDownloader {

    private static final String TAG = "VTCPVideoDownloader";

    /**
     * 应用上下文
     */
    private final Context context;

    /**
     * VideoDownloadHelper 对象
     */
    private final VideoDownloadHelper videoDownloadHelper;

    /**
     * 下载状态监听辅助类
     */
    private final IjkMediaPlayerDownloadStatusHelper ijkMediaPlayerDownloadStatusHelper;

    /**
     * 利用 ijkMediaPlayer 实现视频下载
     */
    private final IjkPlayerVideoDownloader ijkPlayerVideoDownloader;

    /**
     * IjkMediaPlayerManager 对象池
     */
    private final IjkPlayerManagerPool ijkPlayerManagerPool;

    /**
     * 播放器初始化辅助类
     */
    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;

    /**
     * IjkMediaPlayer 对象
     */
    private volatile IjkMediaPlayer ijkMediaPlayer;

    /**
     * VTCPVideoDownloadStatusListener
     */
    private volatile VTCPVideoDownloadStatusListener vtcpVideoDownloadStatusListener;

    /**
     * 构造方法
     *
     * @param context 上下文对象
     */
    public VTCPVideoDownloader(Context context, VideoDownloadHelper videoDownloadHelper) {
        this.context = context;
        this.videoDownloadHelper = videoDownloadHelper;
        this.ijkMediaPlayerDownloadStatusHelper = new IjkMediaPlayerDownloadStatusHelper();
        this.ijkPlayerVideoDownloader = new IjkPlayerVideoDownloader(context, ijkMediaPlayerDownloadStatusHelper);
        // Created with an argument of 1. The downloader holds only a single player reference, in
        // ijkMediaPlayer.
        this.ijkPlayerManagerPool = new IjkPlayerManagerPool(1);
        this.ijkMediaPlayerHelper = new IjkMediaPlayerHelper();
    }

    /**
     * 完成ijkMediaPlayer播放器的基本设置
     *
     * @param ijkMediaPlayer IjkMediaPlayer对象
     */
    private void initMediaPlayer(IjkMediaPlayer ijkMediaPlayer, VideoBean videoBean) {
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.loadIjkPlayer();

        // 根据视频类型获取对应的设备类型
        int videoType = videoBean.getVideoType();
        // Cloud videos map to 52, alarm videos to 51 and any other type to -1, and init receives
        // this value as the device type.
        int devType = videoType != VideoDownloadConstant.TYPE_VIDEO_CLOUD ? videoType != VideoDownloadConstant.TYPE_VIDEO_ALARM ? -1 : 51 : 52;
        // The bean's download path is passed as the target, and the listener's polling task later
        // reads that path to measure the file size.
        ijkMediaPlayerHelper.init(ijkMediaPlayer, devType, videoBean.getVideoDownloadPath(),
                true, false);
    }

    /**
     * 下载视频状态监听注册
     *
     * @param videoBean videoBean
     * @param latch     latch
     */
    private void registerVTCPVideoDownloadStatusListener(VideoBean videoBean, CountDownLatch latch) {
        // Registration is skipped while a listener is present. The previous listener is removed
        // only in its own onComplete, onError or onStop, so a second start before then keeps the
        // old bean and latch.
        if (!ijkMediaPlayerDownloadStatusHelper.isListenerRegister()) {
            vtcpVideoDownloadStatusListener = new VTCPVideoDownloadStatusListener(context, videoBean,
                    this, videoDownloadHelper, ijkMediaPlayerDownloadStatusHelper, latch);
            ijkMediaPlayerDownloadStatusHelper.registerListener(vtcpVideoDownloadStatusListener);
        }
    }

    @Override
    public void startDownload(VideoBean videoBean, String videoUrl, CountDownLatch latch) {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "startDownload");
            // The listener is registered before the path is set, so it is in place when the player
            // begins reporting states.
            registerVTCPVideoDownloadStatusListener(videoBean, latch);
            ijkMediaPlayer = ijkPlayerManagerPool.obtain();
            initMediaPlayer(ijkMediaPlayer, videoBean);
            ijkMediaPlayerHelper.setVideoPath(ijkPlayerVideoDownloader, videoUrl);
        }
    }

    /**
     * Description 停止下载
     */
    @Override
    public void stopDownload() {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "stopDownload");
            // Returns the player to the pool with false, whereas clearPool passes true. The field
            // is then nulled, so later calls no longer refer to this player.
            ijkPlayerManagerPool.recycle(ijkMediaPlayer, false);
            ijkPlayerVideoDownloader.stop();
            ijkPlayerVideoDownloader.reset();
            ijkMediaPlayer = null;
        }
    }

    /**
     * Description 用户删除正在下载的视频时停止下载
     */
    @Override
    public void deleteDownload() {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "deleteDownload");
            // Null until the first startDownload. Before that the bean is simply not marked.
            if (vtcpVideoDownloadStatusListener != null) {
                vtcpVideoDownloadStatusListener.setDownloadStatusToBean(VideoDownloadConstant.STATE_DOWNLOAD_DELETE);
            }
            // Java monitors are reentrant, so calling stopDownload while already holding the class
            // lock does not block.
            this.stopDownload();
        }
    }

    /**
     * Description 暂停下载
     */
    @Override
    public void pauseDownload() {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "pauseDownload");
            ijkPlayerVideoDownloader.pause();
        }
    }

    /**
     * Description 继续下载
     */
    @Override
    public void resumeDownload() {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "resumeDownload");
            ijkPlayerVideoDownloader.start();
        }
    }

    /**
     * Description 获取当前播放位置
     */
    public synchronized int obtainCurrentTime() {
        int currentTime = 0;
        // Returns 0 when the player is not downloading, and the progress task uses that value like
        // any other sample.
        if (ijkPlayerVideoDownloader.isPlayerDownloading()) {
            currentTime = ijkPlayerVideoDownloader.getCurrentPosition();
        }
        Log.d(TAG, "obtainCurrentTime: currentTime = " + currentTime);
        return currentTime;
    }

    /**
     * Description 获取视频总时长
     */
    public synchronized int obtainTotalTime() {
        int totalTime = 0;
        // The progress task reads 0 here as an unknown duration. It then retries on its next pass
        // and reports 0 progress meanwhile.
        if (ijkPlayerVideoDownloader.isPlayerDownloading()) {
            totalTime = ijkPlayerVideoDownloader.getDuration();
        }
        Log.d(TAG, "obtainTotalTime: totalTime = " + totalTime);
        return totalTime;
    }

    /**
     * Description 跳转到指定时间
     *
     * @param msec 时间
     */
    @Override
    public void seekDownload(long msec) {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "seekDownload");
            ijkPlayerVideoDownloader.seekTo(msec);
        }

    }

    /**
     * Description 加速下载
     *
     * @param speed 倍速
     */
    @Override
    public void speedDownload(float speed) {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "seepDownload");
            // The listener calls this with 10.0f once the player is prepared.
            ijkPlayerVideoDownloader.setSpeed(speed);
        }
    }

    /**
     * 释放播放器
     */
    public void clearPool() {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "clearPool");
            ijkPlayerManagerPool.recycle(ijkMediaPlayer, true);
        }
    }

    /**
     * 清空下载任务
     */
    @Override
    public void clear() {
        synchronized (IjkPlayerVideoDownloader.class) {
            Log.d(TAG, "clear");
            if (vtcpVideoDownloadStatusListener != null) {
                // CLEAR makes a following onStop drop the video from the map without a
                // notification.
                vtcpVideoDownloadStatusListener.setDownloadStatusToBean(VideoDownloadConstant.STATE_DOWNLOAD_CLEAR);
            }
            this.stopDownload();

            this.clearPool();
        }
    }

    /**
     * 播放器是否在下载
     */
    public synchronized boolean isPlayerDownloading() {
        // The progress task polls this as its loop condition, alongside the download map check.
        return ijkPlayerVideoDownloader.isPlayerDownloading();
    }

}
