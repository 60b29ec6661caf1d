package com.talletia.smarthome.nas.entity;

/**
 * status of file transfer
 */
public class TransferStatus {

    /**
     * WAIT is the status a newly built TransferData starts with.
     */
    public static final int WAIT = 0;
    //正在传输
    public static final int DOING = 1;
    //暂停传输
    public static final int PAUSE = 2;
    //传输失败
    public static final int FAIL = 3;
    //传输完成
    public static final int DONE = 4;
    //传输删除（未上传时删除本地文件）
    public static final int DELETED = 5;

}
