/*
 * Mutable holder for one download entry: its device and video ids, video type, file paths, picture
 * source fields, and current and last progress and state. It keeps Object's equals and hashCode,
 * so queue removal and map lookups treat two instances with the same videoId as different beans.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean;

public class VideoBean {
    private String devId;
    /**
     * Its text form is the key of this entry in the client's download list JSON, which
     * deleteDownload removes.
     */
    private long downloadTime;
    private long startTime;
    /**
     * Key of the entry in the manager's download map; a second bean with the same id replaces the
     * first.
     */
    private String videoId;
    /**
     * Compared with TYPE_VIDEO_TF and TYPE_VIDEO_NAS to pick the picture downloader and to decide
     * whether the picture file is deleted.
     */
    private int videoType;
    private String picSessionKey;
    /**
     * This file is deleted when the entry is removed and when an unfinished entry is reloaded at
     * init.
     */
    private String videoDownloadPath;
    private String esVideoPath;

    private String picUrl;
    /**
     * The manager checks that this file exists and is non-empty before skipping the picture
     * download.
     */
    private String picDownloadPath;
    /**
     * Starts false, so a new bean's picture is downloaded unless the file is already found.
     */
    private boolean picIsDownloaded = false;
    private int picEncryptMode;

    private int downloadProgress;
    private int lastDownloadProgress;
    /**
     * Set to STATE_DOWNLOAD_INIT whenever the bean is queued and to STATE_DOWNLOAD_ERROR on
     * network loss.
     */
    private int downloadState;
    /**
     * videoBeanInit sets this to -1 and both progress fields to 0.
     */
    private int lastDownloadState;
    // 已下载的视频大小
    private long downloadVideoSize;

    private String ethMac;
    private String urlInterface;
    private String urlType;


    public String getDevId() {
        return devId;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public long getDownloadVideoSize() {
        return downloadVideoSize;
    }

    public String getESVideoPath() {
        return esVideoPath;
    }

    public String getEthMac() {
        return ethMac;
    }

    public int getLastDownloadProgress() {
        return lastDownloadProgress;
    }

    public int getLastDownloadState() {
        return lastDownloadState;
    }

    public String getPicDownloadPath() {
        return picDownloadPath;
    }

    public int getPicEncryptMode() {
        return picEncryptMode;
    }

    public String getPicSessionKey() {
        return picSessionKey;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUrlInterface() {
        return urlInterface;
    }

    public String getUrlType() {
        return urlType;
    }

    public String getVideoDownloadPath() {
        return videoDownloadPath;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getVideoType() {
        return videoType;
    }

    public boolean isPicIsDownloaded() {
        return picIsDownloaded;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setDownloadVideoSize(long downloadVideoSize) {
        this.downloadVideoSize = downloadVideoSize;
    }

    public void setESVideoPath(String esVideoPath) {
        this.esVideoPath = esVideoPath;
    }

    public void setEthMac(String ethMac) {
        this.ethMac = ethMac;
    }

    public void setLastDownloadProgress(int lastDownloadProgress) {
        this.lastDownloadProgress = lastDownloadProgress;
    }

    public void setLastDownloadState(int lastDownloadState) {
        this.lastDownloadState = lastDownloadState;
    }

    public void setPicDownloadPath(String picDownloadPath) {
        this.picDownloadPath = picDownloadPath;
    }

    public void setPicEncryptMode(int picEncryptMode) {
        this.picEncryptMode = picEncryptMode;
    }

    public void setPicIsDownloaded(boolean picIsDownloaded) {
        this.picIsDownloaded = picIsDownloaded;
    }

    public void setPicSessionKey(String picSessionKey) {
        this.picSessionKey = picSessionKey;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUrlInterface(String urlInterface) {
        this.urlInterface = urlInterface;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public void setVideoDownloadPath(String videoDownloadPath) {
        this.videoDownloadPath = videoDownloadPath;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }
}
