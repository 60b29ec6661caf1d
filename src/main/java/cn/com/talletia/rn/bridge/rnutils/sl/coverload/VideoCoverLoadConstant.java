/*
 * Shared settings for cover loading: the worker count, the 320 by 180 size frames are scaled to,
 * and the type keys used as cover subfolder names.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload;

public class VideoCoverLoadConstant {
    // 加载封面线程池个数
    public static final int COVER_LOAD_POOL_SIZE = 3;
    // 封面的宽度
    public static final int COVER_WIDTH = 320;
    // 封面的高度
    public static final int COVER_HEIGHT = 180;
    // 封面类型 - 报警
    public static final String TYPE_ALARM_COVER = "alarm";
    // 封面类型 - 云存储
    public static final String TYPE_CLOUD_COVER = "cloud";
    // 封面类型 - 本地存储
    public static final String TYPE_LOCAL_COVER = "local";
}
