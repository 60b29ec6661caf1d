/*
 * Downloads one recorded video from a device over rsync and reports its state through the shared
 * VideoBean, the download helper and a notification. startDownload runs the whole job on the
 * caller's thread. It reads the device's rsync settings from the local database, asks a relay
 * server task on a separate thread for an address, waits for it, then pulls the file with MyRsync
 * while the inner callback records progress, errors and the final path on the bean. clear,
 * deleteDownload and stopDownload can run from other threads; they change the same bean's state,
 * and each later step of startDownload and each callback checks that state before writing. The
 * latch handed to startDownload is counted down in its finally block on every path.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.rsync;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ServerBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.task.RequestRelayServerTask;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.bean.RsyncBean;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.database.RsyncDBHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.base.BaseVideoDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadServiceHelper;

import com.lib.MyRsync;
import com.tencent.mars.xlog.Log;

import java.util.concurrent.CountDownLatch;

public class RsyncVideoDownloader implements BaseVideoDownloader {

    private static final String TAG = "RsyncVideoDownloader";

    private final Context context;

    private final VideoDownloadHelper downloadHelper;

    /**
     * Obtained from getInstance, so every downloader sends notifications through the same helper
     * object.
     */
    private final VideoDownloadServiceHelper serviceHelper;

    /**
     * Volatile so that cancelMyRsync, called from another thread, sees the instance that
     * startDownload created; it is set back to null after release, so a later cancel finds nothing
     * to cancel.
     */
    private volatile MyRsync myRsync;

    /**
     * The video currently handled by startDownload; the cancel methods and the callback read it
     * from other threads, hence volatile, and they do nothing while it is still null.
     */
    private volatile VideoBean bean;

    /**
     * Set by the callback's onError during pullFiles and read once pullFiles returns;
     * startDownload resets it before each pull.
     */
    private volatile boolean isRsyncError;

    /**
     * Set by onNotFound and used like isRsyncError to skip the completion step, since the callback
     * has already stored the failure state.
     */
    private volatile boolean isRsyncNotFound;

    private final RsyncDBHelper rsyncDBHelper;

    /**
     * 构造函数
     * @param context Context
     * @param downloadHelper VideoDownloadHelper
     */
    public RsyncVideoDownloader(Context context, VideoDownloadHelper downloadHelper) {
        this.context = context;
        // Each downloader builds its own database helper, used only to look up the device's rsync
        // settings by device id.
        this.rsyncDBHelper = new RsyncDBHelper(context);
        this.downloadHelper = downloadHelper;
        this.serviceHelper = VideoDownloadServiceHelper.getInstance();
    }

    /**
     * Whether the download has been stopped, deleted or cleared.
     * @param bean VideoBean
     * @return boolean
     */
    private synchronized boolean atCancelStatus(VideoBean bean) {
        // True when the state is any of the three cancel states; every state write in this class
        // is guarded by this check together with atDownloadMap.
        return bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_STOP
                || bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_DELETE
                || bean.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_CLEAR;
    }

    /**
     * 取消当前下载
     */
    @SuppressWarnings("all")
    private void cancelMyRsync() {
        Log.d(TAG, "cancelMyRsync");
        if (myRsync != null) {
            try {
                // Any exception from cancelling is printed and swallowed, so the state changes in
                // clear and deleteDownload still run.
                myRsync.cancelPull();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void clear() {
        Log.d(TAG, "clear");
        cancelMyRsync();
        if (bean != null) {
            // Only a download that is not already cancelled and is still in the map gets the CLEAR
            // state; unlike deleteDownload, no notification is sent and the state is not saved
            // through updateDownloadState.
            if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_CLEAR);
                downloadHelper.removeVideoFromDownloadMap(bean.getVideoId());
            }
        }
    }

    @Override
    public void deleteDownload() {
        Log.d(TAG, "deleteDownload");
        cancelMyRsync();
        if (bean != null) {
            if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                // The DELETE state is set before removal from the map, so a running startDownload
                // or callback that checks afterwards sees the cancel state and stops writing.
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_DELETE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                downloadHelper.removeVideoFromDownloadMap(bean.getVideoId());
            }
        }
    }

    @Override
    public void startDownload(VideoBean bean, String videoDownloadDir, CountDownLatch latch) {
        Log.d(TAG, "startDownload: start");
        String esVideoPath, relativePath, localStorePath, fileSavePath, devId, serverIp;
        int serverPort;
        this.bean = bean;
        String storageType = "";
        // Passed to pullFiles as it stands.
        int progressUpdateInterval = 103;
        try {
            // Returning here still reaches the finally block, so the caller's latch is released
            // even when nothing is downloaded.
            if (atCancelStatus(bean) || !atDownloadMap(bean)) {
                return;
            }
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_PREPARING);
            downloadHelper.updateDownloadState(context, bean, false);
            // Created before the checks below but handed to MyRsync only at the pull, where it
            // writes the outcome into bean and the two flags.
            RsyncResultHandleCallback rsyncResultHandle = new RsyncResultHandleCallback();

            devId = bean.getDevId();
            if (TextUtils.isEmpty(devId)) {
                Log.e(TAG, "startDownload: devId is empty, so return");
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                downloadHelper.updateDownloadState(context, bean, false);
                return;
            }

            RsyncBean rsyncBean = rsyncDBHelper.query(devId);
            if (rsyncBean == null) {
                Log.e(TAG, "startDownload: rsyncBean is empty, so return");
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                downloadHelper.updateDownloadState(context, bean, false);
                return;
            }

            ServerBean serverBean = new ServerBean();
            // Lets this thread block until RequestRelayServerTask has filled serverBean with the
            // relay address.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            RequestRelayServerTask requestRelayServerTask = new RequestRelayServerTask(countDownLatch, serverBean, devId,
                    rsyncBean.getDeviceAccessType());
            Thread requestRelayServerThread = new Thread(requestRelayServerTask);
            // 设置未捕获异常处理
            requestRelayServerThread.setUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            requestRelayServerThread.start();
            try {
                // If the wait is interrupted, the error state is written only when the download is
                // still active, and the method returns without pulling.
                countDownLatch.await();
            } catch (InterruptedException e) {
                if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                    bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                    }
                    downloadHelper.updateDownloadState(context, bean, false);
                    e.printStackTrace();
                }
                return;
            }
            serverIp = serverBean.getIp();
            serverPort = serverBean.getPort();
            // An empty IP or a port of 0 means no usable relay was obtained, for example when the
            // task leaves serverBean unchanged.
            if (TextUtils.isEmpty(serverIp) || serverPort == 0) {
                Log.e(TAG, "startDownload: serverIp or serverPort is invalid, so return");
                if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                    bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                    }
                    downloadHelper.updateDownloadState(context, bean, false);
                }
                return;
            }

            // Checked again because a stop, delete or clear may have arrived while waiting for the
            // relay server.
            if (atCancelStatus(bean) || !atDownloadMap(bean)) {
                return;
            }
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_PREPARED);
            downloadHelper.updateDownloadState(context, bean, false);
            esVideoPath = bean.getESVideoPath();
            if (TextUtils.isEmpty(esVideoPath)) {
                Log.e(TAG, "startDownload: esVideoPath is empty, so return");
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_URL_NOT_EXIST_ERROR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                downloadHelper.updateDownloadState(context, bean, false);
                return;
            }
            // Drops everything up to and including the first '/', so "abc/dir/v.mp4" becomes
            // "dir/v.mp4"; with no '/', indexOf gives -1 and the whole path is kept.
            relativePath = esVideoPath.substring(esVideoPath.indexOf('/') + 1);
            isRsyncNotFound = false;
            isRsyncError = false;
            // TF videos are pulled with storage type "usb" into the TF store path; every other
            // type uses "nas" and the NAS store path.
            if (bean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_TF) {
                storageType = "usb";
                localStorePath = rsyncBean.getLocalTFStorePath();
            } else {
                storageType = "nas";
                localStorePath = rsyncBean.getLocalNASStorePath();
            }
            // Built before the empty check below, but an empty localStorePath returns before this
            // value is used.
            fileSavePath = localStorePath + "/video_tmp.part";
            if (TextUtils.isEmpty(localStorePath)) {
                Log.e(TAG, "startDownload: localStorePath is empty, so return");
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                downloadHelper.updateDownloadState(context, bean, false);
                return;
            }
            myRsync = new MyRsync();
            myRsync.setLogLevel(MyRsync.Level.Fatal.ordinal());
            // Returns before the following lines run; by then the callback has either set a
            // download path on the bean or raised one of the two flags.
            myRsync.pullFiles(serverIp,
                    serverPort,
                    "rsync",
                    rsyncBean.getPassword(),
                    storageType,
                    devId,
                    relativePath,
                    localStorePath,
                    fileSavePath,
                    progressUpdateInterval,
                    rsyncResultHandle);
            // Released and cleared right after the pull so that a later cancelMyRsync does not act
            // on a released instance.
            myRsync.release();
            myRsync = null;

            // A cancel during the pull wins over any result; the cancelling method has already set
            // the final state.
            if (atCancelStatus(bean) || !atDownloadMap(bean)) {
                return;
            }
            if (isRsyncNotFound || isRsyncError) {
                return;
            }
            // Success is accepted only if onComplete stored a non-empty path; a pull that ends
            // without any callback result is reported as an error.
            if (TextUtils.isEmpty(bean.getVideoDownloadPath())) {
                Log.e(TAG, "startDownload: videoDownloadPath is empty, so return");
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                downloadHelper.updateDownloadState(context, bean, false);
                return;
            }
            // Progress is forced to 100 because the last onProgress value may be lower.
            bean.setDownloadProgress(100);
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 100);
            }
            downloadHelper.updateDownloadState(context, bean, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Any unexpected exception becomes an error state, unless the download was cancelled
            // or removed from the map in the meantime.
            if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                }
                downloadHelper.updateDownloadState(context, bean, false);
            }
        } finally {
            Log.d(TAG, "startDownload: end");
            // Runs on every exit path, including the early returns, so a caller waiting on the
            // latch is always released.
            latch.countDown();
        }
    }

    @Override
    public void pauseDownload() {

    }

    @Override
    public void resumeDownload() {

    }

    @Override
    public void stopDownload() {
        Log.d(TAG, "stopDownload");
        // Only marks the state STOP and saves it; the pull is not cancelled here, and the running
        // startDownload and callbacks stop reporting once they see the STOP state.
        if (bean != null && !atCancelStatus(bean) && atDownloadMap(bean)) {
            bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_STOP);
            downloadHelper.updateDownloadState(context, bean, false);
        }
    }

    @Override
    public void seekDownload(long seekPosition) {

    }

    @Override
    public void speedDownload(float downloadSpeed) {

    }

    /**
     * RsyncResultHandleCallback
     */
    public class RsyncResultHandleCallback implements MyRsync.RsyncCallback {

        /**
         * Private, so only this downloader creates it, once per startDownload call, and it writes
         * to the outer bean and flags.
         */
        private RsyncResultHandleCallback() {
        }

        @Override
        public void onComplete(String filePath) {
            Log.d(TAG, "RsyncResultHandleCallback: onComplete, filePath = " + filePath);
            // Only stores the path; the COMPLETE state is set by startDownload after pullFiles
            // returns.
            if (!TextUtils.isEmpty(filePath) && bean != null) {
                if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                    bean.setVideoDownloadPath(filePath);
                }
            }
        }

        @Override
        public void onError(String errorMsg) {
            Log.e(TAG, "RsyncResultHandleCallback: onError, error = " + errorMsg);
            // The flag is set even when the download was cancelled, so startDownload still skips
            // its completion step.
            isRsyncError = true;
            if (bean != null) {
                if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                    bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                    }
                    downloadHelper.updateDownloadState(context, bean, false);
                }
            }
        }

        @Override
        public void onNotFound() {
            Log.e(TAG, "RsyncResultHandleCallback: onNotFound");
            isRsyncNotFound = true;
            if (bean != null) {
                if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                    // Uses the not-found state, which differs from the general error state used by
                    // onError and the empty esVideoPath case.
                    bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_URL_NOT_FOUND_ERROR);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), 0);
                    }
                    downloadHelper.updateDownloadState(context, bean, false);
                }
            }
        }

        @Override
        public void onProgress(int allSize, int progress) {
            Log.d(TAG, "RsyncResultHandleCallback: onProgress, progress = " + progress);
            if (bean != null) {
                if (!atCancelStatus(bean) && atDownloadMap(bean)) {
                    // Each report moves the state to DOWNLOADING; updateDownloadState sits inside
                    // the SDK check, so below Android O only the bean is updated and nothing is
                    // saved.
                    bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_DOWNLOADING);
                    bean.setDownloadProgress(progress);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serviceHelper.sendNotification(context, bean.getDevId(), bean.getDownloadState(), progress);
                        downloadHelper.updateDownloadState(context, bean, false);
                    }
                }
            }
        }
    }

    /**
     * Whether the video is still in the download map.
     * @param bean VideoBean
     * @return boolean
     */
    private synchronized boolean atDownloadMap(VideoBean bean) {
        // Looks the video up by id in the helper's download map; clear and deleteDownload remove
        // the id, and after that every guarded step stops writing.
        return downloadHelper.isVideoExistInDownloadMap(bean.getVideoId());
    }
}
