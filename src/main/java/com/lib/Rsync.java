/*
 * Exposes native methods from the NewRsync library, which is loaded once when the class loads.
 * There is no Java-side state and no per-instance setup call, unlike MyRsync. Every call, from the
 * start methods through cancel, the state queries and the idle wait with its CheckCallback, is
 * handled in native code.
 */
package com.lib;

public class Rsync {
    static {
        System.loadLibrary("NewRsync");
    }

    public interface CheckCallback {
        void onIdle();
    }

    public enum Level {
        Debug,
        Trace,
        Info,
        Warning,
        Error,
        Fatal
    }

    public native int start(String localPath, int mode, String host, String username, String password, String days, String auth, String port, String options);

    public native int renewRsyncState();

    public native void setLogLevel(int level);

    public native int myStartWithCoverList(String localPath, int mode,String host, String username, String password, String days, String auth, String port, String x, String coverList, int timeout, String sub_dev_uuid);

    public native int cancel();

    public native int downloadState();

    public native int downloadBytes();

    public native boolean isRsyncIdle();

    public native void waitForRsyncIdle(CheckCallback callback);
}
