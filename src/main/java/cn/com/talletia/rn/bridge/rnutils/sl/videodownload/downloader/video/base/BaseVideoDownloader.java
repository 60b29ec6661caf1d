/*
 * Common contract for the downloaders that VideoDownloader selects: startDownload receives the
 * video, its URL and the caller's latch, and the other methods control or end that download.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.base;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;

import java.util.concurrent.CountDownLatch;

public interface BaseVideoDownloader {
    void startDownload(VideoBean bean, String url, CountDownLatch latch);
    void stopDownload();
    void pauseDownload();
    void resumeDownload();
    void seekDownload(long seekValue);
    void speedDownload(float speedValue);
    void deleteDownload();
    void clear();
}
