/*
 * Holds the measurements from one video playback speed test and turns them into display text and a
 * quality grade. A probe fills the fields through the setters. Most numeric fields start at -1,
 * meaning not measured, and the text methods print that -1 as it is. Each text method first asks
 * the BaseResult parent for its own text and only builds a video-specific string when the parent
 * returns an empty one. getCode from the parent and errorCode together decide whether a result is
 * shown as invalid, failed or plain.
 */
package app.probe.video;

import app.task.BaseResult;
import app.task.TaskTypes;

/**
 * 视频播放测速结果。
 */
public class VideoProbeResult extends BaseResult {



    /**
     * The value -1 is the sentinel for "no error". getErrorMessage and getQualityLevel compare
     * against exactly -1, so any other value, including 0, counts as an error.
     */
    private int errorCode = -1;//错误码, -1 表示无错误
    private String videoName = "";//视频名称
    private String videoUrl = "";//视频播放地址
    private int index = -1;//视频素材序号
    private String videoId = "";//视频素材ID
    private String sourceTag = "";
    private long dnsTime = -1;//DNS解析时延(ms)
    private long connectDelay = -1;//连接时长
    private String videoIp = "";//视频源IP地址
    private String ipRegion = "";//IP地址归属
    /**
     * Drives getQualityLevel. The default -1 is below the 100 ms threshold there, so an unset
     * delay grades as the best level.
     */
    private long firstBufferDelay = -1;//首次缓冲时延(ms)
    private long stallTotal = -1;//卡顿总时延(ms)
    private int sampleCount = -1;
    private long totalBytes = -1;
    /**
     * Shared by getCodeText, getCodeDisplay and toString.
     */
    private float avgSpeed = -1;//平均下载速率(Mbps)
    private float maxSpeed = -1;//峰值下载速率(Mbps)
    private int retryCount = -1;
    private int bitrate = -1;//视频码率
    private int videoWidth = -1;//视频宽度
    private int videoHeight = -1;//视频高度
    private int frameRate = -1;//视频帧率
    private int stallCount = -1;//视频卡顿次数
    private int pingTime = -1;
    /**
     * Stored as a fraction. getCodeDisplay multiplies it by 100.
     */
    private float stallRate = -1;//视频卡顿率
    private boolean playable = false;//视频是否可播放
    private boolean cached = false;
    private int segmentCount = -1;
    private int redirectCount = -1;
    private int httpCode = -1;//http响应码
    private int dropFrames = -1;
    /**
     * Starts at 0 rather than the -1 sentinel the other counters use.
     */
    private int loadCount = 0;
    private float speedScore = -1;


    /**
     * 基类未给出文本时，展示平均下载速率。
     */
    @Override
    public String getCodeText() {
        // Text from the base class takes precedence. Only an empty string falls through to the
        // speed, so an avgSpeed of 3.456 gives "3.46Mbps" and an unset one gives "-1.00Mbps".
        String text = super.getCodeText();
        if (!text.isEmpty()) {
            return text;
        } else {
            return String.format("%.2f", getAvgSpeed()) + "Mbps";
        }
    }

    /**
     * 按固定顺序拼接视频测速结果的摘要文本。
     */
    @Override
    public String getCodeDisplay() {


        // Same precedence as getCodeText: a non-empty base display replaces the whole video
        // summary.
        String result = super.getCodeDisplay();
        if (!result.isEmpty()) {
            return result;
        } else {
            StringBuilder text = new StringBuilder();
            text.append(" 视频名称:").append(videoName).append("\n");
            text.append("首次缓冲时延:").append(firstBufferDelay).append("ms\n");
            text.append("DNS解析时延:").append(dnsTime).append("ms\n");
            // Shown with two decimals and no unit. For example 0.05 prints "5.00", while an unset
            // -1 prints "-100.00".
            text.append("卡顿率:").append(String.format("%.2f", stallRate * 100)).append("\n");
            text.append("平均下载速率:").append(String.format("%.2f", getAvgSpeed())).append("Mbps\n");
            text.append("峰值下载速率:").append(String.format("%.2f", getMaxSpeed())).append("Mbps\n");
            text.append("卡顿总时延:").append(stallTotal).append("ms\n");
            // The label depends only on height. 1080 gives 超清, 480 gives 高清, and anything under
            // 360, including the unset -1, gives 标清.
            if (videoHeight >= 720) {
                text.append("视频品质:").append("超清").append("\n");
            } else if (videoHeight >= 360) {
                text.append("视频品质:").append("高清").append("\n");
            } else {
                text.append("视频品质:").append("标清").append("\n");
            }
            text.append("视频源IP地址:").append(videoIp).append("\n");
            // The last line has no trailing newline, unlike the lines before it.
            text.append("IP地址归属:").append(ipRegion).append("");
            return text.toString();
        }

    }

    @Override
    public String getErrorMessage() {

        // A non-zero base code marks the result invalid whatever errorCode holds. errorCode is
        // only checked once the base code is 0.
        if(getCode() != 0){
            return videoName + "(无效)";
        } else {

            if (getErrorCode() != -1){//存在错误码的情况下
                return videoName + "(失败)";
            }
            return videoName;

        }
    }


    /**
     * 根据首次缓冲时延和错误码生成 0 到 3 的展示档位。
     */
    public int getQualityLevel() {
        int level;
        double score;
        // Any error forces level 0. The delay branch below can never produce 0, so level 0 always
        // means an error.
        if(errorCode != -1){
            level = 0;
        }else {
            // Delays under 100 ms, including the unset -1, get the top score of 5.
            if(firstBufferDelay < 100){//百毫秒内
                score = 5;
            }else if(firstBufferDelay > 25000){//缓冲时延 > 25秒，0分
                score = 0;
            }else {
                // The curve falls from about 5 toward 0 as the delay grows, and it meets the
                // >25000 branch exactly, because 30000/30000 - 1 = 0. Worked values: 400 ms gives
                // 30000/5400 - 1 ≈ 4.56, which is level 3. 1000 ms gives 4.0, which is level 2.
                // 2000 ms gives about 3.29, which is level 1. The cut points fall at roughly 454
                // ms and 1666 ms.
                score = 30000.0 / (firstBufferDelay + 5000) - 1;
            }
            if(score >= 4.5){
                level = 3;
            }else if(score >= 3.5){
                level = 2;
            }else{
                // Scores below 3.5, including 0 for very long delays, still land at level 1, so a
                // slow but error-free run never reaches 0.
                level = 1;
            }
        }
        return level;
    }

    @Override
    public int getKind() {
        // Tags this result as the video task type for code that dispatches on getKind.
        return TaskTypes.TYPE_VIDEO;
    }

    public VideoProbeResult() {
        super();

    }



    public int getErrorCode() {
        return errorCode;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getIndex() {
        return index;
    }


    public String getVideoId() {
        return videoId;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public long getConnectDelay() {
        return connectDelay;
    }

    public String getVideoIp() {
        return videoIp;
    }

    public String getIpRegion() {
        return ipRegion;
    }

    public long getFirstBufferDelay() {
        return firstBufferDelay;
    }

    public long getStallTotal() {
        return stallTotal;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getStallCount() {
        return stallCount;
    }

    public int getPingTime() {
        return pingTime;
    }

    public float getStallRate() {
        return stallRate;
    }

    public boolean isPlayable() {
        return playable;
    }

    public boolean isCached() {
        return cached;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public int getRedirectCount() {
        return redirectCount;
    }


    public int getHttpCode() {
        return httpCode;
    }

    public int getDropFrames() {
        return dropFrames;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public float getSpeedScore() {
        return speedScore;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public void noopInt(int freeValue) {
    }

    public void setVideoIp(String videoIp) {
        this.videoIp = videoIp;
    }

    public void setIpRegion(String ipRegion) {
        this.ipRegion = ipRegion;
    }

    /**
     * Setting this changes the grade returned by getQualityLevel.
     */
    public void setFirstBufferDelay(long firstBufferDelay) {
        this.firstBufferDelay = firstBufferDelay;
    }

    public void setStallTotal(long stallTotal) {
        this.stallTotal = stallTotal;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setStallCount(int stallCount) {
        this.stallCount = stallCount;
    }

    /**
     * Pass a fraction such as 0.05, not a percentage, because the display scales it by 100.
     */
    public void setStallRate(float stallRate) {
        this.stallRate = stallRate;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }


    public void setConnectDelay(long connectDelay) {
        this.connectDelay = connectDelay;
    }

    public void setDropFrames(int dropFrames) {
        this.dropFrames = dropFrames;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }




    public void noopFloatA(float freeValue) {
    }

    public void noopStringB(String freeValue) {
    }

    public void noopString(String freeValue) {
    }

    public void noopFloatB(float freeValue) {
    }

    public void noopFloatC(float freeValue) {
    }

    public void noopFloatD(float freeValue) {
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public void setPingTime(int pingTime) {
        this.pingTime = pingTime;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    /**
     * The height value is what selects the quality label in getCodeDisplay.
     */
    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }


    @Override
    public String toString() {
        // Prints the raw float speeds without the two-decimal formatting used by getCodeText and
        // getCodeDisplay, and it ignores the base class text.
        return  "videoName:" + videoName + "\n" +
                "videoIP:" + videoIp + "\n" +
                "videoURL:" + videoUrl + "\n" +
                "AvgSpeed:" + getAvgSpeed() + "Mbps\n" +
                "MaxSpeed:" + getMaxSpeed() + "Mbps" ;

    }
}
