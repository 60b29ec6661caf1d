/*
 * Holds the parameters of one video request as a plain mutable bean: device and server details,
 * session keys and tokens, video and picture URLs, encryption settings and stream timing. Each
 * getter returns its field as stored and each setter overwrites it with no check, so unset strings
 * stay null and unset numbers stay zero.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.video;

public class VideoToken {
    private String devId; // 设备ID
    /**
     * Session key for the picture request. It is kept apart from sessionKey and videoSessionKey,
     * and each of the three is set and read on its own.
     */
    private String picSessionKey;
    private String picUrl; //图片下载地址
    private int reqType; // 播放类型
    private String reqServer; // 请求服务器地址
    private String sessionKey; // 会话密钥
    private String streamUrl;
    private String token;//校验码
    private String urlInterface;//获取服务器信息的接口类型ip或信令
    private String urlType;//服务器地址类型，http或https
    private String videoKey; // 视频密钥
    private String videoPath; // 视频播放路径

    private String videoUrl; // 请求到的视频URL
    /**
     * Encryption method for the video, stored apart from encryptMethod and picEncryptMethod below.
     * None of the three is derived from another; each changes only through its own setter.
     */
    private int videoEncryptMethod;
    private String videoSessionKey; // 视频请求会话key
    /**
     * The codes match VideoDownloadConstant.TYPE_VIDEO_CLOUD through TYPE_VIDEO_NAS. An int field
     * starts at 0, so a token whose type was never set reads as the cloud type.
     */
    private int videoType; // 视频请求类型，分别为：VIDEO_CLOUD(0)，VIDEO_TF(1)，VIDEO_ALARM(2)，VIDEO_NAS(3)
    /**
     * No unit is enforced here, and the value stays 0 until setVideoStartTime is called.
     */
    private long videoStartTime; // 视频请求开始时间

    /**
     * Kept beside streamUrl, but the two are independent fields: setting one leaves the other
     * unchanged.
     */
    private String stream;
    private String ethMac; // Mac地址
    /**
     * Duration and fps both default to 0 when never set, so a reader that divides by either would
     * divide by zero.
     */
    private int duration; // 视频分段时长
    private int fps; // 视频帧率
    /**
     * encryptMethod and encryptMode are separate ints. Nothing here ties one to the other or
     * limits their values.
     */
    private int encryptMethod;
    private int encryptMode;
    private int picEncryptMethod;

    public String getDevId() {
        return devId;
    }

    public int getDuration() {
        return duration;
    }

    public int getEncryptMethod() {
        return encryptMethod;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public String getEthMac() {
        return ethMac;
    }

    public int getFps() {
        return fps;
    }

    public int getPicEncryptMethod() {
        return picEncryptMethod;
    }

    public String getPicSessionKey() {
        return picSessionKey;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getReqServer() {
        return reqServer;
    }

    public int getReqType() {
        return reqType;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getStream() {
        return stream;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getToken() {
        return token;
    }

    public String getUrlInterface() {
        return urlInterface;
    }

    public String getUrlType() {
        return urlType;
    }

    public int getVideoEncryptMethod() {
        return videoEncryptMethod;
    }

    public String getVideoKey() {
        return videoKey;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoSessionKey() {
        return videoSessionKey;
    }

    public long getVideoStartTime() {
        return videoStartTime;
    }

    public int getVideoType() {
        return videoType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Setters assign the argument directly, null included, so the matching getter later returns
     * exactly what was passed.
     */
    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEncryptMethod(int encryptMethod) {
        this.encryptMethod = encryptMethod;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public void setEthMac(String ethMac) {
        this.ethMac = ethMac;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setPicEncryptMethod(int picEncryptMethod) {
        this.picEncryptMethod = picEncryptMethod;
    }

    public void setPicSessionKey(String picSessionKey) {
        this.picSessionKey = picSessionKey;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setReqServer(String reqServer) {
        this.reqServer = reqServer;
    }

    public void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrlInterface(String urlInterface) {
        this.urlInterface = urlInterface;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public void setVideoEncryptMethod(int videoEncryptMethod) {
        this.videoEncryptMethod = videoEncryptMethod;
    }

    public void setVideoKey(String videoKey) {
        this.videoKey = videoKey;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoSessionKey(String videoSessionKey) {
        this.videoSessionKey = videoSessionKey;
    }

    public void setVideoStartTime(long videoStartTime) {
        this.videoStartTime = videoStartTime;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
