/*
 * Holds the state of the current playback: mainly a numeric play type that the is... checks
 * classify, plus device, path, speed, stop URL and a playing flag. Each constructed instance
 * registers itself in a static weak reference, so getInstance returns the newest one while
 * something else keeps it alive. The fields are volatile, so a value written by one thread is
 * visible to readers on other threads, but groups of fields are not updated together atomically.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.video;

import java.lang.ref.WeakReference;

/**
 * 视频播放参数
 */

public class VideoPlayParam {
    private volatile String devId;
    private volatile String playType;
    private volatile String videoPath;
    /**
     * -1 marks "not set", both at start and after clearVideoParam; videoPlayType uses the same
     * marker.
     */
    private volatile float videoPlaySpeed = -1.0f;
    private volatile int videoPlayType = -1;
    private volatile String stopVideoUrl;
    private volatile boolean videoIsPlaying;

    /**
     * Only the latest constructed instance is tracked. getInstance returns null before any
     * construction, or once that instance has been garbage collected.
     */
    private static WeakReference<VideoPlayParam> me;

    public VideoPlayParam() {
        me = new WeakReference<>(this);
    }

    public static VideoPlayParam getInstance() {
        return null == me ? null : me.get();
    }

    /**
     * Leaves playType, stopVideoUrl and videoIsPlaying untouched.
     */
    public void clearVideoParam() {
        devId = null;
        videoPath = null;
        videoPlayType = -1;
        videoPlaySpeed = -1.0f;
    }

    public String getDevId() {
        return devId;
    }

    public String getPlayType() {
        return playType;
    }

    public String getStopVideoUrl() {
        return stopVideoUrl;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public float getVideoPlaySpeed() {
        return videoPlaySpeed;
    }

    public int getVideoPlayType() {
        return videoPlayType;
    }

    /**
     * Codes overlap across the checks: 1 counts as live, VTCP live and VTCP video, while 51 counts
     * as both alarm and VTCP video, and 2 counts as both live and the other live check.
     */
    public boolean isAlarmVideo() {
        return 51 == videoPlayType ||
                61 == videoPlayType;
    }

    public boolean isCloudVideo() {
        return 52 == videoPlayType ||
                62 == videoPlayType;
    }

    public boolean isLiveVideo() {
        return 1 == videoPlayType ||
                2 == videoPlayType;
    }

    public boolean isLocalShortVideo() {
        return 3 == videoPlayType ||
                8 == videoPlayType;
    }

    public boolean isQiNiuLive() {
        return 2 == videoPlayType;
    }

    public boolean isSmbVideo() {
        return 7 == videoPlayType;
    }

    public boolean isTFVideo() {
        return 41 == videoPlayType ||
                42 == videoPlayType;
    }

    public boolean isVTCPLive() {
        return 1 == videoPlayType;
    }

    /**
     * VideoHelper.parseVTCPLiveVideoUrl sets 11 when the URL query has type=1.
     */
    public boolean isVTCPLiveCall() {
        return 11 == videoPlayType;
    }

    public boolean isVTCPVideo() {
        return 1 == videoPlayType ||
                51 == videoPlayType ||
                52 == videoPlayType;
    }

    public boolean isVideoIsPlaying() {
        return videoIsPlaying;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }

    public void setStopVideoUrl(String stopVideoUrl) {
        this.stopVideoUrl = stopVideoUrl;
    }

    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoPlaySpeed(float videoPlaySpeed) {
        this.videoPlaySpeed = videoPlaySpeed;
    }

    public void setVideoPlayType(int videoPlayType) {
        this.videoPlayType = videoPlayType;
    }
}
