/*
 * Keeps "autoBackup" records for images and videos in line with the device media library.
 * scanImagesAndVideos first checks stored image and video records against the library by media id
 * and deletes records whose item is no longer found, unless they are already DELETED. It then
 * queries every image and every video and builds a record for each item that has all the needed
 * fields. The records for each type go to the database in one batch. Items whose path lies under
 * "/nas/upload/" or under the folder where NAS downloads are saved are skipped.
 */
package com.talletia.smarthome.nas.scan;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;
import com.talletia.smarthome.nas.media.MediaManager;
import com.talletia.smarthome.nas.task.DownloadTask;
import com.talletia.smarthome.nas.util.NasUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaScanUtil {
    public static final String TAG = "MediaScanUtil";
    public static final int BATCH_SIZE = 500;
    /** The folder DownloadTask saves NAS files in: Download/NAS/<account>/... */
    public static final String DOWNLOADED_FROM_NAS = "/" + Environment.DIRECTORY_DOWNLOADS + "/" + DownloadTask.NAS_DIR + "/";
    public ContentResolver resolver;
    public static MediaScanUtil instance;

    public MediaScanUtil(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * The instance is created once, with the first resolver passed. Later arguments are ignored.
     */
    public static synchronized MediaScanUtil getInstance(ContentResolver resolver) {
        if (instance == null) {
            instance = new MediaScanUtil(resolver);
        }
        return instance;
    }

    /**
     * Each stored image record is checked with a single-id library query. An empty result counts
     * as the image being gone, and the record is deleted.
     */
    public final void checkDeletedImages(String username, String deviceName, String serverName) {
        // 删除媒体库中已查询不到的图片的记录
        Log.d(TAG, "WhetherImageDeleted start");
        // BATCH_SIZE (500) is passed to this query along with the "image" type for the given
        // account, device and server.
        List<TransferData> transferDatas = NasDatabaseManager.getInstance().getTransferDataByType("autoBackup", username, deviceName, serverName, "image", BATCH_SIZE);
        Log.d(TAG, "WhetherImageDeleted list size = "+transferDatas.size());
        Iterator<TransferData> iterator = transferDatas.iterator();
        while (iterator.hasNext()) {
            Log.d(TAG, "WhetherImageDeleted iterator");
            TransferData oldTransferData = iterator.next();
            // The media id is the last path segment of the stored uri. For example, a uri ending
            // in "/images/media/42" gives "42".
            String id = Uri.parse(oldTransferData.uri).getLastPathSegment();
            Map<String, Object> conditionsMap = new HashMap<String, Object>();
            conditionsMap.put("ids", Collections.singletonList(id));
            // The result is filtered by the "ids" condition, so a non-empty list means the image
            // with this id is still in the library.
            List<Map<String, Object>> photos = MediaManager.INSTANCE.getPhotos("IMAGE", conditionsMap);
            boolean res = false;
            if (photos.size() > 0) {
                res = true;
            }
            List<TransferData> updateTransferDatas = new ArrayList<>(1);
            updateTransferDatas.add(oldTransferData);
            Log.d(TAG, "WhetherImageDeleted res = "+res);
            if (!res) {
                Log.d(TAG, "WhetherImageDeleted status = "+oldTransferData.status);
                // Records already in DELETED status are left alone, so they are not deleted a
                // second time.
                if (oldTransferData.status != TransferStatus.DELETED) {
                    NasDatabaseManager.getInstance().deleteTransferData("autoBackup", username, deviceName, serverName,updateTransferDatas, false);
                }
            } else {
                String recordedModifyTimeObj = oldTransferData.modifyTime;
                Log.d(TAG, "WhetherImageDeleted before get modifyTime recordedModifyTime:"+recordedModifyTimeObj);
                Map<String, Object> photo = null;
                if (photos.size() > 0) {
                    photo = photos.get(0);
                    Object modifyTimeObj = photo.get("dateModified");
                    if (modifyTimeObj != null) {
                        String modifyTime = String.valueOf(modifyTimeObj);
                    }
                }
            }
        }
        Log.d(TAG, "WhetherImageDeleted end");
    }

    /**
     * Works the same way as checkDeletedImages, but loads "video" records and queries the "VIDEO"
     * library, deleting records whose id no longer returns a result.
     */
    public final void checkDeletedVideos(String username, String deviceName, String serverName) {
        // 删除媒体库中已查询不到的视频的记录
        Log.d(TAG, "WhetherVideoDeleted start");
        List<TransferData> transferDatas = NasDatabaseManager.getInstance().getTransferDataByType("autoBackup", username, deviceName, serverName, "video", BATCH_SIZE);
        Log.d(TAG, "WhetherVideoDeleted list size = "+transferDatas.size());
        Iterator<TransferData> iterator = transferDatas.iterator();
        while (iterator.hasNext()) {
            Log.d(TAG, "WhetherVideoDeleted iterator");
            TransferData oldTransferData = iterator.next();
            String id = Uri.parse(oldTransferData.uri).getLastPathSegment();
            Map<String, Object> conditionsMap = new HashMap<String, Object>();
            conditionsMap.put("ids", Collections.singletonList(id));
            List<Map<String, Object>> photos = MediaManager.INSTANCE.getPhotos("VIDEO", conditionsMap);
            boolean res = false;
            if (photos.size() > 0) {
                res = true;
            }
            List<TransferData> updateTransferDatas = new ArrayList<>(1);
            updateTransferDatas.add(oldTransferData);
            if (!res) {
                if (oldTransferData.status != TransferStatus.DELETED) {
                    NasDatabaseManager.getInstance().deleteTransferData("autoBackup", username, deviceName, serverName,updateTransferDatas, false);
                }
            } else {
                String recordedModifyTimeObj = oldTransferData.modifyTime;
                Log.d(TAG, "WhetherImageDeleted before get modifyTime recordedModifyTime:"+recordedModifyTimeObj);
                Map<String, Object> photo = null;
                if (photos.size() > 0) {
                    photo = photos.get(0);
                    Object modifyTimeObj = photo.get("dateModified");
                    if (modifyTimeObj != null) {
                        String modifyTime = String.valueOf(modifyTimeObj);
                    }
                }
            }
        }
        Log.d(TAG, "WhetherVideoDeleted end");
    }

    /**
     * Returns the media column names to read. "image" gives the image set; any other type gives
     * the video set, which adds "duration".
     */
    public final String[] getProjection(String type) {
        String[] imageProjection = {"_id", "_display_name",
                "date_added",
                "_size",
                "_data",
                "mime_type",
                "date_modified",
                "datetaken",
        };
        String[] videoProjection = {"_id", "_display_name",
                "date_added", "_size", "_data",
                "mime_type",
                "date_modified",
                "datetaken",
                "duration",
        };
        return type.equals("image") ? imageProjection : videoProjection;
    }

    /**
     * Passing null conditions requests every image with no filter. Each item is turned into a
     * record only if all of its needed keys are present, and any missing key skips that item
     * alone.
     */
    public final void scanImagesFromMediaStore(String username, String deviceName, String serverName) {
        Log.d(TAG, "scanImagesFromMediaStore start");
        Map<String, Object> conditionsMap = null;
        List<Map<String, Object>> photos = MediaManager.INSTANCE.getPhotos("IMAGE", conditionsMap);
        List<TransferData> insertData = new ArrayList<>();
        for (Map<String, Object> photo : photos) {
            TransferData data;
            Object object = photo.get("data");
            if(object == null)
                continue;
            // The path filter runs before the other fields are read, so items saved from NAS are
            // skipped even when they have every key.
            String filePath = String.valueOf(object);
            // 跳过从NAS下载到本地的图片
            if (filePath.contains("/nas/upload/") ||
                    filePath.contains(DOWNLOADED_FROM_NAS)) {
                Log.d(TAG, "image info skip:"+filePath);
                continue;
            }
            object = photo.get("id");
            if(object == null)
                continue;
            String id = String.valueOf(object);
            object = photo.get("name");
            if(object == null)
                continue;
            String displayName = String.valueOf(object);
            object = photo.get("size");
            if(object == null)
                continue;
            String fileSize = String.valueOf(object);
            object = photo.get("mimeType");
            if(object == null)
                continue;
            String fileType = String.valueOf(object);
            object = photo.get("dateModified");
            if(object == null)
                continue;
            String modifyTime = String.valueOf(object);
            object = photo.get("dateCreated");
            if(object == null)
                continue;
            String takeTime = String.valueOf(object);

            data = new TransferData();
            data.originalFileName = displayName;
            data.originalFilePath = filePath;
            data.fileType = fileType;
            data.fileSize = fileSize;
            data.albums = NasUtils.getAlbumFromPath(filePath);
            // The id must parse as a long. Otherwise NumberFormatException leaves this method
            // before the batch insert, and no image from this pass is stored.
            data.uri = NasUtils.getMediaUriFromId(Long.parseLong(id), "image");
            data.modifyTime = modifyTime;
            data.shootingTime = takeTime;
            data.taskType = "autoBackup";
            // Records collect here and go to the database in one insert after the loop, including
            // when the list is empty.
            insertData.add(data);
            Log.d(TAG, "image info: id = "+id+", displayName = "+displayName+", size = "+fileSize+"--albums:"+data.albums+"--path:"+data.originalFilePath+"--type:"+fileType+"--shootTime:"+data.shootingTime);
        }
        // 批量写入数据库
        NasDatabaseManager.getInstance().insertTransferData("autoBackup", username, deviceName, serverName, insertData);
        Log.d(TAG, "scanImagesFromMediaStore end");
    }

    /**
     * Matches the image scan but reads the "VIDEO" library, builds video uris and also needs a
     * playback duration for each item.
     */
    public final void scanVideosFromMediaStore(String username, String deviceName, String serverName) {
        Log.d(TAG, "scanVideosFromMediaStore start");
        Map<String, Object> conditionsMap = null;
        List<Map<String, Object>> videos = MediaManager.INSTANCE.getPhotos("VIDEO", conditionsMap);
        List<TransferData> insertData = new ArrayList<>();
        for (Map<String, Object> video : videos) {
            TransferData data;
            Object object = video.get("data");
            if (object == null)
                continue;
            String filePath = String.valueOf(object);
            // 跳过从NAS下载到本地的视频
            if (filePath.contains("/nas/upload/") ||
                    filePath.contains(DOWNLOADED_FROM_NAS)) {
                Log.d(TAG, "video info skip:" + filePath);
                continue;
            }
            object = video.get("id");
            if (object == null)
                continue;
            String id = String.valueOf(object);
            object = video.get("name");
            if (object == null)
                continue;
            String displayName = String.valueOf(object);
            object = video.get("size");
            if (object == null)
                continue;
            String fileSize = String.valueOf(object);
            object = video.get("mimeType");
            if (object == null)
                continue;
            String fileType = String.valueOf(object);
            object = video.get("dateModified");
            if (object == null)
                continue;
            String modifyTime = String.valueOf(object);
            object = video.get("dateCreated");
            if (object == null)
                continue;
            String takeTime = String.valueOf(object);
            // Videos without "playableDuration" are skipped. When present, it is stored as the
            // record's videoTime.
            object = video.get("playableDuration");
            Log.d(TAG, "scanVideosFromMediaStore videoTime:" + object);
            if (object == null)
                continue;
            String videoTime = String.valueOf(object);

            data = new TransferData();
            data.originalFileName = displayName;
            data.originalFilePath = filePath;
            data.fileType = fileType;
            data.fileSize = fileSize;
            data.albums = NasUtils.getAlbumFromPath(filePath);
            data.uri = NasUtils.getMediaUriFromId(Long.parseLong(id), "video");
            data.modifyTime = modifyTime;
            data.shootingTime = takeTime;
            data.videoTime = videoTime;
            data.taskType = "autoBackup";
            insertData.add(data);
        }
        // 批量写入数据库
        NasDatabaseManager.getInstance().insertTransferData("autoBackup", username, deviceName, serverName, insertData);
        Log.d(TAG, "scanVideosFromMediaStore end");


    }

    /**
     * The checks run before the scans, so they see only the records that existed before this pass.
     * Images are handled before videos at each stage.
     */
    public void scanImagesAndVideos(String username, String deviceName, String serverName) {
        Log.d(TAG, "scanImagesAndVideos start");
        checkDeletedImages(username, deviceName, serverName);
        checkDeletedVideos(username, deviceName, serverName);
        scanImagesFromMediaStore(username, deviceName, serverName);
        scanVideosFromMediaStore(username, deviceName, serverName);
        Log.d(TAG, "scanImagesAndVideos end");
    }
}
