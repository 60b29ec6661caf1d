/*
 * Bridges download requests from React Native to a VideoDownloadManager, running each request as a
 * Runnable on the shared download pool from ThreadPoolUtil. Most requests go through
 * downloadOperation, which parses a JSON object whose values each describe one video. It turns
 * each value into a VideoBean and dispatches on an operation code, either to the manager or to a
 * toast sent through the helper. Start, stop and delete requests build video ids the same way, so
 * a later request finds the bean an earlier one stored.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoToken;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadManager;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.netstate.VideoDownloadNetStateHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.netstate.listener.VideoDownloadNetStateListener;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class VideoDownloadUtil {
    private static final String TAG = "VideoDownloadUtil";

    private final Context context;
    private final VideoDownloadManager manager;
    private final VideoDownloadHelper helper;
    private final VideoDownloadNetStateHelper netStateHelper;

    /**
     * Operation codes for downloadOperation. Start and restart build full beans with paths via
     * getDownloadBean; the others build only an id bean via getStopOrDeleteBean.
     */
    private static final int OP_START = 1;
    private static final int OP_RESTART = 2;
    private static final int OP_STOP = 3;
    private static final int OP_DELETE = 4;
    public static final int OP_DELETE_ALL = 5;

    private static final String DEFAULT_ALARM_OR_CLOUD_VIDEO_API = "/api/v3/get-play-url";

    /**
     * The manager and the network listener share the same helper. The listener is registered here
     * and stays registered until clear.
     */
    public VideoDownloadUtil(Context context, VideoDownloadHelper helper) {
        this.context = context;
        this.manager = new VideoDownloadManager(context, helper);
        this.helper = helper;
        this.netStateHelper = new VideoDownloadNetStateHelper(context, new VideoDownloadNetStateListener(manager, helper));
        netStateHelper.register();
    }

    /**
     * Synchronized on this instance, so pool threads running operations for the same object pass
     * through here one at a time. Empty params return at once with no callback invoked. One
     * exception catch wraps the whole loop, so a malformed entry skips every key after it.
     */
    private synchronized void downloadOperation(final String params, final int operationCode, Callback callback) {
        Log.d(TAG, "downloadOperation: params = " + params);
        Log.d(TAG, "downloadOperation: operation = " + operationCode);

        if (TextUtils.isEmpty(params)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(params);
            Iterator<String> it = jsonObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject json = jsonObj.getJSONObject(key);
                VideoBean bean = operationCode == OP_START || operationCode == OP_RESTART
                        ? getDownloadBean(json) : getStopOrDeleteBean(json);
                switch (operationCode) {
                    case OP_START:
                        // On start, a video already in the download map is not prepared again;
                        // instead the helper is told with code 0.
                        if (!helper.isVideoExistInDownloadMap(bean.getVideoId())) {
                            manager.prepareDownload(bean);
                        } else {
                            helper.sendDownloadToastJsonToRN(bean, 0);
                        }
                        break;

                    case OP_RESTART:
                        // Restart prepares the bean even if it is already in the map. Only the
                        // first entry's state reaches the callback, because the callback is nulled
                        // after use.
                        manager.prepareDownload(bean);
                        if (callback != null) {
                            callback.invoke(helper.getDownloadStateJson(bean).toString());
                            callback = null;
                        }
                        break;

                    case OP_STOP:
                        if (helper.isVideoExistInDownloadMap(bean.getVideoId())) {
                            // The stored bean from the map is passed, not the id-only bean built
                            // here. The callback goes with the first video found, and later videos
                            // are stopped with a null callback.
                            manager.stopDownload(manager.getBeanByIdFromMap(bean.getVideoId()), callback);
                            callback = null;
                        } else {
                            if (callback != null) {
                                callback.invoke(0);
                                // the callback may only be invoked once
                                callback = null;
                            }
                            helper.sendDownloadToastJsonToRN(bean, 1);
                        }
                        break;

                    case OP_DELETE:
                        if (helper.isVideoExistInDownloadMap(bean.getVideoId())) {
                            // The callback goes with the first video found in the map, and later
                            // ones get null. If params lists no stored video, the callback is
                            // never invoked.
                            manager.deleteDownload(bean.getVideoId(), callback);
                            callback = null;
                        } else {
                            helper.sendDownloadToastJsonToRN(bean, 2);
                        }
                        break;

                    case OP_DELETE_ALL:
                        if (helper.isVideoExistInDownloadMap(bean.getVideoId())) {
                            manager.deleteDownload(bean.getVideoId(), null);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a video already in the map, reuses the stored bean and resets its progress and state for
     * a new run; otherwise builds a new bean from the token. The id is devId, an underscore, then
     * the number from getVideoId. For example, device D with type 2 gives D_2 followed by 14
     * date-time digits.
     */
    private synchronized VideoBean getDownloadBean(JSONObject json) {
        Log.d(TAG, "getDownloadBean: json = " + json.toString());

        VideoBean bean;
        VideoToken token = VideoHelper.getVideoToken(json);
        String ectFolderName = token.getDevId();

        String albumPath = FileUtil.getAlbumPath(ectFolderName);
        File albumDirFile = new File(albumPath);
        if (!albumDirFile.exists()) {
            albumDirFile.mkdirs();
        }

        // This device's downloads go into a download folder under its cache path, with files named
        // by currentTime. A time of 1234567 gives 1234567.mp4 and 1234567.jpg there.
        String videoPath = FileUtil.getCachePath(context, ectFolderName) + "download" + File.separator;
        File videoDirFile = new File(videoPath);
        if (!videoDirFile.exists()) {
            videoDirFile.mkdirs();
        }

        long currentTime = System.currentTimeMillis();
        String videoId = token.getDevId() + "_" + getVideoId(token.getVideoStartTime(), token.getVideoType());
        if (helper.isVideoExistInDownloadMap(videoId)) {
            // Download the video again
            Log.d(TAG, "getDownloadBean: download the video again");
            bean = manager.getBeanByIdFromMap(videoId);
            // The list JSON is keyed by download time, so the old entry is removed under the old
            // time before setDownloadTime replaces it.
            JSONObject existingJson = helper.getAllDownloadListJson();
            if (existingJson != null) {
                existingJson.remove(String.valueOf(bean.getDownloadTime()));
            }
            bean.setVideoDownloadPath(null);
            bean.setDownloadTime(currentTime);
            bean.setLastDownloadState(-1);
            bean.setDownloadProgress(0);
            bean.setLastDownloadProgress(0);
            bean.setDownloadVideoSize(0L);
            // Types 1 and 3 keep the null video path set above. Other types get a fresh file path,
            // and their picture path is replaced only if the picture was not already downloaded.
            if (bean.getVideoType() != 1 && bean.getVideoType() != 3) {
                bean.setVideoDownloadPath(videoPath + currentTime + ".mp4");
                if (!bean.isPicIsDownloaded()) {
                    bean.setPicDownloadPath(videoPath + currentTime + ".jpg");
                }
            }
        } else {
            // The first time to download a video
            Log.d(TAG, "getDownloadBean: first time downloading video");
            bean = new VideoBean();
            bean.setDevId(token.getDevId());
            bean.setVideoId(videoId);
            bean.setVideoType(token.getVideoType());
            bean.setDownloadTime(currentTime);
            bean.setLastDownloadState(-1);
            bean.setStartTime(token.getVideoStartTime());
            bean.setUrlType(token.getUrlType());

            // Types other than 1 and 3 get local mp4 and jpg paths, a URL interface (the default
            // API path when the token has none) and the token's picture encryption settings. Types
            // 1 and 3 instead store the token's video path and reuse the picture URL as the
            // picture path.
            if (bean.getVideoType() != 1 && bean.getVideoType() != 3) {
                bean.setVideoDownloadPath(videoPath + currentTime + ".mp4");
                bean.setUrlInterface(TextUtils.isEmpty(token.getUrlInterface())
                        ? DEFAULT_ALARM_OR_CLOUD_VIDEO_API : token.getUrlInterface());
                bean.setPicUrl(token.getPicUrl());
                bean.setPicDownloadPath(videoPath + currentTime + ".jpg");
                bean.setPicEncryptMode(token.getPicEncryptMethod());
                bean.setPicSessionKey(token.getPicSessionKey());
            } else {
                bean.setESVideoPath(token.getVideoPath());
                bean.setPicUrl(token.getPicUrl());
                bean.setPicDownloadPath(token.getPicUrl());
            }
            bean.setEthMac(token.getEthMac());
        }

        Log.d(TAG, "====================== getDownloadBean: videoParams ======================");
        Log.d(TAG, "devId = " + bean.getDevId());
        Log.d(TAG, "videoId = " + bean.getVideoId());
        Log.d(TAG, "videoType = " + bean.getVideoType());
        Log.d(TAG, "videoDownloadPath = " + bean.getVideoDownloadPath());
        Log.d(TAG, "esVideoPath = " + bean.getESVideoPath());
        Log.d(TAG, "downloadTime = " + bean.getDownloadTime());
        Log.d(TAG, "lastDownloadStatus = " + bean.getLastDownloadState());
        Log.d(TAG, "ts = " + bean.getStartTime());
        Log.d(TAG, "urlType = " + bean.getUrlType());
        Log.d(TAG, "urlInterface = " + bean.getUrlInterface());
        Log.d(TAG, "ethMac = " + bean.getEthMac());
        Log.d(TAG, "picUrl = " + bean.getPicUrl());
        Log.d(TAG, "picDownloadPath = " + bean.getPicDownloadPath());
        Log.d(TAG, "picEncryptMode = " + bean.getPicEncryptMode());
        // The log records only whether a session key is present, never its value.
        Log.d(TAG, "picSessionKey = " + (bean.getPicSessionKey() != null ? "***" : "null"));
        Log.d(TAG, "picIsDownloaded = " + bean.isPicIsDownloaded());
        Log.d(TAG, "==========================================================================");

        return bean;
    }

    /**
     * Sets only the video id and device id, using the same formula as getDownloadBean, so the id
     * matches the key a started download was stored under.
     */
    private synchronized VideoBean getStopOrDeleteBean(JSONObject json) {
        Log.d(TAG, "getStopOrDeleteBean: json = " + json.toString());

        VideoBean bean = new VideoBean();
        VideoToken token = VideoHelper.getVideoToken(json);
        bean.setVideoId(token.getDevId() + "_" + getVideoId(token.getVideoStartTime(), token.getVideoType()));
        bean.setDevId(token.getDevId());

        Log.d(TAG, "==================== getStopOrDeleteBean: videoParams ====================");
        Log.d(TAG, "videoId = " + bean.getVideoId());
        Log.d(TAG, "devId = " + bean.getDevId());
        Log.d(TAG, "==========================================================================");

        return bean;
    }

    /**
     * Formats the start time as yyyyMMddHHmmss in the device's default time zone and puts the type
     * digits in front before parsing. Type 3 gives 3 then 14 digits. Type 0 gives a leading 0 that
     * parseLong drops, leaving 14 digits.
     */
    private synchronized long getVideoId(long videoStartTime, int videoType) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // type 0 start times are in seconds
        String formattedDateTime = sdf.format(new Date(videoType == 0 ? videoStartTime * 1000L : videoStartTime));
        Log.d(TAG, "formattedDateTime = " + formattedDateTime);
        return Long.parseLong(videoType + formattedDateTime);
    }

    /**
     * Running downloads are stopped before the downloader is cleared. In every case the list JSON
     * is dropped and the network listener unregistered, so the instance gets no network events
     * until register is called again.
     */
    public void clear(boolean clearDownloader) {
        Log.d(TAG, "clear: needClearDownloader = " + clearDownloader);
        if (manager.isVideoDownloading()) {
            manager.stopAllDownload();
        }
        if (clearDownloader) {
            manager.clearDownloader();
        }
        helper.setAllDownloadListJson(null);
        netStateHelper.unregister();
    }

    public void delete(final String params, final Callback callback) {
        Log.d(TAG, "delete");

        // Like the other request methods, this returns at once and the work runs later on the
        // shared download pool. If execute throws, the exception is printed and the same runnable
        // is passed to remove.
        BaseThreadPool executor = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> downloadOperation(params, OP_DELETE, callback);
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            executor.remove(runnable);
        }
    }

    public void deleteAll(final String params, final Callback callback) {
        Log.d(TAG, "deleteAll");

        BaseThreadPool executor = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            // The queue is emptied before the listed videos are deleted. The callback then gets 1
            // after the loop, even if an entry failed to parse.
            manager.clearDownloadQueue();
            downloadOperation(params, OP_DELETE_ALL, callback);
            callback.invoke(1);
            // clear(false) keeps the downloader but also unregisters the network listener, which
            // is registered again.
            clear(false);
            netStateHelper.register();
        };
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            executor.remove(runnable);
        }
    }

    public void initDownloadList(final String params) {
        Log.d(TAG, "initDownloadList");

        BaseThreadPool executor = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> manager.downloadListInit(params);
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            executor.remove(runnable);
        }
    }

    public void restart(final String params, final Callback callback) {
        Log.d(TAG, "restart");

        BaseThreadPool executor = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            downloadOperation(params, OP_RESTART, callback);
            manager.startDownload();
        };
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            executor.remove(runnable);
        }
    }

    public void start(final String params) {
        Log.d(TAG, "start");

        BaseThreadPool executor = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            downloadOperation(params, OP_START, null);
            // The full download map is sent to React Native after the new beans are prepared and
            // before downloading starts. This happens even when params was empty.
            helper.sendDownloadListJsonToRN(manager.getDownloadMap());
            manager.startDownload();
        };
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            executor.remove(runnable);
        }
    }

    public void stop(final String params, final Callback callback) {
        Log.d(TAG, "stop");

        BaseThreadPool executor = ThreadPoolUtil.getMyDownloadThreadPool();
        // Stop runs entirely inside downloadOperation, where the callback may receive 0 when a
        // listed video is not in the map.
        Runnable runnable = () -> downloadOperation(params, OP_STOP, callback);
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            executor.remove(runnable);
        }
    }

}
