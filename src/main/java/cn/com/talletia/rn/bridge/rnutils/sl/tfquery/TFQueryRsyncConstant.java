/*
 * Event names sent to the JavaScript side and numeric operation codes for rsync TF card queries.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery;

public class TFQueryRsyncConstant
{
    public static final String EVENT_GET_SDCARD_DATE = "getSdcardDate";
    public static final String EVENT_GET_SDCARD_VIDEO = "getSdcardVideo";
    public static final int RSYNC_OP_GET_DIR_INDEX = 0;
    public static final int RSYNC_OP_GET_FILE_INDEX = 1;
    public static final int RSYNC_OP_GET_THUMBNAIL = 2;
}
