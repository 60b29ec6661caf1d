/*
 * Downloads a video over HTTPS to the bean's download path. Along the way it moves the bean
 * through the preparing, prepared, downloading and then complete or error states, persisting each
 * one through the download helper. After a 200 response, startDownload starts an
 * UpdateProgressTask thread that reports, every 500 ms, the progress the copy loop stores in the
 * bean. stopDownload, deleteDownload and clear act only by changing the bean's state or removing
 * it from the download map, and the copy loop and progress thread notice this at their next check.
 * startDownload counts the latch down in finally on every exit.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.http;

import android.content.Context;
import android.os.Build;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.base.BaseVideoDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadServiceHelper;

import com.tencent.mars.xlog.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HTTPVideoDownloader implements BaseVideoDownloader {
    private static final String TAG = "HTTPVideoDownloader";

    private final Context context;
    private final VideoDownloadHelper downloadHelper;
    private final VideoDownloadServiceHelper serviceHelper;
    /**
     * Bean of the most recent startDownload; the control methods act on this bean and do nothing
     * while it is null.
     */
    private volatile VideoBean bean;
    /**
     * A progress loop exits once its thread is no longer this one, so only the newest progress
     * thread keeps running.
     */
    private volatile Thread updateProgressThread;
    /**
     * Cleared in startDownload's finally, so the progress loop ends at its next check, after at
     * most one more 500 ms sleep.
     */
    private volatile boolean needUpdateProgress;

    public HTTPVideoDownloader(Context context, VideoDownloadHelper downloadHelper) {
        this.context = context;
        this.downloadHelper = downloadHelper;
        serviceHelper = VideoDownloadServiceHelper.getInstance();
    }

    /**
     * Every 500 ms, pushes progress to the notification (API 26+) and the database. Stops once
     * needUpdateProgress is false, a newer progress thread replaces it, the bean reaches a cancel
     * state, or the bean leaves the download map.
     */
    public class UpdateProgressTask implements Runnable {
        private static final String TAG = "UpdateProgressTask";
        private final VideoBean bean;

        public UpdateProgressTask(VideoBean bean) {
            this.bean = bean;
        }

        @Override
        public void run() {
            while (needUpdateProgress && Thread.currentThread() == updateProgressThread && bean != null &&
                    !atCancelStatus(bean) &&
                    atDownloadMap(bean)) {
                // Reads the value the copy loop in startDownload last stored; this loop only
                // reports and persists progress, it never computes it.
                int progress = bean.getDownloadProgress();
                Log.d(TAG, "progress = " + progress);

                // 发送更新下载进度的消息
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), progress);
                }

                // 更新下载进度进数据库
                downloadHelper.updateDownloadState(context, this.bean, false);

                try {
                    // An interrupt is only logged and the loop goes on; only the conditions of the
                    // while end it.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stop, delete and clear count as cancel states; the control methods set them, and every guard
     * in startDownload checks for them.
     */
    private synchronized boolean atCancelStatus(VideoBean bean) {
        return bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_STOP ||
                bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_DELETE ||
                bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_CLEAR;
    }

    /**
     * Membership in the helper's download map; deleteDownload and clear remove the bean from it.
     */
    private synchronized boolean atDownloadMap(VideoBean bean) {
        return downloadHelper.isVideoExistInDownloadMap(bean.getVideoId());
    }

    @Override
    public void startDownload(VideoBean bean, String url, CountDownLatch latch) {
        Log.d(TAG, "startDownload: start");

        // Stored first so stop, delete and clear can reach this bean even during the early checks
        // below.
        this.bean = bean;
        HttpsURLConnection connection = null;
        // The cancel-state and download-map checks repeat before each slow step (TLS setup,
        // connect, response code), so a stop or delete issued meanwhile ends the download before
        // any further state is written.
        try {
            // 判断当前状态，如果取消，直接返回
            if (atCancelStatus(bean)) {
                return;
            }

            // 判断是否在下载队列中, 如果没在，直接返回
            if (!atDownloadMap(bean)) {
                return;
            }

            // 将视频设置为准备下载状态
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_PREPARING);

            // 更新bean进数据库
            downloadHelper.updateDownloadState(context, bean, false);

            // 使用系统默认的证书校验
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make the context use the platform defaults, and the
            // hostname verifier is the platform default as well.
            sc.init(null, null, new SecureRandom());

            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            // 判断当前状态，如果取消，直接返回
            if (atCancelStatus(bean)) {
                return;
            }

            // 判断是否在下载队列中, 如果没在，直接返回
            if (!atDownloadMap(bean)) {
                return;
            }

            // 更新视频的下载状态
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_PREPARED);

            // 更新bean进数据库
            downloadHelper.updateDownloadState(context, bean, false);

            // 创建连接
            connection = (HttpsURLConnection) new URL(url).openConnection();
            // The cast above needs an https URL, which is the only kind VideoDownloader routes
            // here; a failed cast or connect lands in the outer catch and sets the error state.
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setHostnameVerifier(hostnameVerifier);
            connection.connect();

            // 判断当前状态，如果取消，直接返回
            if (atCancelStatus(bean)) {
                return;
            }

            // 判断是否在下载队列中, 如果没在，直接返回
            if (!atDownloadMap(bean)) {
                return;
            }

            // 获取响应码
            int responseCode = connection.getResponseCode();
            // 200 leads to downloading, 404 to URL-not-found, and any other code to the generic
            // error state; the state is notified and persisted in all three cases before a non-200
            // response returns.
            if (responseCode == 200) {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING);
            } else if (responseCode == 404) {
                // 设置单个视频的下载状态
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_URL_NOT_FOUND_ERROR);
            } else {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
            }

            // 发送更新下载状态的消息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
            }

            // 更新下载进度进数据库
            this.downloadHelper.updateDownloadState(context, bean, false);

            if (responseCode != 200) {
                Log.e(TAG, "startDownload: responseCode = " + responseCode + ", so return");
                return;
            }

            // Is -1 when the server sends no length; progress then stays 0 until it is set to 100
            // on completion.
            int length = connection.getContentLength();

            // 开启更新线程
            needUpdateProgress = true;
            // A new progress thread is started for each download; an older one ends at its next check.
            updateProgressThread = new Thread(new UpdateProgressTask(bean));
            updateProgressThread.start();

            // 开始通过输入流读取数据写入到输出流, 中间作相关的判断以减小响应延时
            try(BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                FileOutputStream outputStream = new FileOutputStream(bean.getVideoDownloadPath())){
                byte[] bytes = new byte[1024];
                int len;
                int sum = 0;
                while ((len = inputStream.read(bytes, 0, 1024)) != -1) {
                    outputStream.write(bytes, 0, len);
                    // The progress computed next uses long arithmetic for sum*100; for example
                    // 5,120 of 20,480 bytes gives 25.
                    sum += len;
                    // 计算当前下载的进度
                    int progress = length > 0 ? (int) (sum * 100L / length) : 0;

                    // 设置单个视频的下载进度
                    if (!atDownloadMap(bean)) {
                        break;
                    }
                    // Progress is stored only while the bean stays in the map; a removal or cancel
                    // state breaks out and leaves the bytes written so far in the file.
                    bean.setDownloadProgress(progress);

                    // 判断当前状态，如果取消，结束循环
                    if (atCancelStatus(bean)) {
                        break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown after logging so the outer catch decides whether to set the error
                // state; try-with-resources has already closed both streams.
                throw e;
            }

            // Completion is recorded only when the loop reached end of stream; after a break for
            // cancel or removal, the state set by the control method stays.
            if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                bean.setDownloadProgress(100);
                // 设置单个视频的下载状态为下载完成
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE);
                // 发送更新下载状态的消息
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 100);
                }

                // 更新下载进度进数据库
                this.downloadHelper.updateDownloadState(context, bean, false);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // An exception that follows a stop, delete or clear is not reported as an error, so
            // the cancel state is kept.
            if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                // 设置单个视频的下载状态
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);

                // 更新下载进度进数据库
                this.downloadHelper.updateDownloadState(context, bean, false);
            }

        } finally {
            Log.d(TAG, "startDownload: end");
            if (connection != null) {
                connection.disconnect();
            }
            // Ends the progress thread and releases the latch on every exit, including the early
            // returns above.
            needUpdateProgress = false;
            latch.countDown();
        }
    }

    @Override
    public void stopDownload() {
        Log.d(TAG, "stopDownload");
        if (bean == null) {
            return;
        }

        // Only marks the bean stopped and persists that; the video stays in the download map, and
        // the copy loop exits at its next chunk.
        if (!atCancelStatus(bean) && atDownloadMap(bean)) {
            // 设置单个视频的下载状态
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_STOP);

            // 更新下载进度进数据库
            downloadHelper.updateDownloadState(context, bean, false);
        }
    }

    /**
     * Pause, resume, seek and speed do nothing for HTTP downloads.
     */
    @Override
    public void pauseDownload() {

    }

    @Override
    public void resumeDownload() {

    }

    @Override
    public void seekDownload(long seekValue) {

    }

    @Override
    public void speedDownload(float speedValue) {

    }

    @Override
    public void deleteDownload() {
        Log.d(TAG, "deleteDownload");
        if (bean == null) {
            return;
        }

        // Unlike stop, delete sends a notification and removes the video from the download map,
        // but it does not persist the new state here.
        if (!atCancelStatus(bean) && atDownloadMap(bean)) {
            // 设置单个视频的下载状态
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_DELETE);

            // 发送更新下载状态的消息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
            }

            // 从下载队列中移除
            downloadHelper.removeVideoFromDownloadMap(bean.getVideoId());
        }
    }

    @Override
    public void clear() {
        Log.d(TAG, "clear");
        if (bean == null) {
            return;
        }

        // Like delete but without a notification; the state is set before the removal, so the copy
        // loop and progress thread stop at whichever of the two checks they reach first.
        if (!atCancelStatus(bean) && atDownloadMap(bean)) {
            // 设置单个视频的下载状态
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_CLEAR);

            // 从下载队列中移除
            downloadHelper.removeVideoFromDownloadMap(bean.getVideoId());
        }


    }
}
