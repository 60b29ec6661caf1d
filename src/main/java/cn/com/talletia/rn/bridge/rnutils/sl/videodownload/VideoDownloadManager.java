/*
 * Keeps each video download in three places: a map keyed by videoId, a FIFO queue of beans waiting
 * for the video downloader, and a database row. prepareDownload and prepareDownloadInMap put a
 * bean in all three and start its picture download. startDownload then takes the queue one video
 * at a time, blocking on a CountDownLatch that the shared videoDownloader releases when that video
 * ends. Pause, resume, stop and delete look up the bean by videoId and call the single
 * videoDownloader only when the bean's state is in a listed set. Failures come back through
 * VideoDownloadFailedListener, which resets and requeues the bean and restarts the loop, while
 * clearDownloader sets a flag that ends the loop and blocks later starts.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.database.VideoDownloadDBHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.pic.PicDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.pic.RsyncPicDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.VideoDownloader;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class VideoDownloadManager {
    private static final String TAG = "VideoDownloadManager";

    // 下载图片的downloader
    private final PicDownloader picDownloader;
    /**
     * Used only for TF and NAS videos whose picture file is missing or empty; its queue is started
     * on every startDownload call.
     */
    private final RsyncPicDownloader rsyncPicDownloader;
    // 下载视频downloader
    private final VideoDownloader videoDownloader;

    /**
     * Passed to helper.updateDownloadState each time a bean's state is reported.
     */
    private final Context context;

    /**
     * Non-null only while startDownload is waiting on that bean's latch; stopAllDownload and
     * isVideoDownloading read it.
     */
    private volatile VideoBean downloadingBean; // 正在下载的bean
    /**
     * Handed to helper in the constructor, so helper.isVideoExistInDownloadMap and the RN list see
     * this same map.
     */
    private final ConcurrentMap<String, VideoBean> downloadMap; // 下载列表
    /**
     * Beans are compared by identity here, since VideoBean keeps Object's equals.
     */
    private final LinkedBlockingQueue<VideoBean> downloadQueue; // 下载队列
    /**
     * Read and written only inside synchronized (this) blocks in startDownload, so at most one
     * call runs the loop.
     */
    private volatile boolean isStartDownloading = false; // startDownload的开关
    private final VideoDownloadDBHelper dbHelper;
    private final VideoDownloadHelper helper;

    /**
     * Set by clearDownloader and never reset in this class, so once true no later startDownload
     * call downloads anything.
     */
    private volatile boolean downloaderIsCleared; // true表明不再下载

    public VideoDownloadManager(Context context, VideoDownloadHelper helper) {
        this.context = context;
        this.downloadMap = new ConcurrentHashMap<>();
        this.downloadQueue = new LinkedBlockingQueue<>();
        this.dbHelper = new VideoDownloadDBHelper(context);
        this.helper = helper;
        // helper gets the map, the database helper and the failure listener before the three
        // downloaders are built with it.
        helper.setParam(downloadMap, dbHelper, new VideoDownloadFailedListener());
        picDownloader = new PicDownloader(context, helper);
        rsyncPicDownloader = new RsyncPicDownloader(context, helper);
        videoDownloader = new VideoDownloader(context, helper);
    }

    /**
     * 清理下载器，之后不再下载。
     */
    public void clearDownloader() {
        rsyncPicDownloader.clear();
        videoDownloader.clear();

        // startDownload checks this at entry and before each bean, so a running loop stops once
        // the current video's latch is released.
        downloaderIsCleared = true;
    }

    /**
     * 删除指定视频的下载，包括取消该下载，然后将该视频在数据库、下载列表、本地的视频、图片文件删除。
     */
    public synchronized void deleteDownload(final String videoId, final Callback callback) {
        Log.d(TAG, "deleteDownload");

        // The lock only covers creating and starting this thread; the task itself runs after
        // deleteDownload has returned and released it.
        Runnable task = () -> {
            // 如果该视频正在下载则需要取消。
            VideoBean tempBean = downloadMap.get(videoId);
            // An unknown videoId gets 0 and changes nothing.
            if (tempBean == null) {
                if (callback != null) {
                    callback.invoke(0);
                }
                Log.e(TAG, "deleteDownload: bean == null, so return");
                return;
            }
            // The callback gets 1 before any deletion is done, so it reports 1 even if a later
            // step throws.
            if (callback != null) {
                callback.invoke(1);
            }

            // 取消下载，删除数据库数据
            int downloadState = tempBean.getDownloadState();
            if (downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PREPARING
                    || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PREPARED
                    || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING
                    || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PAUSE
                    || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_SEEK_COMPLETE) {
                // The downloader is cancelled before the database row and files are removed, so it
                // is not writing into a file being deleted. States 0, 5 (stopped: not the video the
                // downloader holds), 6 and 8 skip the cancel.
                videoDownloader.deleteDownload();
            }
            dbHelper.delete(tempBean);

            // 删除downloadMap中的该videoId的数据，删除本地的文件：视频、图片文件
            downloadMap.remove(videoId);
            // The video file is removed for every type, the picture only for types other than TF
            // and NAS.
            helper.deleteVideoFile(tempBean.getVideoDownloadPath());
            if (tempBean.getVideoType() != VideoDownloadConstant.TYPE_VIDEO_TF
                    && tempBean.getVideoType() != VideoDownloadConstant.TYPE_VIDEO_NAS) {
                helper.deletePicFile(tempBean.getPicDownloadPath());
            }

            // 从client发送过来的下载列表中删除该条数据
            JSONObject allDownloadListJson = helper.getAllDownloadListJson();
            if (allDownloadListJson != null) {
                // Client list entries are keyed by the bean's downloadTime as text, e.g. 12345
                // gives the key "12345".
                allDownloadListJson.remove(String.valueOf(tempBean.getDownloadTime()));
            }
        };

        Thread handlerThread = new Thread(task);
        // An exception ends this thread with a printed stack trace and leaves the remaining
        // deletion steps undone.
        handlerThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        handlerThread.start();
    }

    /**
     * Runs only while helper's init flag is false, then sets it and stores repId as the device id,
     * so a second call does nothing.
     */
    public void downloadListInit(final String repId) {
        Log.d(TAG, "downloadListInit: devId = " + repId
                + ", init = " + helper.isInit());

        if (helper.isInit()) {
            return;
        }
        helper.setInit(true);
        helper.setDevId(repId);

        // Both are emptied so only rows for repId are left after the reload.
        downloadMap.clear();
        downloadQueue.clear();
        for (VideoBean bean : dbHelper.query(repId)) {
            // 不是下载完成就重新加入下载列表，下载完成的则从数据库中删除。
            if (bean.getDownloadState() != VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE) {
                helper.deleteVideoFile(bean.getVideoDownloadPath()); // 删除本地的视频文件
                videoBeanInit(bean);
                prepareDownloadInMap(bean);
            } else {
                dbHelper.delete(bean);
                if (bean.getVideoType() != VideoDownloadConstant.TYPE_VIDEO_TF
                        && bean.getVideoType() != VideoDownloadConstant.TYPE_VIDEO_NAS) {
                    helper.deletePicFile(bean.getPicDownloadPath()); // 删除本地的图片文件
                }
            }
        }

        // RN gets the rebuilt list before any download starts.
        helper.sendDownloadListJsonToRN(downloadMap);

        if (!downloadQueue.isEmpty()) { // 队列不为空则开始下载
            // startDownload runs on this caller's thread and returns only when the queue is
            // drained or the downloader is cleared.
            startDownload();
        }
    }

    /**
     * 暂停下载指定videoId的下载。
     */
    public void pauseDownload(final String videoId, final Callback cb) {
        Log.d(TAG, "pauseDownload");

        VideoBean bean = downloadMap.get(videoId);
        if (bean == null) {
            if (cb != null) {
                cb.invoke(0);
            }
            return;
        }

        // 只有处于下载中的状态才可以暂停。
        int downloadState = bean.getDownloadState();
        Log.d(TAG, "pauseDownload: downloadState = " + downloadState);
        // videoDownloader.pauseDownload takes no bean, so it acts on whatever video the downloader
        // currently holds.
        if (downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PREPARING
                || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PREPARED
                || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING) {
            videoDownloader.pauseDownload();
            if (cb != null) {
                cb.invoke(1);
            }
        } else {
            if (cb != null) {
                cb.invoke(0);
            }
        }
    }

    /**
     * 添加准备下载列表、准备下载，视频在下载队列中进行下载。需要检查是否在downloadList中。
     */
    public synchronized void prepareDownload(VideoBean bean) {
        Log.d(TAG, "prepareDownload");

        if (bean == null) {
            return;
        }

        /*
         * 这里要考虑downloadList是否包含；
         * 不包含则写入数据库；
         * 包含则覆盖。
         */
        bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_INIT);
        // A known videoId keeps its row (update) and moves to the queue's tail; a new one gets a
        // row inserted and is appended.
        if (helper.isVideoExistInDownloadMap(bean.getVideoId())) {
            // 覆盖数据库，并移到队列末尾
            dbHelper.update(bean);
            // VideoBean does not override equals, so the instance already held in downloadMap for
            // this videoId is removed as well as this one.
            downloadQueue.remove(downloadMap.get(bean.getVideoId()));
            downloadQueue.remove(bean);
            downloadQueue.offer(bean);
        } else {
            dbHelper.insert(bean);
            downloadQueue.offer(bean);
        }
        // The map is updated after the queue, so the old instance for this videoId is replaced by
        // this one.
        downloadMap.put(bean.getVideoId(), bean);

        // 下载图片
        if (!bean.isPicIsDownloaded()) {
            if (bean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_TF
                    || bean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_NAS) {
                File file = new File(bean.getPicDownloadPath());
                // A missing or zero-length picture file goes to the rsync downloader; an existing
                // one marks the picture as downloaded and reports it with true.
                if (!file.exists() || file.length() == 0) {
                    rsyncPicDownloader.preparePicDownload(bean);
                } else {
                    bean.setPicIsDownloaded(true);
                    helper.updateDownloadState(context, bean, true);
                }
            } else {
                picDownloader.download(bean);
            }
        }

        // Reported with false on every call, after any picture handling above.
        helper.updateDownloadState(context, bean, false);
    }

    /**
     * 添加到下载列表，视频在下载队列中进行下载。不需要检查是否存在downloadList中。
     */
    public synchronized void prepareDownloadInMap(VideoBean bean) {
        Log.d(TAG, "prepareDownloadInMap");

        if (bean == null) {
            return;
        }

        // Unlike prepareDownload this always updates the database row and never inserts, so the
        // row must already exist.
        bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_INIT);

        dbHelper.update(bean);
        // Removing then offering moves this instance to the tail; if it was not queued, the remove
        // does nothing.
        downloadQueue.remove(bean);
        downloadQueue.offer(bean);
        downloadMap.put(bean.getVideoId(), bean);

        if (!bean.isPicIsDownloaded()) {
            if (bean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_TF
                    || bean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_NAS) {
                File file = new File(bean.getPicDownloadPath());
                if (!file.exists() || file.length() == 0) {
                    rsyncPicDownloader.preparePicDownload(bean);
                } else {
                    bean.setPicIsDownloaded(true);
                    helper.updateDownloadState(context, bean, true);
                }
            } else {
                picDownloader.download(bean);
            }
        }

        helper.updateDownloadState(context, bean, false);
    }

    /**
     * 恢复指定videoId的下载。
     */
    public void resumeDownload(String videoId, Callback cb) {
        Log.d(TAG, "resumeDownload");

        VideoBean bean = downloadMap.get(videoId);
        if (bean == null) {
            if (cb != null) {
                cb.invoke(0);
            }
            return;
        }

        // 只有暂停状态才可以恢复下载。
        int downloadState = bean.getDownloadState();
        Log.d(TAG, "resumeDownload: downloadState = " + downloadState);
        // Resume is accepted only from PAUSE; any other state, including DOWNLOADING, gets 0.
        if (downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PAUSE) {
            videoDownloader.resumeDownload();
            if (cb != null) {
                cb.invoke(1);
            }
        } else {
            if (cb != null) {
                cb.invoke(0);
            }
        }
    }

    /**
     * 开启视频下载。依次下载队列中的视频，直到队列为空或下载器被清理。
     */
    public void startDownload() {
        Log.d(TAG, "startDownload: isStartDownloading = " + isStartDownloading
                + ", downloaderIsCleared = " + downloaderIsCleared);

        if (downloaderIsCleared) {
            return;
        }

        // This runs before the running-loop guard, so every call starts the picture sync even when
        // it returns early.
        rsyncPicDownloader.startPicDownload(); // 开始同步下载图片
        synchronized (this) {
            // A second caller returns at once; the caller that sets the flag runs the whole loop
            // on its own thread.
            if (isStartDownloading) {
                // 避免重复执行
                return;
            }
            // The check and set are done together under the instance lock.
            isStartDownloading = true;
        }
        while (!downloadQueue.isEmpty() && !downloaderIsCleared) {
            VideoBean bean = downloadQueue.poll();

            // 这里存入downloadingBean是为了stopAllDownload的操作
            if (bean == null || !helper.isVideoExistInDownloadMap(bean.getVideoId())) {
                continue;
            }
            downloadingBean = bean;

            Log.d(TAG, "startDownload: videoType = " + bean.getVideoType()
                    + ", videoId = " + bean.getVideoId()
                    + ", downloadState = " + bean.getDownloadState());

            // 每次迭代都会创建一个唯一的CountDownLatch，等待videoDownloader结束该视频的下载。
            CountDownLatch downloadStop = new CountDownLatch(1);
            videoDownloader.prepareDownload(bean, downloadStop);
            try {
                // Blocks until the downloader counts the latch down; an interrupt is printed and
                // the loop goes on to the next bean.
                downloadStop.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            downloadingBean = null;
        }
        synchronized (this) {
            isStartDownloading = false;
        }
        // Beans queued while the flag was still true had their own startDownload calls return
        // early, so this check restarts the loop for them; each restart adds one level of
        // recursion.
        if (!downloadQueue.isEmpty() && !downloaderIsCleared) {
            startDownload();
        }
        Log.d(TAG, "startDownload: end");
    }

    /**
     * 一次性停止全部下载，同时清空downloadQueue。
     */
    public synchronized void stopAllDownload() {
        Log.d(TAG, "stopAllDownload");

        // The queue is cleared first so the running loop ends after the current video.
        downloadQueue.clear();
        VideoBean currentBean = downloadingBean;
        if (currentBean != null) {
            stopDownload(currentBean, null);
        }

        // On network loss every entry not already in ERROR is set to ERROR, then the list is sent
        // to RN once.
        if (helper.isNetLost()) {
            // 断网时修改所有视频的下载状态，并通知RN。
            for (Map.Entry<String, VideoBean> e : downloadMap.entrySet()) {
                final VideoBean tempBean = e.getValue();
                if (tempBean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_ERROR) {
                    continue;
                }
                tempBean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                downloadMap.put(tempBean.getVideoId(), tempBean);
            }
            helper.sendDownloadListJsonToRN(downloadMap);
        }
    }

    /**
     * 停止指定视频的下载。
     */
    public synchronized void stopDownload(VideoBean tempBean, Callback cb) {
        Log.d(TAG, "stopDownload");

        int downloadState = tempBean.getDownloadState();
        Log.d(TAG, "stopDownload: downloadState = " + downloadState);
        // PAUSE is included here but SEEK_COMPLETE is not; the callback gets 1 whatever the state.
        if (downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PREPARING
                || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PREPARED
                || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING
                || downloadState == VideoDownloadConstant.STATE_DOWNLOAD_PAUSE) {
            videoDownloader.stopDownload();
        }
        if (cb != null) {
            cb.invoke(1);
        }
    }

    public synchronized void videoBeanInit(VideoBean bean) {
        Log.d(TAG, "videoBeanInit");

        // Progress and size go to 0, so a requeued video is counted again from the start.
        bean.setLastDownloadState(-1);
        bean.setDownloadProgress(0);
        bean.setLastDownloadProgress(0);
        bean.setDownloadVideoSize(0);
        // picIsDownloaded is cleared only when the path is non-empty and the file is gone; an
        // empty or null path leaves it as it is.
        if (!TextUtils.isEmpty(bean.getPicDownloadPath())) {
            if (!new File(bean.getPicDownloadPath()).exists()) {
                bean.setPicIsDownloaded(false);
            }
        }
    }

    /**
     * Only the queue is cleared; the map, the database and the video in progress are untouched.
     */
    public void clearDownloadQueue() {
        downloadQueue.clear();
    }

    public VideoBean getBeanByIdFromMap(final String videoId) {
        return downloadMap.get(videoId);
    }

    public ConcurrentMap<String, VideoBean> getDownloadMap() {
        // This is the field itself, so changes made by callers show up in this manager.
        return downloadMap;
    }

    /**
     * 判断下载队列中是否还有视频。
     */
    public boolean isVideoDownloading() {
        // True while any bean waits in the queue or a video is being waited on in startDownload.
        return !downloadQueue.isEmpty() || downloadingBean != null;
    }

    public class VideoDownloadFailedListener implements VideoDownloadHelper.DownloadFailedListener {
        /**
         * The private constructor means only this class creates it, once, and hands it to helper.
         */
        private VideoDownloadFailedListener() {
        }

        @Override
        public void onFailed(final VideoBean bean) {
            Log.d(TAG, "VideoDownloadFailedListener onFailed");
            // A bean already deleted from the map is not retried.
            if (helper.isVideoExistInDownloadMap(bean.getVideoId())) {
                videoBeanInit(bean);
                prepareDownloadInMap(bean);
                // If a loop is running this returns at once and that loop takes the requeued bean;
                // otherwise the loop runs on the listener's thread.
                startDownload();
            }
        }
    }
}
