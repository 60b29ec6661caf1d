package lib.zte.homecare;

/**
 * Global sink for cloud errors, set through ZTEHomecareSDK.init: every failed request reports its
 * api or url, the code and the message here.
 */
public interface AppErrorListener {
    void onError(String url, int code, String msg);
}
