/*
 * Uploads queued transfer items from the phone to a NAS reached through the current CPE device, in
 * several phases. fillMissingFileData gives each item an AI label, a NAS file name and media info.
 * getInfoFromDevice sends media and file upload requests and blocks until the device answers.
 * onTcpOk hands the answer to parseUploadResult, which matches entries back to items by the index
 * the build methods assigned, so building must come before parsing. transferItem then copies one
 * item and its thumbnail over Samba, and notifyDeviceUploadFinish reports finished items, keeping
 * each request in notifyDeviceSet until onNotifySuccess records it.
 */
package com.talletia.smarthome.nas.task;

import android.net.Uri;
import android.text.TextUtils;

import cn.com.talletia.app.base.ui.BaseApp;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.FailReason;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;
import com.talletia.smarthome.nas.media.MediaManager;
import com.talletia.smarthome.nas.samba.SambaManager;
import com.talletia.smarthome.nas.scan.FileScanUtil;
import com.talletia.smarthome.nas.scan.MediaScanUtil;
import com.talletia.smarthome.nas.settings.NASSettings;
import com.talletia.smarthome.nas.util.NasUtils;
import com.talletia.smarthome.router.AIProcessor.AIProcessorInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import lib.zte.router.business.CPEDevice;
import lib.zte.router.business.CPEManage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on state held by NASBaseTask: transferList, currentData, notifyDeviceSet, curTcpId,
 * handler and the user, device and NAS account scope passed to every database and settings call.
 */
public class UploadTask extends NASBaseTask {
    /** Id of the next message to the device, shared by every upload task. */
    public static int sharedCounter = 0;

    /**
     * Queries the database for items of this task's scope that are waiting for a notify and sends
     * them in one SET_UPLOAD_NOTIFY message. An empty or null result sends nothing, and a missing
     * device is only logged.
     */
    @Override
    public void notifyDeviceUploadFinish() {
        Log.d(TAG, "notifyDeviceUploadFinish");
        super.notifyDeviceUploadFinish();
        List<TransferData> list =
                NasDatabaseManager.getInstance().getTransferDataForNotify(taskType, userId, deviceId, nasAccountId);
        Log.d(TAG, "notifyDeviceUploadFinish:" + list);
        if (list != null && !list.isEmpty()) {
            CPEDevice device = CPEManage.getInstance().getCurrentCPEDeivce();
            if (device != null) {
                JSONObject data = buildUploadNotifyRequest(list);
                // The build call above wrote SequenceId from the counter before the increment, so
                // message id and SequenceId match. If the counter is 7, SequenceId is "7",
                // currentId is 7 and the counter becomes 8.
                int currentId = sharedCounter++;
                // The request is kept under the message id so that onTcpOk can recognise the reply
                // and onNotifySuccess can read the reported IDs back from it.
                notifyDeviceSet.put(currentId, data);
                device.sendRNDeviceMessage(currentId, "FttrAgent", data, handler);
            } else {
                Log.e(taskType, "notifyDeviceUploadFinish device null");
            }
        }
    }

    /**
     * build upload notify request
     * @param data the data to notify device
     * @return JSONObject
     */
    public final JSONObject buildUploadNotifyRequest(List<TransferData> data) {
        JSONObject finalJson = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("NASAccount", nasAccountId);
            JSONArray fileUploadListArray = new JSONArray();
            for (TransferData td : data) {
                JSONObject requestObj = new JSONObject();
                // "1" for file-type items and "0" for every other type, the reverse of the
                // FileType coding in the media request.
                requestObj.put("Type", td.isFileType() ? "1" : "0");
                requestObj.put("ID", td.nasFileId);
                requestObj.put("FileRealName", td.nasfileName);
                // Every entry gets the time of building. No per-index offset is added as in the
                // upload requests.
                requestObj.put("UploadTime",
                        String.valueOf(NasUtils.getCurrentUtcTime())); // current UTC time
                requestObj.put("Result", "0");//success
                fileUploadListArray.put(requestObj);
            }
            request.put("MediaUploadList", fileUploadListArray);
            finalJson.put("request", request);
            // Replaces the "request" key with a wrapper, giving
            // {"request":{"parameter":{...,"CmdType":"SET_UPLOAD_NOTIFY","SequenceId":"n"},"rpcMethod":"Post"}}.
            // This is the path onNotifySuccess reads.
            setRequestParams(finalJson, request, "SET_UPLOAD_NOTIFY");
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned and sent.
            e.printStackTrace();
            Log.e(taskType, "getNotifyRequestData:" + e.getMessage());
        }
        Log.d(TAG, "getNotifyRequestData:" + finalJson);
        return finalJson;
    }

    /**
     * fill missing file data
     */
    @Override
    public void fillMissingFileData() {
        // Fills three things for each queued item before upload: the AI label of images, the NAS
        // file name, and location, shooting time or video duration.
        super.fillMissingFileData();
        // The processor is looked up by route and may be null. Labels are then not computed,
        // though empty ones are still set to "".
        AIProcessorInterface slAIProcessorInterface = (AIProcessorInterface) ARouter.getInstance().build("/AIProcessor/AIProcessorService").navigation();
        Log.d(TAG, "slAIProcessorInterface:" + slAIProcessorInterface);
        if (slAIProcessorInterface != null) {
            // The model is initialised once before the loop and released in the finally block even
            // if the loop throws. In that case the database update after the try is skipped.
            slAIProcessorInterface.initModel(BaseApp.Companion.getInstance());
        }
        try {
        for (TransferData data : transferList) {
            // Only images without a label are classified, so labels already present are kept.
            if (data.isImageType() && TextUtils.isEmpty(data.aiLabel)) {
                if (slAIProcessorInterface != null) {
                    String result = slAIProcessorInterface.process(Uri.parse(data.uri));
                    if (!TextUtils.isEmpty(result)) {
                        // An empty processor result leaves the label as it was. A non-empty one is
                        // mapped through NasUtils.findSubIndexBySubClassName.
                        data.aiLabel = NasUtils.findSubIndexBySubClassName(result);
                    }
                }
                Log.d(TAG, "fillMissingFileData aiLabel:" + data.aiLabel);
                // org.json drops a key put with a null value, so "" keeps the Label key present in
                // buildMediaUploadRequest.
                if (data.aiLabel == null) {
                    data.aiLabel = "";
                }
            }
            // File-type items outside album "0" get the same path-and-size hash as media. A manual
            // file upload in album "0" also mixes in the current millisecond, so uploading the
            // same file twice gives two names. Auto-backup gives the same name on every run. A
            // file-type item that is neither upload nor auto-backup keeps an empty name.
            if (TextUtils.isEmpty(data.nasfileName)) {
                if ("0".equals(data.nasAlbums)) {
                    if (data.isFileType()) {
                        if (isUpload(data.taskType)) {
                            data.nasfileName =
                                    NasUtils.sha256(data.originalFilePath + data.fileSize + System.currentTimeMillis()) +
                                            NasUtils.getExtension(data.originalFileName);
                        } else if (isAutoBackup(data.taskType)) {
                            // Path "/x/a.pdf" with size "100" hashes the string "/x/a.pdf100",
                            // then the extension of originalFileName is appended.
                            data.nasfileName = NasUtils.sha256(data.originalFilePath + data.fileSize) + NasUtils.getExtension(data.originalFileName);
                        }
                    } else {
                        data.nasfileName = NasUtils.sha256(data.originalFilePath + data.fileSize) + NasUtils.getExtension(data.originalFileName);
                    }
                } else {
                    data.nasfileName = NasUtils.sha256(data.originalFilePath + data.fileSize) + NasUtils.getExtension(data.originalFileName);
                }
            }
            Log.d(TAG, "fillMissingFileData nasfileName:" + data.nasfileName + "--data.nasAlbums:" + data.nasAlbums + "--origin:" + data.originalFileName);
            // Read media info for images and videos lacking location, shooting time or duration
            if ((data.isImageType() || data.isVideoType())
                    && (TextUtils.isEmpty(data.shootingLocation) || TextUtils.isEmpty(data.shootingTime))
                    || data.isVideoType() && (TextUtils.isEmpty(data.videoTime) || Long.valueOf(data.videoTime) <= 0)) {
                Log.d(TAG, "fillMissingFileData media");
                NasUtils.getMediaInfo(BaseApp.Companion.getInstance(), Uri.parse(data.uri), data, data.isVideoType());
            }
        }
        } finally {
        if (slAIProcessorInterface != null) {
            slAIProcessorInterface.release();
        }
        }
        // Writes the filled fields of the whole list back to the database. It runs only when the
        // loop finished without an exception.
        NasDatabaseManager.getInstance().updateUploadMissingData(taskType, userId, deviceId, nasAccountId, transferList);
    }

    /**
     * get TransferData
     * @param index index assigned in the upload request
     * @param isImageAndVideo true to match images and videos, false to match files
     * @return the matching data, or null
     */
    public TransferData getTransferData(int index, boolean isImageAndVideo) {
        // Linear search returning the first match. Both build methods number their lists from 0,
        // so index 0 can exist once among media and once among files, and the flag chooses between
        // them.
        for (TransferData data : transferList) {
            if (data.index == index) {
                if (isImageAndVideo && data.isVideoType() || isImageAndVideo && data.isImageType()) {
                    return data;
                } else if (!isImageAndVideo && data.isFileType()) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Runs after a successful notify reply. If the id has no stored request, data is null and the
     * exception is caught. The entry is removed from notifyDeviceSet in every case.
     */
    public final void onNotifySuccess(int id) {
        JSONObject data = notifyDeviceSet.get(id);
        try {
            JSONObject parameter = data.optJSONObject("request").getJSONObject("parameter");
            Log.d(TAG, "onNotifySuccess pa=" + parameter);
            JSONArray mediaUploadList = parameter.optJSONArray("MediaUploadList");
            if (mediaUploadList != null) {
                for (int i = 0; i < mediaUploadList.length(); i++) {
                    JSONObject sub = mediaUploadList.getJSONObject(i);
                    String mediaId = sub.optString("ID");
                    // Each reported ID is marked as notified in the database, so
                    // getTransferDataForNotify will not return it again.
                    NasDatabaseManager.getInstance().updateNotifyStatus(taskType, userId, deviceId, nasAccountId, mediaId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDeviceSet.remove(id);
    }

    /**
     * Handles replies only when errCode is "0"; any other code goes to onTcpFail without calling
     * the superclass. When isInGetSet accepts the id, the order matters: parsing sets each item's
     * fail value, deleteAlreadyExistData needs that value, and only the remaining items get their
     * NAS ids persisted. Replies to notify ids go to onNotifySuccess. The superclass handler runs
     * for every successful reply, matched or not.
     */
    @Override
    public void onTcpOk(int id, JSONObject data) {
        JSONObject reply = data.optJSONObject("reply");
        String errCode = reply.optString("errCode");
        Log.d(TAG, "onTcpOk errCode:" + errCode);
        if ("0".equals(errCode)) {
            if (isInGetSet(id)) {
                Log.d(TAG, "onTcpOk getInfo");
                ArrayList<TransferData> toUpdate = parseUploadResult(reply);
                Log.d(TAG, "onTcpOk toUpdate:" + toUpdate);
                deleteAlreadyExistData();
                NasDatabaseManager.getInstance().updateNasFileIdData(taskType, userId, deviceId, nasAccountId, toUpdate);
            } else if (notifyDeviceSet.indexOfKey(id) >= 0) {
                Log.d(TAG, "onTcpOk notify");
                onNotifySuccess(id);
            }
            super.onTcpOk(id, data);
        } else {
            // Device reported an error
            onTcpFail(id);
        }
    }

    /**
     * The reply's "result" is itself a JSON string and is parsed a second time. If it has
     * MediaPathInfoList, that list is used and FilePathInfoList is ignored. Entries without Index
     * are skipped, as are indexes with no matching item. Any exception, such as a missing or
     * non-numeric Result, calls quit() and returns the items gathered so far.
     */
    public final ArrayList<TransferData> parseUploadResult(JSONObject data) {
        Log.d(TAG, "parseRequestData:" + data);
        ArrayList<TransferData> toUpdate = new ArrayList<>();
        try {
            JSONArray pathInfoArray;
            int index;
            TransferData td;
            JSONObject sub;
            String resultStr = data.getString("result");
            Log.d(TAG, "parseRequestData result:" + resultStr);
            JSONObject result = new JSONObject(resultStr);
            if (result.has("MediaPathInfoList")) {
                Log.d(TAG, "parseRequestData result JSONObject:" + result);
                pathInfoArray = result.getJSONArray("MediaPathInfoList");
                Log.d(TAG, "parseRequestData MediaPathInfoList array:" + pathInfoArray);
                for (int i = 0; i < pathInfoArray.length(); i++) {
                    sub = pathInfoArray.getJSONObject(i);
                    if (sub.has("Index")) {
                        String indexStr = sub.getString("Index");
                        index = Integer.parseInt(indexStr);
                        td = getTransferData(index, true);
                        if (td == null) {
                            Log.e(taskType, "parseGalleryRequestData data == null:" + index);
                            continue;
                        }
                        td.nasFileId = sub.optString("MediaID");
                        td.nasIp = sub.optString("NASIP");
                        String sambaA = sub.optString("SambaAccount");
                        String sambaP = sub.optString("SambaPassword");
                        // Called for every matched entry with that entry's Samba credentials.
                        setCommonData(sambaA, sambaP);
                        td.nasFilePath = sub.optString("OriginMediaPath");
                        td.nasThumbnailPath = sub.optString("ThumbnailPath");
                        // optString returns "" for a missing Result, and parseInt then throws,
                        // which ends parsing through the catch below.
                        td.fail = Integer.parseInt(sub.optString("Result"));
                        // In media replies a Result of 4 is treated as 0. The file branch below
                        // has no such mapping.
                        if (td.fail == 4) {
                            td.fail = 0;
                        }
                        // The two checks are exact opposites. New items are returned for a
                        // database update, and items that already exist go to onTransferItemExist
                        // instead.
                        if (!isAlreadyExist(td)) {
                            toUpdate.add(td);
                        }
                        if (isAlreadyExist(td)) {
                            onTransferItemExist(td);
                        }
                        Log.d(TAG, "parseRequestData nasIp=" + td.nasIp + "--sambaA:" + sambaA + "--name:" +
                                td.originalFileName + "--data:" + td + "--data.nasFilePath:" + td.nasFilePath);
                    }
                }
            } else if (result.has("FilePathInfoList")) {
                Log.d(TAG, "parseRequestData FilePathInfoList");
                // optJSONArray returns null for a non-array value. The length call then throws and
                // is handled by the catch below.
                pathInfoArray = result.optJSONArray("FilePathInfoList");
                for (int i = 0; i < pathInfoArray.length(); i++) {
                    sub = pathInfoArray.getJSONObject(i);
                    if (sub.has("Index")) {
                        String indexStr = sub.getString("Index");
                        index = Integer.parseInt(indexStr);
                        td = getTransferData(index, false);
                        if (td == null) {
                            Log.e(taskType, "parseGalleryRequestData data == null:" + index);
                            continue;
                        }
                        td.nasFileId = sub.optString("FileID");
                        td.nasIp = sub.optString("NASIP");
                        String sambaA = sub.optString("SambaAccount");
                        String sambaP = sub.optString("SambaPassword");
                        setCommonData(sambaA, sambaP);
                        td.nasFilePath = sub.optString("FilePath");
                        td.fail = Integer.parseInt(sub.optString("Result"));
                        if (!isAlreadyExist(td)) {
                            toUpdate.add(td);
                        }
                        if (isAlreadyExist(td)) {
                            onTransferItemExist(td);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(taskType, "parseGalleryRequestData");
            quit();
        }
        return toUpdate;
    }

    /**
     * True for either of two FailReason codes. deleteAlreadyExistData then finishes such items
     * without transferring them.
     */
    public static boolean isAlreadyExist(TransferData data) {
        return data.fail == FailReason.ALREADY_EXSIT || data.fail == FailReason.ALREADY_IN_RECYCLE_BIN;
    }

    /**
     * Marks every item already on the NAS as DONE in the database and drops it from transferList,
     * so later transfers skip it. Nothing happens when no item matches.
     */
    public void deleteAlreadyExistData() {
        Log.d(TAG, "deleteAlreadyExistData transferList = " + transferList);
        List<TransferData> deleteList = transferList.stream().filter(data -> isAlreadyExist(data)).collect(Collectors.toList());
        Log.d(TAG, "deleteAlreadyExistData deleteList:" + deleteList);
        if (!deleteList.isEmpty()) {
            Log.d(TAG, "deleteAlreadyExistData deleteList is not empty:" + deleteList);
            NasDatabaseManager.getInstance().updateTransferListStatus(taskType, userId, deviceId, nasAccountId, deleteList, TransferStatus.DONE);
            transferList.removeAll(deleteList);
        }
    }

    @Override
    public void transferItem() {
        // Preconditions: a source path or uri, and a NAS directory from parseUploadResult. Missing
        // either ends the item at once with its own FailReason. A uri is preferred over the file
        // path, and the boolean argument tells SambaManager which kind it got.
        super.transferItem();
        boolean success;
        int code = 0;
        Log.d(TAG, "transferItem");
        if (TextUtils.isEmpty(currentData.originalFilePath) && TextUtils.isEmpty(currentData.uri)) {
            Log.e(TAG, "transferItem fileException:" + currentData.originalFilePath + "--uri:" + currentData.uri);
            onTransferItemFinish(false, FailReason.ORIGIN_FILE_PATH_URI_NULL);
            return;
        }
        if (TextUtils.isEmpty(currentData.nasFilePath)) {
            Log.e(TAG, "transferItem nasFilePath null");
            onTransferItemFinish(false, FailReason.NAS_FILE_PATH_OR_NAME_NULL);
            return;
        }
        try {
            String fromUri = currentData.uri;
            if (TextUtils.isEmpty(currentData.uri)) {
                fromUri = currentData.originalFilePath;
            }
            String cancelFlag = getMmkvFileName();
            if (currentData.isFileType()) {
                // File-type items upload only the file itself. A zero code means success, and any
                // other code is passed on as the failure reason.
                code = SambaManager.getInstance().uploadFile(currentData, fromUri, joinPath(currentData.nasFilePath, currentData.nasfileName),
                        Long.valueOf(currentData.fileSize), currentData.isFileType(), !TextUtils.isEmpty(currentData.uri), cancelFlag, this);
            } else {
                code = SambaManager.getInstance().uploadFile(currentData, fromUri, joinPath(currentData.nasFilePath, currentData.nasfileName),
                        Long.valueOf(currentData.fileSize), currentData.isFileType(), !TextUtils.isEmpty(currentData.uri), cancelFlag, this);
                // Then generate and upload thumbnails
                if (code == 0) {
                    byte[] thumbnail = NasUtils.getThumbnail(BaseApp.Companion.getInstance(), currentData.uri, currentData.isImageType());
                    String nasfileName = currentData.nasfileName;
                    if (currentData.isVideoType()) {
                        // A video's thumbnail is named by its suffix-less name plus ".jpg". An
                        // image's thumbnail keeps the same name, in nasThumbnailPath.
                        nasfileName = NasUtils.getFileNameWithoutSuffix(nasfileName) + ".jpg";
                    }
                    code = SambaManager.getInstance().uploadBytes(currentData.originalFileName,
                            joinPath(currentData.nasThumbnailPath, nasfileName), thumbnail, null);
                }
            }
            if (code != 0) {
                success = false;
            } else {
                success = true;
            }
            onTransferItemFinish(success, code);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "transferItem Exception");
            // Any exception, for example a non-numeric fileSize in Long.valueOf, ends the item
            // with FailReason.OTHER.
            onTransferItemFinish(false, FailReason.OTHER);
        }
    }

    /**
     * build json data to send
     */
    public JSONObject buildFileUploadRequest(List<TransferData> data) {
        // Builds SET_FILE_UPLOAD for file items. It writes each item's position into
        // transferData.index, which getTransferData(index, false) later uses to match reply
        // entries. TaskType is "1" for auto-backup and "0" otherwise.
        JSONObject request = new JSONObject();
        JSONArray fileUploadListArray = new JSONArray();
        JSONObject finalJson = new JSONObject();
        try {
            request.put("NASAccount", nasAccountId);
            request.put("TaskType", isAutoBackup(taskType) ? "1" : "0");
            // With a null or empty list, only NASAccount, TaskType, CmdType and SequenceId are
            // sent.
            if (data != null && !data.isEmpty()) {
                request.put("TotalNumber", String.valueOf(data.size())); // number
                long totalSize = 0;
                for (int i = 0; i < data.size(); i++) {
                    TransferData transferData = data.get(i);
                    transferData.index = i;
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("Index", String.valueOf(i)); // index
                    requestObj.put("RelativePath", File.separator);
                    requestObj.put("FileRealName", transferData.nasfileName);
                    requestObj.put("UploadTime", String.valueOf(NasUtils.getCurrentUtcTime() + i)); // current UTC time offset by index
                    requestObj.put("OriginPath", transferData.originalFilePath);
                    requestObj.put("OriginName", transferData.originalFileName);
                    requestObj.put("FileSize", transferData.fileSize); // file size
                    requestObj.put("FileFolderID", transferData.fileFolderID);
                    requestObj.put("IsShared", String.valueOf(transferData.isShared));
                    fileUploadListArray.put(requestObj);
                    // Sizes "10", "20" and "30" give a TotalSize of "60". parseLong throws
                    // NumberFormatException, which the JSONException catch below does not catch.
                    totalSize += Long.parseLong(transferData.fileSize);
                }
                request.put("TotalSize", String.valueOf(totalSize)); // total size
                request.put("FileUploadList", fileUploadListArray);
            }
            setRequestParams(finalJson, request, "SET_FILE_UPLOAD");
        } catch (JSONException e) {
            Log.e(taskType, "getFileRequestData JSONException: " + e.getMessage());
        }
        Log.d(TAG, "getFileRequestData:" + finalJson.toString());
        return finalJson;
    }

    /**
     * join paths
     * @param first first
     * @param second second
     * @return joined string
     */
    public final String joinPath(String first, String second) {
        // joinPath("/a", "b.jpg") gives "/a/b.jpg" with Android's "/" separator. If first already
        // ends in a separator, the result has two in a row.
        return first + File.separator + second;
    }

    /**
     * build json data of Gallery to send
     */
    public JSONObject buildMediaUploadRequest(List<TransferData> data) {
        // Builds SET_MEDIA_UPLOAD for images and videos and sets each item's index for later
        // matching. data must not be null, because its size is read before any check. Number
        // parsing of fileSize, modifyTime or videoTime can throw NumberFormatException out of this
        // method.
        JSONObject request = new JSONObject();
        JSONObject finalJson = new JSONObject();
        JSONArray transList;
        try {
            request.put("NASAccount", nasAccountId);
            request.put("TotalNumber", String.valueOf(data.size())); // number
            transList = new JSONArray();
            long totalSize = 0;
            for (int i = 0; i < data.size(); i++) {
                TransferData transferData = data.get(i);
                transferData.index = i;
                totalSize += Long.parseLong(transferData.fileSize);
                JSONObject requestObj = new JSONObject();
                requestObj.put("Index", String.valueOf(i)); // index
                requestObj.put("FileRealName", transferData.nasfileName);
                requestObj.put("ShootingTime", String.valueOf(transferData.shootingTime));
                // Auto-backup always sends album "0". Manual uploads send the item's own
                // nasAlbums.
                if (isAutoBackup(taskType)) {
                    requestObj.put("AlbumID", "0"); // album id
                } else {
                    requestObj.put("AlbumID", transferData.nasAlbums);
                }
                requestObj.put("UploadTime", String.valueOf(NasUtils.getCurrentUtcTime() + i)); // current UTC time offset by index
                requestObj.put("ModificationTime", String.valueOf(NasUtils.convertToUtcTime(Long.parseLong(transferData.modifyTime)))); // latest modified time
                requestObj.put("ShootingLocation", transferData.shootingLocation); // Location information
                requestObj.put("OriginPath", transferData.originalFilePath);
                requestObj.put("OriginName", transferData.originalFileName);
                requestObj.put("TitleID", transferData.titleId);
                requestObj.put("FileSize", transferData.fileSize); // file size
                if (!TextUtils.isEmpty(transferData.videoTime)) {
                    // Integer division by 1000, so videoTime "125999" becomes "125".
                    requestObj.put("FileTime", String.valueOf(Long.valueOf(transferData.videoTime)/1000L));
                } else {
                    requestObj.put("FileTime", "0");
                }
                requestObj.put("Label", transferData.aiLabel);
                // The processor is looked up again for each item only to read its model version.
                // "1" is sent when the lookup returns null.
                AIProcessorInterface slAIProcessorInterface = (AIProcessorInterface) ARouter.getInstance().build("/AIProcessor/AIProcessorService").navigation();
                Log.d(TAG, "slAIProcessorInterface:" + slAIProcessorInterface);
                String modelVersion = slAIProcessorInterface != null ? slAIProcessorInterface.getModelVersion() : "1";
                requestObj.put("ModelVersion", modelVersion);
                requestObj.put("IsCheckExist", "1");
                // "0" for images and "1" for everything else, videos included.
                requestObj.put("FileType", transferData.isImageType() ? "0" : "1"); // image 0; otherwise 1
                transList.put(requestObj);
            }
            request.put("TotalSize", String.valueOf(totalSize)); // total size
            request.put("MediaUploadList", transList);
            setRequestParams(finalJson, request, "SET_MEDIA_UPLOAD");
            Log.d(TAG, "getGalleryRequestData:" + finalJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getGalleryRequestData JSONException");
        }
        return finalJson;
    }

    /**
     * Adds CmdType and the current, not yet incremented sharedCounter as SequenceId to request,
     * then nests request under "parameter" in finalJson. Callers in this class ignore the return
     * value and send the finalJson they passed in. On an exception that object may be only partly
     * filled, while the return value is a new empty object.
     */
    public final JSONObject setRequestParams(JSONObject finalJson, JSONObject request, String cmdType) {
        try {
            JSONObject params = new JSONObject();
            request.put("CmdType", cmdType);
            request.put("SequenceId", String.valueOf(sharedCounter));
            params.put("parameter", request);
            params.put("rpcMethod", "Post");
            finalJson.put("request", params);
            return finalJson;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "setRequestParams JSONException");
        }
        return new JSONObject();
    }

    /**
     * Passes task type and callback to the superclass.
     */
    public UploadTask(String taskType, TaskCallback callback) {
        super(taskType, callback);
    }

    /**
     * Also passes the initial queue of items to the superclass.
     */
    public UploadTask(ConcurrentLinkedQueue<TransferData> list, String taskType, TaskCallback callback) {
        super(list, taskType, callback);
    }

    @Override
    public void getInfoFromDevice() {
        // Splits the queue into file items and everything else, which is treated as media. Each
        // non-empty group goes out as its own message with its own id, registered through
        // addSendTcpData, media first. With no device it quits and does not wait.
        super.getInfoFromDevice();
        boolean needLoadingToDevice = false;
        List<TransferData> gallerylist = new ArrayList<>();
        List<TransferData> filelist = new ArrayList<>();
        for (TransferData data : transferList) {
            if (data.isFileType()) {
                filelist.add(data);
            } else {
                gallerylist.add(data);
            }
        }
        CPEDevice device = CPEManage.getInstance().getCurrentCPEDeivce();
        Log.d(TAG, "getInfoFromDevice device:" + device);
        if (device != null) {
            if (!gallerylist.isEmpty()) {
                JSONObject data = buildMediaUploadRequest(gallerylist);
                int currentId = sharedCounter++;
                addSendTcpData(currentId, data);
                device.sendRNDeviceMessage(currentId, "FttrAgent", data, handler);
                needLoadingToDevice = true;
            }
            if (!filelist.isEmpty()) {
                JSONObject data = buildFileUploadRequest(filelist);
                int currentId = sharedCounter++;
                addSendTcpData(currentId, data);
                device.sendRNDeviceMessage(currentId, "FttrAgent", data, handler);
                needLoadingToDevice = true;
            }
        } else {
            Log.e(TAG, "getInfoFromDevice quit device null");
            quit();
        }
        Log.d(TAG, "getInfoFromDevice waitForResult=" + needLoadingToDevice);
        if (needLoadingToDevice) {
            // Blocks this thread, checking every 150 ms with no timeout, until curTcpId becomes
            // -1. An interrupt is logged and the loop continues, because sleep clears the
            // interrupt flag when it throws.
            while (curTcpId != -1) {
                try {
                    Thread.sleep(150L);
                    Log.d(TAG, "getInfoFromDevice while:" + curTcpId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(taskType, "getInfoFromDevice while:" + e);
                }
            }
        }
    }

    @Override
    public void startFileScan() {
        // Reads the gallery and file auto-backup switches for this scope. It starts the media
        // scan, the file scan, both or neither.
        super.startFileScan();
        NASSettings nASSettings = NASSettings.getInstance();
        boolean autoGalleryBackup = nASSettings.getAutoGalleryBackup(userId, deviceId, nasAccountId);
        boolean autoFileBackup = nASSettings.getAutoFileBackup(userId, deviceId, nasAccountId);
        if (autoGalleryBackup) {
            MediaScanUtil.getInstance(BaseApp.Companion.getInstance().getContentResolver()).
                    scanImagesAndVideos(userId, deviceId, nasAccountId);
        }
        if (autoFileBackup) {
            FileScanUtil.getInstance(BaseApp.Companion.getInstance()).scanFilesNormal(userId, deviceId, nasAccountId);
        }
    }

    /**
     * Only auto-backup tasks change. With removeFile true, every file-type item is dropped.
     * Otherwise, unless all gallery types are enabled, only images and videos whose album name is
     * among the selected albums are kept. Items of other types are never removed here.
     */
    public void removeUnMeetFiles(boolean removeFile) {
        if (isAutoBackup(taskType)) {
            if (removeFile) {
                for (Iterator<TransferData> iterator = transferList.iterator(); iterator.hasNext(); ) {
                    TransferData transferData = iterator.next();
                    if (transferData.isFileType()) {
                        iterator.remove();
                        Log.d(TAG, "removeUnMeetFiles remove:" + transferData);
                    }
                }
            } else {
                if (!NASSettings.getInstance().getAllGalleryBackupTypes(userId, deviceId, nasAccountId)) {
                    String otherSettings = NASSettings.getInstance().getOtherGalleryBackupTypes(userId, deviceId, nasAccountId);
                    Log.d(TAG, "removeUnMeetFiles otherSettings:" + otherSettings);
                    // The setting holds album ids separated by "|". "3|7" becomes ids "3" and "7",
                    // and each is turned into an album name by scanning the full album list,
                    // fetched again for each id.
                    String[] albums = otherSettings.split("\\|");
                    List<String> albumsName = new ArrayList<>();
                    for (int i = 0; i < albums.length; i++) {
                        String albumId = albums[i];
                        Log.d(TAG, "albumId:" + albumId);
                        List gallerys = MediaManager.INSTANCE.getAlbums("ALL");
                        Log.d(TAG, "fillTransferList albums:" + gallerys);
                        for (Map gallery : (List<Map>) gallerys) {
                            if (gallery.get("id").equals(albumId)) {
                                albumsName.add((String) gallery.get("name"));
                            }
                        }
                        Log.d(TAG, "fillTransferList filled albums:" + albumsName);
                    }
                    Log.d(TAG, "removeUnMeetFiles albums:" + albumsName);
                    for (Iterator<TransferData> iterator = transferList.iterator(); iterator.hasNext(); ) {
                        TransferData transferData = iterator.next();
                        // Matching uses the album name stored in the item, not an id. An item
                        // whose album was not found among the selected ids is removed.
                        if ((transferData.isVideoType() || transferData.isImageType()) && !albumsName.contains(transferData.albums)) {
                            iterator.remove();
                            Log.d(TAG, "removeUnMeetFiles remove:" + transferData);
                        }
                    }
                } else {
                    Log.d(TAG, "removeUnMeetFiles getAllGalleryBackupTypes no remove");
                }
            }
        }
    }
}
