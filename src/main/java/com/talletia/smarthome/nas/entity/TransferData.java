/*
 * Carries one transfer record between a database cursor and the React Native bridge.
 * copyFromCursor fills every field from a row whose columns are named in FileColumns.
 * toWritableMap turns the object into a bridge map, using those same names as keys except for
 * index and nasIp. isImageType, isVideoType and the no-argument isFileType classify the record
 * from its fileType string by delegating to the general isFileType check. All fields are public
 * and mutable, and the field initializers only matter for objects built directly, because
 * copyFromCursor overwrites every field.
 */
package com.talletia.smarthome.nas.entity;

import android.database.Cursor;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * file data entity
 * 上传、下载用的
 */

public class TransferData {

    public String nasfileName;

    public String nasFileId;

    public String nasFilePath;

    public String originalFilePath;

    public String originalFileName;

    public String startTime;

    public String modifyTime;

    public String transferSize;

    public String fileSize;

    public String fileType;

    public String albums;

    public String uri;

    public String nasThumbnailPath;

    public String shootingLocation;

    public String aiLabel;

    public String rate;

    public String taskType;

    public String shootingTime;

    /**
     * Holds a TransferStatus code; objects made with new start as WAIT (0), while rows read from a
     * cursor take the stored value as is.
     */
    public int status = TransferStatus.WAIT;

    /**
     * Derived from an integer column in copyFromCursor: 1 gives true, and 0, 2 or any other value
     * gives false.
     */
    public boolean reportStatus;

    /**
     * Row key read from the "_id" column; 0 until a cursor supplies it.
     */
    public int _id;//数据库的id

    /**
     * Defaults to "-1" for records built by hand; copyFromCursor replaces it with the stored
     * column.
     */
    public String fileFolderID = "-1";

    public int isShared = 0;

    public String nasAlbums = "0";

    /**
     * Read from the "nasIndex" column but written to the map under "index", so the two sides use
     * different names.
     */
    public int index = 0;

    /**
     * Holds a FailReason code, NORMAL (0) by default, for example 3 for SPACE_FULL.
     */
    public int fail = FailReason.NORMAL;

    public String videoTime = "0";

    /**
     * Read from the "nasIP" column and sent to the map under "nasIp", which differs in case.
     */
    public String nasIp;

    public String titleId = "";
    /**
     * Copy from {@link Cursor}
     */
    public static TransferData copyFromCursor(Cursor cursor) {
        // The cursor must already sit on a row, and getColumnIndexOrThrow throws
        // IllegalArgumentException if any of these names is missing from the projection. The query
        // must therefore select every column named in FileColumns.
        TransferData transferData = new TransferData();
        transferData._id = cursor.getInt(cursor.getColumnIndexOrThrow(FileColumns.ID));
        transferData.nasfileName = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.NAS_FILE_NAME));
        transferData.nasFileId = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.NAS_FILE_ID));
        transferData.nasFilePath = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.NAS_FILE_PATH));
        transferData.originalFileName = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.ORIGINAL_FILE_NAME));
        transferData.originalFilePath = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.ORIGINAL_FILE_PATH));
        transferData.fileSize = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.FILE_SIZE));
        transferData.fileType = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.FILE_TYPE));
        transferData.albums = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.ALBUMS));
        transferData.uri = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.URI));
        transferData.videoTime = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.VIDEO_TIME));
        transferData.nasThumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.NAS_THUMBNAIL_PATH));
        transferData.modifyTime = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.MODIFY_TIME));
        transferData.taskType = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.TASK_TYPE));
        transferData.shootingLocation = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.SHOOTING_LOCATION));
        transferData.aiLabel = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.AI_LABEL));
        transferData.shootingTime = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.SHOOTING_TIME));
        // Taken as stored, with no check that it is one of the TransferStatus codes.
        transferData.status = cursor.getInt(cursor.getColumnIndexOrThrow(FileColumns.STATUS));
        transferData.reportStatus = cursor.getInt(cursor.getColumnIndexOrThrow(FileColumns.REPORT_STATUS)) == 1;
        transferData.rate = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.RATE));
        transferData.startTime = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.START_TIME));
        transferData.transferSize = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.TRANSFER_SIZE));
        transferData.fileFolderID = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.FILE_FOLDER_ID));
        transferData.isShared = cursor.getInt(cursor.getColumnIndexOrThrow(FileColumns.IS_SHARED));
        transferData.nasAlbums = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.NAS_ALBUMS));
        transferData.index = cursor.getInt(cursor.getColumnIndexOrThrow(FileColumns.INDEX));
        transferData.fail = cursor.getInt(cursor.getColumnIndexOrThrow(FileColumns.FAIL));
        transferData.nasIp = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.NAS_IP));
        transferData.titleId = cursor.getString(cursor.getColumnIndexOrThrow(FileColumns.TITLE_ID));
        return transferData;
    }

    /**
     * Builds a new map on each call with one entry per field, keyed by the FileColumns names
     * except for index and nasIp; a null argument throws NullPointerException at the first field
     * read.
     */
    public static WritableMap toWritableMap(TransferData transferData){
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt(FileColumns.ID, transferData._id);
        writableMap.putString(FileColumns.NAS_FILE_NAME, transferData.nasfileName);
        writableMap.putString(FileColumns.NAS_FILE_ID, transferData.nasFileId);
        writableMap.putString(FileColumns.NAS_FILE_PATH, transferData.nasFilePath);
        writableMap.putString(FileColumns.ORIGINAL_FILE_NAME, transferData.originalFileName);
        writableMap.putString(FileColumns.ORIGINAL_FILE_PATH, transferData.originalFilePath);
        writableMap.putString(FileColumns.FILE_SIZE, transferData.fileSize);
        writableMap.putString(FileColumns.FILE_TYPE, transferData.fileType);
        writableMap.putString(FileColumns.ALBUMS, transferData.albums);
        writableMap.putString(FileColumns.URI, transferData.uri);
        writableMap.putString(FileColumns.NAS_THUMBNAIL_PATH, transferData.nasThumbnailPath);
        writableMap.putString(FileColumns.MODIFY_TIME, transferData.modifyTime);
        writableMap.putString(FileColumns.TASK_TYPE, transferData.taskType);
        writableMap.putString(FileColumns.SHOOTING_LOCATION, transferData.shootingLocation);
        writableMap.putString(FileColumns.AI_LABEL, transferData.aiLabel);
        writableMap.putString(FileColumns.SHOOTING_TIME, transferData.shootingTime);
        // status and fail are sent as raw integer codes, so the receiver must map them with the
        // same TransferStatus and FailReason numbers.
        writableMap.putInt(FileColumns.STATUS, transferData.status);
        writableMap.putBoolean(FileColumns.REPORT_STATUS, transferData.reportStatus);
        writableMap.putString(FileColumns.RATE, transferData.rate);
        writableMap.putString(FileColumns.START_TIME, transferData.startTime);
        writableMap.putString(FileColumns.TRANSFER_SIZE, transferData.transferSize);
        writableMap.putString(FileColumns.FILE_FOLDER_ID, transferData.fileFolderID);
        writableMap.putInt(FileColumns.IS_SHARED, transferData.isShared);
        writableMap.putString(FileColumns.NAS_ALBUMS, transferData.nasAlbums);
        writableMap.putInt("index", transferData.index);
        writableMap.putInt(FileColumns.FAIL, transferData.fail);
        writableMap.putString(FileColumns.VIDEO_TIME, transferData.videoTime);
        writableMap.putString("nasIp", transferData.nasIp);
        writableMap.putString(FileColumns.TITLE_ID, transferData.titleId);
        return writableMap;
    }

    /**
     * file type: file
     * 
     * @return true if it is a file
     */
    public boolean isFileType() {
        return isFileType("file");
    }
    
    /**
     * file type: image
     * 
     * @return true if it is a image
     */
    public boolean isImageType() {
        return isFileType("image");
    }
    
    /**
     * file type: video
     * 
     * @return true if it is a video
     */
    public boolean isVideoType() {
        return isFileType("video");
    }
    
    /**
     * Returns if the type of file is same as the given type<br/>
     * For image and video, will use <code>contains</code> rule<br/>
     * For file, will use equals ignore case rule<br/>
     * Any other given type returns false
     * 
     * @param type the given type
     * @return true if the type of file is same as the given type
     */
    public boolean isFileType(String type) {
        // A null or empty fileType returns false for any requested type, before the switch is
        // reached.
        if (TextUtils.isEmpty(fileType)) {
            return false;
        }
        
        // Switching on a null type throws NullPointerException, but only once fileType is
        // non-empty.
        switch (type) {
            // check image type
            case "image":
                // Substring match: "image/jpeg" gives true for "image", and so would any value
                // containing that word.
                return fileType.contains("image");

            // check video type
            case "video":
                return fileType.contains("video");

            // check file type
            case "file":
                // Whole-value match ignoring case: "FILE" gives true, "file/pdf" gives false.
                return fileType.equalsIgnoreCase("file");

            // Any other requested type, such as "audio", returns false even when fileType contains
            // it.
            default:
                return false;
        }
    }
    
    @Override
    public String toString() {
        // Prints only ten of the fields; _id, sizes, fail, index and most timestamps are left out.
        return "TransferData{" +
                "nasfileName='" + nasfileName + '\'' +
                ", nasFileId='" + nasFileId + '\'' +
                ", nasFilePath='" + nasFilePath + '\'' +
                ", originalFileName='" + originalFileName + '\'' +
                ", originalFilePath='" + originalFilePath + '\'' +
                ", albums='" + albums + '\'' +
                ", uri='" + uri + '\'' +
                ", fileType='" + fileType + '\'' +
                ",status=" + status +
                ",shootingTime=" + shootingTime +
                '}';
    }
}
