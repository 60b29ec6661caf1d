/*
 * Names the columns of a transfer record in one place: TransferData.copyFromCursor looks each one
 * up in a cursor and toWritableMap reuses most of them as map keys, so changing a value changes
 * both the column a query must supply and the key the React Native side receives.
 */
package com.talletia.smarthome.nas.entity;

/**
 * Column names of the transfer records
 */
public class FileColumns {

    public static final String ID = "_id";

    /**
     * The map built by TransferData uses the literal key "nasIp" instead of this value.
     */
    public final static String NAS_IP = "nasIP";

    public final static String NAS_FILE_ID = "nasFileId";

    public final static String NAS_FILE_PATH = "nasFilePath";

    public final static String URI = "uri";

    public final static String NAS_FILE_NAME = "nasfileName";  //文件名

    public final static String ORIGINAL_FILE_PATH = "originalFilePath";

    public final static String ORIGINAL_FILE_NAME = "originalFileName";

    public final static String START_TIME = "startTime";

    public final static String MODIFY_TIME = "modifyTime";

    public final static String TRANSFER_SIZE = "transferSize";

    public final static String FILE_SIZE = "fileSize";    //文件的大小

    public final static String FILE_TYPE = "fileType";     //文件的类型

    public final static String ALBUMS = "albums";     //相册名

    public final static String NAS_ALBUMS = "nasAlbums"; //备份至nas的相册名

    public final static String TITLE_ID = "titleId";

    public final static String NAS_THUMBNAIL_PATH = "nasThumbnailPath";    //缩略图的路径

    public final static String SHOOTING_LOCATION = "shootingLocation";

    public final static String AI_LABEL = "aiLabel";

    public final static String RATE = "rate";

    public final static String TASK_TYPE = "taskType";

    public final static String SHOOTING_TIME = "shootingTime";

    public final static String STATUS = "status";

    /**
     * Stored as an integer; TransferData treats only 1 as true.
     */
    public final static String REPORT_STATUS = "reportStatus";

    public final static String FILE_FOLDER_ID = "fileFolderID";

    public final static String IS_SHARED = "isShared";

    /**
     * Read from the cursor under this name, but sent to the map under the key "index".
     */
    public final static String INDEX = "nasIndex";

    public final static String FAIL = "fail";

    public final static String VIDEO_TIME = "videoTime";
}
