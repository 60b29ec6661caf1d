package cn.com.talletia.rn.bridge.rnutils.sl.model;

/**
 * SL模块常量类
 */
public class ModelConstant {
    /**
     * 请求类型：方法
     */
    public static final String MODEL_REQUEST_TYPE_METHOD = "method";
    /**
     * 请求类型：属性获取
     */
    public static final String MODEL_REQUEST_TYPE_GET = "propertyGet";
    /**
     * 请求子类型：资源索引--目录
     */
    public static final String MODEL_REQUEST_SUB_TYPE_SYNC_DIR_INDEX = "syncDirIndex";
    /**
     * 请求子类型：资源索引--文件
     */
    public static final String MODEL_REQUEST_SUB_TYPE_SYNC_FILE_INDEX = "syncFileIndex";
    /**
     * 服务：本地存储
     */
    public static final String MODEL_SERVICE_NAME_LOCAL_STORAGE = "LocalStorage";
    /**
     * 服务：NAS
     */
    public static final String MODEL_SERVICE_NAME_NAS = "Nas";
    /**
     * 服务：MemoryCard
     */
    public static final String MODEL_SERVICE_NAME_MEMORY_CARD = "MemoryCard";

}
