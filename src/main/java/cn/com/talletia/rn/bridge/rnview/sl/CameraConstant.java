/*
 * Holds shared camera constants: integer codes for the five video playback modes and the storage
 * path prefixes.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.os.Environment;

import java.io.File;

public class CameraConstant {

    // 视频模式
    public static final int VIDEO_TYPE_LIVE = 0;
    public static final int VIDEO_TYPE_ALARM = 1;
    public static final int VIDEO_TYPE_TF = 2;
    public static final int VIDEO_TYPE_CLOUD = 3;
    public static final int VIDEO_TYPE_LOCAL = 4;


    // 基础路径
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    // 相册路径
    public static final String DCIM_PATH = Environment.DIRECTORY_DCIM + File.separator + "smartHome" + File.separator;

}
