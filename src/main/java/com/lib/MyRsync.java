/*
 * Wraps native file-pulling code from the myrsync library. The static block loads the library and
 * then calls native_init once per class load, and each constructor then runs native_setup. After
 * that, pullFiles, the date setters, setLogLevel, cancelPull and release all go to native code.
 * Progress, not-found, completion and error reports come back through the RsyncCallback passed to
 * pullFiles.
 */
package com.lib;

public class MyRsync {
    static {
        System.loadLibrary("myrsync");
        // native_init is itself native, so it can only run after loadLibrary has linked it;
        // calling it first would throw UnsatisfiedLinkError.
        native_init();
    }

    public interface RsyncCallback {
        void onProgress(int progress, int filecode);
        void onNotFound();
        void onComplete(String msg);
        void onError(String msg);
    }

    public static final int TIME_AXIS_MODE		        = 101;		//定时抓拍下载
    public static final int VIDEO_LIST_MODE		        = 102;		//视频列表下载
    public static final int VIDEO_DOWNLOAD_MODE	        = 103;		//视频下载
    public static final int PIC_DOWNLOAD_MODE	        = 104;		//图片下载

    /**
     * TF and NAS variants extend a base mode by one digit, for example TIME_AXIS_MODE 101 becomes
     * 1011 for TF and 1012 for NAS.
     */
    public static final int TF_TIME_AXIS_MODE		    = 1011;		//tf卡定时抓拍下载
    public static final int TF_VIDEO_LIST_MODE		    = 1021;		//tf卡视频列表下载

    public static final int NAS_VIDEO_LIST_MODE		    = 1022;		//NAS视频列表下载
    public static final int NAS_TIME_AXIS_MODE          = 1012;     //nas定时抓拍下载

    public enum Level {
        Debug,
        Trace,
        Info,
        Warning,
        Error,
        Fatal
    }

    private long mNativeContext;
    private static native void native_init();
    private native void native_setup() throws RuntimeException;
    private native void native_finalize();

    public MyRsync() {
        try {
            native_setup();
        } catch (RuntimeException e) {
            // A setup failure is only printed, and the constructor still returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            native_finalize();
        } finally {
            super.finalize();
        }
    }

    public native int pullFiles(String localFile, int videoFrom, String from_date, String to_date, String host,
                               String username, String password, String remotePath, String sub_dev_uuid, int port,
                               RsyncCallback callback) throws IllegalStateException;

    public native void setCurrentDate(String currentDate) throws IllegalStateException;

    public native void setSelectedDates(String selectedDates) throws IllegalStateException;

    public native void setLogLevel(int level) throws IllegalStateException;

    public native void cancelPull() throws IllegalStateException;

    public native void release();
}
