/*
 * Gathers the shared codes of the video download feature: event names sent to the JavaScript side,
 * video type codes, download state codes, toast codes and notification identifiers.
 * VideoDownloadHelper passes the event names to IOTCameraIJKModule2.sendEventToJs. It writes the
 * state code into the "state" field of its JSON and checks the complete and error codes to choose
 * what happens next.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload;

public class VideoDownloadConstant {
    /**
     * Key strings for progress and state, separate from the event names that follow.
     */
    public static final String PROCESS = "vtcp_download_progress";
    public static final String STATE = "vtcp_download_sate";
    // 发送给JS的事件名
    public static final String EVENT_GET_DOWNLOAD_LIST = "getDownloadList";
    public static final String EVENT_GET_DOWNLOAD_STATUS = "getDownloadStatus";
    public static final String EVENT_GET_DOWNLOAD_TOAST = "getDownloadToast";
    public static final String EVENT_GET_NOTIFY_CLICK = "getNotifyClick";


    // 云录像: 0, 卡录像: 1, 报警录像: 2, nas录像: 3
    public static final int TYPE_VIDEO_CLOUD = 0;
    public static final int TYPE_VIDEO_TF = 1;
    public static final int TYPE_VIDEO_ALARM = 2;
    public static final int TYPE_VIDEO_NAS = 3;

    public static final int STATE_DOWNLOAD_INIT = 0;
    public static final int STATE_DOWNLOAD_PREPARING = 1;
    public static final int STATE_DOWNLOAD_PREPARED = 2;
    public static final int STATE_DOWNLOAD_DOWNLOADING = 3;
    public static final int STATE_DOWNLOAD_PAUSE = 4;
    public static final int STATE_DOWNLOAD_STOP = 5;
    /**
     * On code 6, VideoDownloadHelper deletes the video from the database and the map, moves its
     * file to the album and drops its key from the cached list JSON.
     */
    public static final int STATE_DOWNLOAD_COMPLETE = 6;
    public static final int STATE_DOWNLOAD_SEEK_COMPLETE = 7;
    /**
     * On code 8, and only while the network is not marked lost, the helper calls its failure
     * listener instead of sending a status event.
     */
    public static final int STATE_DOWNLOAD_ERROR = 8;
    public static final int STATE_DOWNLOAD_URL_NOT_FOUND_ERROR = 9;
    public static final int STATE_DOWNLOAD_URL_NOT_EXIST_ERROR = 10;
    public static final int STATE_DOWNLOAD_DELETE = 11;
    public static final int STATE_DOWNLOAD_CLEAR = 12;

    // 已经存在，不能下载
    public static final int TOAST_VIDEO_EXIST = 0;

    // 不能停止
    public static final int TOAST_CAN_NOT_STOP = 1;

    // 不能删除
    public static final int TOAST_CAN_NOT_DELETE = 2;


    public static final String NOTIFICATION_INTENT_BOOL_EXTRA = "bool_extra";
    public static final int NOTIFICATION_CLICK_TO_DOWNLOAD_ACTION = 3294202;
    public static final int NOTIFICATION_CLICK_TO_LOCAL_ACTION = 2025202;
    /**
     * The channel id is a String and NOTIFICATION_ID is an int. They share the same digits but are
     * separate constants.
     */
    public static final String SERVICE_CHANNEL = "2224202";
    public static final int NOTIFICATION_ID = 2224202;
    public static final int NOTIFICATION_CLICK_CATE = 32;
}
