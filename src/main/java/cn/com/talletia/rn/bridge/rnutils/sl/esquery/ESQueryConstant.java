/*
 * Holds shared constants for the ES query code: pull intervals for each recording mode, numeric
 * codes for network errors and failures reported to the H5 side, event-name strings, the
 * TF-versus-NAS query mode, a storage status value, recording modes and two device access types.
 * Several ints share the same values in different groups (for example 0, 1 and 2 each appear more
 * than once), so a value's meaning depends on which group it is read against.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery;

public class ESQueryConstant {
    //事件模式录像，拉取频率
    public static final int PULL_INTERVAL_OF_RECORD_EVENT = 3;
    //全天录像，拉取频率
    public static final int PULL_INTERVAL_OF_RECORD_ALL_DAY = 10;
    //获取nas端视频列表及tf卡规划图列表时，网络断开通知h5代码
    public static final int VIDEO_LIST_OBTAIN_NET_ERROR = 1;
    //获取nas端封面时，网络断开通知h5代码
    public static final int COVERS_DOWNLOAD_NET_ERROR = 2;
    //获取nas端告警时，网络断开通知h5代码
    public static final int ALARMS_DOWNLOAD_NET_ERROR = 3;
    //获取视频列表(规划图)失败
    public static final int OBTAIN_VIDEO_LIST_FAILED = 0;
    /**
     * Event names for TF-card and NAS alarm and video results, of the kind ESQueryHelper.sendToRN
     * takes as its event argument.
     */
    public static final String EVENT_GET_TF_CARD_ALARMS = "getTFCardAlarms";
    public static final String EVENT_GET_TF_CARD_VIDEOS = "getTFCardVideos";
    public static final String EVENT_GET_NAS_ALARMS = "getNASAlarms";
    public static final String EVENT_GET_NAS_VIDEOS = "getNASVideos";

    /**
     * SD-card event names, including two that report query error status.
     */
    public static final String EVENT_GET_SDCARD_VIDEO = "getSdcardVideo";
    public static final String EVENT_GET_SDCARD_DATE = "getSdcardDate";
    public static final String EVENT_GET_SDCARD_TIME_AXIS_VIDEO = "getSdcardTimeAxisVideo";
    public static final String EVENT_GET_SDCARD_TIME_AXIS_DATE = "getSdcardTimeAxisDate";
    public static final String EVENT_GET_SDCARD_TIME_AXIS_ALARM = "getSdcardTimeAxisAlarm";
    public static final String EVENT_SDCARD_QUERY_ERROR_STATUS = "sdcardQueryErrorStatus";
    public static final String EVENT_SDCARD_TIME_AXIS_QUERY_ERROR_STATUS = "sdcardTimeAxisQueryErrorStatus";

    //0 表示从 TF 卡获取数据的模式
    public static final int ES_QUERY_MODE_TF = 0;
    //1 表示从 NAS 获取数据的模式
    public static final int ES_QUERY_MODE_NAS = 1;
    /**
     * Only the normal status value is defined here; other status values are not named.
     */
    public static final int EXTERNAL_STORAGE_STATUS_NORMAL = 2;
    //全天录像
    public static final int MODE_RECORD_ALL_DAY = 0;
    //事件录像
    public static final int MODE_RECORD_EVENT = 1;

    /**
     * Access types are named only by their numbers.
     */
    public static final int DEVICE_ACCESS_TYPE_1 = 1;
    public static final int DEVICE_ACCESS_TYPE_2 = 2;
}
