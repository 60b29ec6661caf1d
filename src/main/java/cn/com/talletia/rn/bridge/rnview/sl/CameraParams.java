/*
 * Keeps one lazily created shared record of the current video playback mode, which callers read
 * and write through getInstance().
 */
package cn.com.talletia.rn.bridge.rnview.sl;

/**
 * Camera相关信息记录
 */

public class CameraParams {
    public static CameraParams instance = null;
    /**
     * 当前视频播放模式
     */
    public int videoType;

    public static CameraParams getInstance() {
        if (instance == null) {
            instance = new CameraParams();
        }
        return instance;
    }

    /**
     * 清除实例类对象
     */
    public void clear() {
        // Only the static reference is dropped, so the next getInstance() call builds a fresh
        // object whose videoType starts at 0.
        if (instance != null) {
            instance = null;
        }
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }
}
