/*
 * Batches thumbnail pictures of queued videos and pulls them from each device with rsync, using a
 * server address obtained from a relay server. preparePicDownload queues a bean and indexes it by
 * picUrl. startPicDownload starts one worker thread, which drains the queue in rounds and groups
 * beans by device id and video type. Pictures already on disk are copied straight to each bean's
 * download path; the rest are pulled per group, and every path the rsync callback reports is
 * copied to its bean's download path. clear cancels a running pull, empties the queue and map, and
 * sets a flag that the worker checks between groups; nothing in this class sets that flag back.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.pic;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ServerBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.task.RequestRelayServerTask;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.bean.RsyncBean;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.database.RsyncDBHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;

import com.lib.MyRsync;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class RsyncPicDownloader {
    private static final String TAG = "RsyncPicDownloader";
    private final LinkedBlockingQueue<VideoBean> picDownloadQueue;
    private final ConcurrentMap<String, VideoBean> picDownloadMap;
    private final Context context;
    private volatile MyRsync myRsync;
    private final RsyncDBHelper rsyncDBHelper;
    private final VideoDownloadHelper videoDownloadHelper;
    private volatile boolean isStartDownloading;
    private volatile boolean downloaderIsCleared;

    public RsyncPicDownloader(Context context, VideoDownloadHelper videoDownloadHelper) {
        this.context = context;
        this.picDownloadQueue = new LinkedBlockingQueue<>();
        this.picDownloadMap = new ConcurrentHashMap<>();
        this.rsyncDBHelper = new RsyncDBHelper(context);
        this.videoDownloadHelper = videoDownloadHelper;
    }

    public static class RsyncResultHandleCallback implements MyRsync.RsyncCallback {
        private final List<String> downloadedPics;

        /**
         * The list belongs to one group's pull, and onComplete appends each finished path to it.
         */
        private RsyncResultHandleCallback(List<String> downloadedPics) {
            this.downloadedPics = downloadedPics;
        }

        @Override
        public void onProgress(int transferPercent, int progressPercent) {
        }

        @Override
        public void onNotFound() {
        }

        @Override
        public void onComplete(String path) {
            Log.d(TAG, "RsyncResultHandleCallback: onComplete, " + path + " is downloaded");
            downloadedPics.add(path);

        }

        @Override
        public void onError(String error) {
            Log.d(TAG, "RsyncResultHandleCallback: onError, error = " + error);

        }
    }

    /**
     * Copies only when FileUtil.createNewFile reports success for the destination, in 1 MiB chunks
     * until read returns -1. IO errors are printed and not passed on.
     */
    private void copyPicToCache(String srcFileName, String desFileName) {
        if (!FileUtil.createNewFile(desFileName)) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(desFileName);
             FileInputStream fis = new FileInputStream(srcFileName)) {
            byte[] buffer = new byte[1024 * 1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the last three path segments, e.g. "/a/b/c/d/e.jpg" gives first=8, second=6, third=4
     * and returns "c/d/e.jpg". With fewer slashes the lookups return -1 and the whole string is
     * returned.
     */
    private String extractPicPath(String picFullName) {
        int firstSlashIndex = picFullName.lastIndexOf("/");
        int secondSlashIndex = picFullName.lastIndexOf("/", firstSlashIndex - 1);
        int thirdSlashIndex = picFullName.lastIndexOf("/", secondSlashIndex - 1);
        return picFullName.substring(thirdSlashIndex + 1);
    }

    public void clear() {
        Log.d(TAG, "clear");
        if (myRsync != null) {
            try {
                // The worker keeps myRsync set only while a pull runs, so this stops the pull that
                // is in flight.
                myRsync.cancelPull();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!picDownloadQueue.isEmpty()) {
            picDownloadQueue.clear();
        }
        if (!picDownloadMap.isEmpty()) {
            picDownloadMap.clear();
        }
        downloaderIsCleared = true;
    }

    /**
     * Synchronized with startPicDownload, so a bean is never queued while a start check is halfway
     * through.
     */
    public synchronized void preparePicDownload(VideoBean video) {
        picDownloadQueue.offer(video);
        picDownloadMap.put(video.getPicUrl(), video);
    }

    public synchronized void startPicDownload() {
        if (picDownloadQueue.isEmpty()) {
            return;
        }
        Log.d(TAG, "startPicDownload: isStartDownloading = " + isStartDownloading);

        // Only one worker may run at a time; beans added while it runs are picked up by its next
        // round.
        if (isStartDownloading) {
            return;
        }
        isStartDownloading = true;

        Runnable task = () -> {
            while (!picDownloadQueue.isEmpty() && !downloaderIsCleared) {
                List<VideoBean> batchVideoList = new ArrayList<>();
                // drainTo takes everything queued so far, and beans offered during this round wait
                // for the next loop check.
                picDownloadQueue.drainTo(batchVideoList);

                Map<String, List<String>> deviceDownloadPicMap = new HashMap<>();
                for (VideoBean video : batchVideoList) {
                    // Combining devId and videoType makes each group map to one rsync source and
                    // module; the split below recovers both parts.
                    String currentKey = video.getDevId() + "_" + video.getVideoType();
                    if (!deviceDownloadPicMap.containsKey(currentKey)) {
                        deviceDownloadPicMap.put(currentKey, new ArrayList<>());
                    }
                    List<String> needDownloadPics = deviceDownloadPicMap.get(currentKey);
                    String picUrl = video.getPicUrl();
                    if (needDownloadPics == null) {
                        continue;
                    }

                    // picUrl is treated as a local file path, and a non-empty file there is copied
                    // instead of being pulled.
                    File file = new File(picUrl);
                    if (file.exists() && file.length() != 0) {
                        // 相同文件已存在，无需重新下载
                        copyPicToCache(picUrl, video.getPicDownloadPath());
                        video.setPicIsDownloaded(true);
                        videoDownloadHelper.updateDownloadState(context, video, true);
                        Log.d(TAG, "startPicDownload: " + picUrl + " is downloaded");
                        continue;
                    }

                    // rsync is asked for the three-segment relative name, not the full path.
                    String picFullName = extractPicPath(picUrl);
                    needDownloadPics.add(picFullName);
                }

                for (Map.Entry<String, List<String>> entry : deviceDownloadPicMap.entrySet()) {
                    if (downloaderIsCleared) {
                        // 下载器已被清理，需要中断这次下载任务
                        isStartDownloading = false;
                        Log.e(TAG, "startPicDownload: downloader is cleared, so return");
                        Log.d(TAG, "startPicDownload: end");
                        return;
                    }
                    String deviceInfo = entry.getKey();
                    String[] deviceInfoList = deviceInfo.split("_");
                    String devId = deviceInfoList[0];
                    int videoType = Integer.parseInt(deviceInfoList[1]);
                    List<String> needDownloadPics = entry.getValue();
                    // A group is empty when every one of its pictures was already found locally.
                    if (needDownloadPics.isEmpty()) {
                        // 不存在需要下载的图片
                        Log.d(TAG, "startPicDownload: needDownloadPics is empty, so skip " + deviceInfo);
                        continue;
                    }
                    RsyncBean rsyncBean = rsyncDBHelper.query(devId);
                    if (rsyncBean == null) {
                        Log.e(TAG, "startPicDownload: rsyncBean is empty, so skip " + deviceInfo);
                        continue;
                    }
                    // 访问中继服务器，获取服务器地址及端口
                    ServerBean relayServer = new ServerBean();
                    // The latch and relayServer are handed to RequestRelayServerTask; await blocks
                    // this worker until the latch is counted down, and relayServer's ip and port
                    // are read afterwards.
                    CountDownLatch latch = new CountDownLatch(1);
                    RequestRelayServerTask requestTask = new RequestRelayServerTask(latch, relayServer, devId,
                            rsyncBean.getDeviceAccessType());

                    Thread t = new Thread(requestTask);
                    t.setUncaughtExceptionHandler((t1, e) -> e.printStackTrace());
                    // 启动线程，获取中继服务器相关信息
                    t.start();
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        // The started flag is cleared here so that a later startPicDownload can
                        // launch a new worker.
                        isStartDownloading = false;
                        e.printStackTrace();
                        Log.d(TAG, "startPicDownload: end");
                        return;
                    }

                    // Checked again because clear may have been called while the worker was
                    // waiting on the relay request.
                    if (downloaderIsCleared) {
                        // 下载器已被清理，需要中断这次下载任务
                        isStartDownloading = false;
                        Log.e(TAG, "startPicDownload: downloader is cleared, so return");
                        Log.d(TAG, "startPicDownload: end");
                        return;
                    }

                    String serverIp = relayServer.getIp();
                    int serverPort = relayServer.getPort();
                    // Skipped groups leave their beans in picDownloadMap, still not marked as
                    // downloaded.
                    if (TextUtils.isEmpty(serverIp) || serverPort == 0) {
                        Log.e(TAG, "startPicDownload: serverIp or serverPort is invalid, so skip " + deviceInfo);
                        continue;
                    }
                    String localStorePath;
                    String module;
                    // TF videos use the TF store path with module "usb"; any other type uses the
                    // NAS path with "nas".
                    if (videoType == VideoDownloadConstant.TYPE_VIDEO_TF) {
                        localStorePath = rsyncBean.getLocalTFStorePath();
                        module = "usb";
                    } else {
                        localStorePath = rsyncBean.getLocalNASStorePath();
                        module = "nas";
                    }
                    if (TextUtils.isEmpty(localStorePath)) {
                        Log.e(TAG, "startPicDownload: localStorePath is empty, so skip " + deviceInfo);
                        continue;
                    }
                    List<String> downloadedPics = new ArrayList<>();
                    // Kept in the volatile field so that clear() on another thread can call
                    // cancelPull on it.
                    myRsync = new MyRsync();
                    try {
                        myRsync.setLogLevel(MyRsync.Level.Fatal.ordinal());
                        // Every picture of the group goes into one pull as a comma-joined list,
                        // and the temporary file sits under the local store path.
                        myRsync.pullFiles(serverIp, serverPort, "rsync", rsyncBean.getPassword(),
                                module, devId, String.join(",", needDownloadPics),
                                localStorePath, localStorePath + "/pic_tmp.part",
                                104, new RsyncResultHandleCallback(downloadedPics));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myRsync.release();
                    // Cleared after release, so clear() skips cancelPull once this pull is over.
                    myRsync = null;

                    for (String picUrl : downloadedPics) {
                        // The lookup succeeds only when the reported path equals a bean's picUrl,
                        // the key used in preparePicDownload. The entry is removed either way.
                        VideoBean video = picDownloadMap.get(picUrl);
                        if (video != null) {
                            copyPicToCache(picUrl, video.getPicDownloadPath());
                            video.setPicIsDownloaded(true);
                            videoDownloadHelper.updateDownloadState(context, video, true);
                        }
                        picDownloadMap.remove(picUrl);
                    }
                }
            }
            // The flag has to be false before the call below, or startPicDownload would return at
            // its started check. That call returns at once if the queue is empty.
            isStartDownloading = false;
            Log.d(TAG, "startPicDownload: end");
            // Beans queued after the last queue check are handed to a new worker.
            if (!downloaderIsCleared) {
                startPicDownload();
            }
        };

        Thread t = new Thread(task);
        t.setUncaughtExceptionHandler((t1, e) -> e.printStackTrace());
        t.start();
    }
}
