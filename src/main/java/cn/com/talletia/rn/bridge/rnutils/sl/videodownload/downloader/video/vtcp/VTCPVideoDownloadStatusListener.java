/*
 * Receives download-state callbacks from the ijk player status helper for one video and mirrors
 * them into that video's bean and the download helper, and from Android O on into a service
 * notification. Each callback acts only while the video is still in the download map. The
 * end-of-download callbacks onComplete, onError and onStop unregister the listener and count down
 * the shared latch. onDownloading starts a background UpdateProgressTask that polls the downloader
 * every 500 ms for progress and file size. deleteDownload and clear in the downloader write DELETE
 * or CLEAR into the bean first, so that onStop can tell them from a plain stop.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.vtcp;

import android.content.Context;
import android.os.Build;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadServiceHelper;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayerDownloadStatusHelper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Description 视频获取状态监听
 *
 */
public class VTCPVideoDownloadStatusListener implements IjkMediaPlayerDownloadStatusHelper.DownloaderStatusListener {

    private static final String TAG = "VTCPVideoDownloadStatusListener";
    private final Context context;
    private final VideoBean bean;
    private final VTCPVideoDownloader vtcpVideoDownloader;
    private final VideoDownloadHelper videoDownloadHelper;
    private final VideoDownloadServiceHelper serviceHelper;
    private final IjkMediaPlayerDownloadStatusHelper ijkMediaPlayerDownloadStatusHelper;
    /**
     * Counted down by each of onComplete, onError and onStop, so a thread waiting on it is
     * released whichever of these routes ends the download.
     */
    private final CountDownLatch latch;
    /**
     * Volatile so that a thread started in one onDownloading call is seen by the next call's alive
     * check.
     */
    private volatile Thread updateProgressThread;

    public VTCPVideoDownloadStatusListener(Context context, VideoBean bean, VTCPVideoDownloader vtcpVideoDownloader,
                                           VideoDownloadHelper videoDownloadHelper,
                                           IjkMediaPlayerDownloadStatusHelper ijkMediaPlayerDownloadStatusHelper,
                                           CountDownLatch latch) {
        this.context = context;
        this.bean = bean;
        this.vtcpVideoDownloader = vtcpVideoDownloader;
        this.videoDownloadHelper = videoDownloadHelper;
        this.serviceHelper = VideoDownloadServiceHelper.getInstance();
        this.ijkMediaPlayerDownloadStatusHelper = ijkMediaPlayerDownloadStatusHelper;
        this.latch = latch;
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "ijkMediaPlayer on download complete");
        // Unregistering lets the next startDownload register a new listener for its own bean,
        // because registration is skipped while one is present.
        ijkMediaPlayerDownloadStatusHelper.unRegisterListener();
        vtcpVideoDownloader.stopDownload();
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            // Progress is set to 100 here rather than taken from the polling task, whose last
            // sample may be lower.
            bean.setDownloadProgress(100);
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 100);
            }
            videoDownloadHelper.updateDownloadState(context, bean, false);
        }
        latch.countDown();
    }

    @Override
    public void onDownloading() {
        Log.d(TAG, "ijkMediaPlayer on downloading");
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING);
            videoDownloadHelper.updateDownloadState(context, bean, false);
            // One polling thread per listener: repeated downloading callbacks reuse the running
            // thread, and a new one is started only after the previous one has exited.
            if (updateProgressThread == null || !updateProgressThread.isAlive()) {
                updateProgressThread = new Thread(new UpdateProgressTask(context, bean, vtcpVideoDownloader));
                updateProgressThread.start();
            }
        }
    }

    @Override
    public void onError(int error) {
        Log.d(TAG, "ijkMediaPlayer on download error");
        ijkMediaPlayerDownloadStatusHelper.unRegisterListener();
        vtcpVideoDownloader.stopDownload();
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Error notifications report progress 0.
                serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
            }
            videoDownloadHelper.updateDownloadState(context, bean, false);
        }
        latch.countDown();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "ijkMediaPlayer on download pause");
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_PAUSE);
            videoDownloadHelper.updateDownloadState(context, bean, false);
        }
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "ijkMediaPlayer on download prepared");
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_PREPARED);
            videoDownloadHelper.updateDownloadState(context, bean, false);
        }
        // Asks the player for ten-times speed once it is prepared, whether or not the video is
        // still in the map.
        vtcpVideoDownloader.speedDownload(10.0f);
    }

    @Override
    public void onPreparing() {
        Log.d(TAG, "ijkMediaPlayer on download preparing");
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_PREPARING);
            videoDownloadHelper.updateDownloadState(context, bean, false);
        }
    }

    @Override
    public void onSeekComplete() {
        Log.d(TAG, "ijkMediaPlayer on download seek complete");
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_SEEK_COMPLETE);
            videoDownloadHelper.updateDownloadState(context, bean, false);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "ijkMediaPlayer on download stop");
        ijkMediaPlayerDownloadStatusHelper.unRegisterListener();
        if (videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
            // DELETE sends a notification and drops the entry, CLEAR drops it without a
            // notification, and any other state becomes STOP and stays in the map.
            if (bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_DELETE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                videoDownloadHelper.removeVideoFromDownloadMap(bean.getVideoId());
            } else if (bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_CLEAR) {
                videoDownloadHelper.removeVideoFromDownloadMap(bean.getVideoId());
            } else {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_STOP);
                videoDownloadHelper.updateDownloadState(context, bean, false);
            }
        }
        latch.countDown();
    }

    /**
     * Description 用于删除和清除下载时设置下载状态
     *
     */
    public void setDownloadStatusToBean(int downloadState) {
        bean.setDownloadState(downloadState);
    }

    /**
     * Description 异步更新视频下载状态
     *
     */
    public class UpdateProgressTask implements Runnable {

        private static final String TAG = "UpdateProgressTask";
        private final Context context;
        private final VideoBean bean;
        private final VTCPVideoDownloader vtcpVideoDownloader;

        private int totalTime;

        public UpdateProgressTask(Context context, VideoBean bean, VTCPVideoDownloader vtcpVideoDownloader) {
            this.context = context;
            this.bean = bean;
            this.vtcpVideoDownloader = vtcpVideoDownloader;
        }


        @Override
        public void run() {
            // Runs while the player reports downloading and the video stays in the map. When
            // either becomes false the thread ends, which lets onDownloading start a new one.
            while (vtcpVideoDownloader.isPlayerDownloading() && videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
                // The total time is fetched on each pass until the player returns a non-zero
                // value, then cached for the rest of the loop.
                if (totalTime == 0) {
                    totalTime = vtcpVideoDownloader.obtainTotalTime();
                }
                // Example: with totalTime 60000 and currentTime 15000, progress is 100 * 15000 /
                // 60000 = 25. A currentTime above totalTime is clamped, so progress tops out at
                // 100.
                int currentTime = vtcpVideoDownloader.obtainCurrentTime();
                // 总时长未知时进度记为 0
                int progress = totalTime > 0 ? 100 * Math.min(currentTime, totalTime) / totalTime : 0;
                bean.setDownloadProgress(progress);
                // The downloaded size is read from the output file on disk. If the file does not
                // exist yet, the previous size is kept.
                File file = new File(bean.getVideoDownloadPath());
                if (file.exists()) {
                    bean.setDownloadVideoSize(file.length());
                }
                Log.d(TAG, "progress = " + progress + ", downloadVideoSize = " + bean.getDownloadVideoSize());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The notification reuses the bean's current state, so it shows whatever the
                    // last callback set.
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), progress);
                }
                videoDownloadHelper.updateDownloadState(context, bean, false);
                try {
                    // Polls twice a second. An interrupt is printed and the loop carries on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
