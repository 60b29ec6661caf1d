package com.talletia.smarthome.nas.entity;

/**
 * failReason
 */
public class FailReason {
    //正常状态
    public static final int NORMAL = 0;
    //文件存在了
    public static final int ALREADY_EXSIT  = 1;
    //已经在回收站
    public static final int ALREADY_IN_RECYCLE_BIN  = 2;
    //空间满了
    public static final int SPACE_FULL = 3;
    //samba连接异常
    public static final int SAMBA_CONNECT = 4;
    //samba账号为null
    public static final int SAMBA_ACCOUNT_NULL = 5;
    //IP为null
    public static final int IP_NULL = 6;
    //nas路径名和文件名为null
    public static final int NAS_FILE_PATH_OR_NAME_NULL  = 7;
    // 本地路径名为null
    public static final int ORIGIN_FILE_PATH_URI_NULL = 8;
    //其他
    public static final int OTHER = 9;
    //TCP返回,失败
    public static final int FAIL_TCP = 10;
    //TCP返回,cookie不匹配
    public static final int FAIL_TCP_COOKIE = 11;

    // 暂停
    public static final int PAUSED = 15;

    // 删除
    public static final int DELETED = 16;
}
