/*
 * Tracks video downloads for one device and reports their state to the React Native side as JSON
 * events. setParam first supplies the shared download map, the database helper and the failure
 * listener. For each progress report, updateDownloadState checks whether anything changed, saves
 * it to the database and map, moves a finished file into the album, and then sends a status event
 * or calls the failure listener. A cached JSON of all downloads, keyed by download time, is built
 * by sendDownloadListJsonToRN and then patched by each status event.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.database.VideoDownloadDBHelper;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloadHelper {

    private static final String TAG = "VideoDownloadHelper";
    /**
     * Orders videos by getDownloadTime ascending, so the oldest download comes first in the list
     * JSON.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    private final Comparator<VideoBean> comparator = Comparator.comparingLong(VideoBean::getDownloadTime);
    /**
     * The cached list is written both by sendDownloadListJsonToRN and by
     * sendDownloadStateJsonToRN. Its keys are download times as strings.
     */
    private volatile JSONObject allDownloadListJson;
    private volatile ConcurrentMap<String, VideoBean> downloadMap;
    private volatile VideoDownloadDBHelper dbHelper;
    private volatile String devId;
    private volatile boolean init;
    /**
     * While false, the list and status events are not sent, though the cache is still updated.
     * Toast events ignore this flag.
     */
    private volatile boolean needDownloadJsonString;
    /**
     * While true, a changed state is still saved to the database and map, but neither a status
     * event nor the failure callback is fired.
     */
    private volatile boolean netLost;
    private volatile DownloadFailedListener downloadFailedListener;

    public interface DownloadFailedListener {
        public void onFailed(VideoBean videoBean);
    }

    public void deletePicFile(String path) {
        Log.d(TAG, "deletePicFile: pic path = " + path);
        // A null or empty path is a no-op. The result of File.delete is not checked, so a failed
        // delete passes silently.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
    public void deleteVideoFile(String path) {
        Log.d(TAG, "deleteVideoFile: video path = " + path);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public synchronized String getAllDownloadJsonString() {
        if (allDownloadListJson == null) {
            return null;
        }
        return allDownloadListJson.toString();
    }

    public synchronized JSONObject getDownloadStateJson(VideoBean video) {
        JSONObject jo = new JSONObject();
        // Only a video whose devId equals the helper's current devId is filled in; any other video
        // yields an empty JSON object.
        if (getDevId().equals(video.getDevId())) {
            try {
                jo.put("ts", video.getStartTime());
                jo.put("downloadTime", video.getDownloadTime());
                jo.put("videoSize", video.getDownloadVideoSize());
                jo.put("videoType", video.getVideoType());
                jo.put("state", video.getDownloadState());
                jo.put("progress", video.getDownloadProgress());
                jo.put("localPicPath", video.getPicDownloadPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    public synchronized boolean isVideoExistInDownloadMap(String videoId) {
        return downloadMap != null && downloadMap.get(videoId) != null;
    }

    public synchronized void removeVideoFromDownloadMap(String videoId) {
        if (downloadMap != null) {
            downloadMap.remove(videoId);
        }
    }

    public synchronized void sendDownloadListJsonToRN(ConcurrentMap<String, VideoBean> downloadMap) {
        // Sorting a copy of the entries leaves the shared map untouched while keys are built in
        // download-time order.
        List<Map.Entry<String, VideoBean>> list = new ArrayList<>(downloadMap.entrySet());
        Collections.sort(list, (Map.Entry<String, VideoBean> o1, Map.Entry<String, VideoBean> o2) ->
            comparator.compare(o1.getValue(), o2.getValue())
        );
        JSONObject jo = new JSONObject();
        for (Map.Entry<String, VideoBean> mapping : list) {
            VideoBean video = mapping.getValue();
            JSONObject item = getDownloadStateJson(video);
            try {
                // Videos with the same download time share one key, so the later one in sort order
                // replaces the earlier. For example, two videos at 12345 leave a single "12345"
                // entry.
                jo.put(String.valueOf(video.getDownloadTime()), item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cache is replaced even when no event is sent, so later status updates have a list to
        // patch.
        setAllDownloadListJson(jo);
        if (isNeedDownloadJsonString()) {
            Log.d(TAG, "sendDownloadListJsonToRN: json = " + jo);
            IOTCameraIJKModule2.sendEventToJs(VideoDownloadConstant.EVENT_GET_DOWNLOAD_LIST, jo.toString());
        }
    }

    public synchronized void sendDownloadStateJsonToRN(VideoBean video) {
        JSONObject jo = getDownloadStateJson(video);
        String json = jo.toString();
        if (isNeedDownloadJsonString()) {
            Log.d(TAG, "sendDownloadStateJsonToRN: json = " + json);
            IOTCameraIJKModule2.sendEventToJs(VideoDownloadConstant.EVENT_GET_DOWNLOAD_STATUS, json);
        }
        // Before the first list build the cache is null, and only the event above is sent.
        JSONObject allDownloadListJson = getAllDownloadListJson();
        if (allDownloadListJson == null) {
            return;
        }
        // A finished video leaves the cached list. For example, state 6 at download time 12345
        // removes key "12345", while any other state puts or replaces that key with the new JSON.
        if (video.getDownloadState() == VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE) {
            allDownloadListJson.remove(String.valueOf(video.getDownloadTime()));
        } else {
            try {
                allDownloadListJson.put(String.valueOf(video.getDownloadTime()), jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "update allDownloadListJson = " + allDownloadListJson);
    }


    public synchronized void sendDownloadToastJsonToRN(VideoBean video, int toastType) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("videoType", video.getVideoType());
            jo.put("toastType", toastType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String json = jo.toString();
        Log.d(TAG, "sendDownloadToastJsonToRN: json = " + json);
        IOTCameraIJKModule2.sendEventToJs(VideoDownloadConstant.EVENT_GET_DOWNLOAD_TOAST, json);
    }

    /**
     * Unlike most methods here, this is not synchronized. It must run before updateDownloadState,
     * which otherwise finds a null map and only logs.
     */
    public void setParam(ConcurrentMap<String, VideoBean> downloadMap, VideoDownloadDBHelper dbHelper, DownloadFailedListener downloadFailedListener) {
        this.downloadMap = downloadMap;
        this.dbHelper = dbHelper;
        this.downloadFailedListener = downloadFailedListener;
    }

    public void updateDownloadState(Context context, VideoBean video, boolean stateChanged) {
        // The failed listener runs after this helper's lock is released: it takes the download manager's
        // lock, which prepareDownloadInMap holds while it calls in here.
        if (updateDownloadStateLocked(context, video, stateChanged) && downloadFailedListener != null) {
            downloadFailedListener.onFailed(video);
        }
    }

    /** Returns true when the listener is to hear of a failed download. */
    private synchronized boolean updateDownloadStateLocked(Context context, VideoBean video, boolean stateChanged) {
        boolean failed = false;
        String videoId = video.getVideoId();
        if (downloadMap != null && downloadMap.get(videoId) != null) {
            int state = video.getDownloadState();
            int lastState = video.getLastDownloadState();
            int curProgress = video.getDownloadProgress();
            int lastProgress = video.getLastDownloadProgress();
            Log.d(TAG, "updateDownloadState: videoId = " + videoId
                    + ", downloadState = " + state + ", lastDownloadState = " + lastState
                    + ", downloadProgress = " + curProgress
                    + ", lastDownloadProgress = " + lastProgress
                    + ", downloadVideoSize = " + video.getDownloadVideoSize());
            // Only a change of state or progress, or a forced stateChanged, goes on. For example,
            // progress staying at 40 in the same state with stateChanged false writes and sends
            // nothing.
            if (lastState != state || lastProgress != curProgress || stateChanged) {
                // Saving the current values as the last ones means the same report repeated next
                // time is skipped by the check above.
                video.setLastDownloadState(state);
                video.setLastDownloadProgress(curProgress);
                dbHelper.update(video);
                downloadMap.put(videoId, video);
                if (state == VideoDownloadConstant.STATE_DOWNLOAD_COMPLETE) {
                    dbHelper.delete(video);
                    downloadMap.remove(videoId);
                    // 移动文件到相册
                    File oriVideoFile = new File(video.getVideoDownloadPath());
                    // File.length returns 0 both for an empty file and for a missing one. In
                    // either case the file is deleted instead of moved.
                    if (oriVideoFile.length() == 0) {
                        deleteVideoFile(video.getVideoDownloadPath());
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // The album file is named from the download time, e.g. 12345.mp4.
                            // Devices below Android Q take the pre-Q move path.
                            FileUtil.moveVideoToAlbumBeforeQ(context, getDevId(), video.getDownloadTime() + ".mp4", oriVideoFile);
                        } else {
                            FileUtil.moveVideoToAlbumAfterQ(context, getDevId(), video.getDownloadTime() + ".mp4", oriVideoFile);
                        }
                    }
                    // The picture file is kept for TF and NAS videos and deleted for every other
                    // type.
                    if (video.getVideoType() != VideoDownloadConstant.TYPE_VIDEO_TF
                            && video.getVideoType() != VideoDownloadConstant.TYPE_VIDEO_NAS) {
                        deletePicFile(video.getPicDownloadPath());
                    }
                }
                if (!isNetLost()) {
                    if (state == VideoDownloadConstant.STATE_DOWNLOAD_ERROR) {
                        failed = true;
                    } else {
                        // For a finished video this also removes its key from the cached list.
                        sendDownloadStateJsonToRN(video);
                    }
                }
            }
            Log.d(TAG, "updateDownloadState: downloadMap.size() = " + downloadMap.size());
        } else {
            if (downloadMap == null) {
                Log.e(TAG, "updateDownloadState: downloadMap is null, so return");
            } else {
                Log.e(TAG, "updateDownloadState: " + videoId + " is not existed in downloadMap, so return");
            }
        }
        return failed;
    }

    public synchronized JSONObject getAllDownloadListJson() {
        return allDownloadListJson;
    }

    public String getDevId() {
        return devId;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isNeedDownloadJsonString() {
        return needDownloadJsonString;
    }

    public boolean isNetLost() {
        return netLost;
    }

    /**
     * Not synchronized, but the field is volatile, so the next reader sees the new object.
     */
    public void setAllDownloadListJson(JSONObject allDownloadListJson) {
        this.allDownloadListJson = allDownloadListJson;
    }

    /**
     * The devId set here decides which videos getDownloadStateJson fills in, and it is passed to
     * FileUtil as the album target.
     */
    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public void setNeedDownloadJsonString(boolean needDownloadJsonString) {
        this.needDownloadJsonString = needDownloadJsonString;
    }

    public void setNetLost(boolean netLost) {
        this.netLost = netLost;
    }
}
