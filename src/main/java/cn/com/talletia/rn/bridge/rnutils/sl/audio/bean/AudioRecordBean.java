/*
 * Holds capture settings for sending recorded audio: a send URL plus bit rate, encoding, sample
 * rate and source as plain integers, stored by setters without checks.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.audio.bean;

public class AudioRecordBean {
    /**
     * Starts as an empty string, so the getter returns non-null until null is stored.
     */
    private String audioSendUrl = "";
    private int aacBitRate;
    private int audioEncoding; //音频编码
    private int audioSample;   //采样率
    private int audioSource;

    /**
     * Zero until set, like the other int fields.
     */
    public int getAACBitRate() {
        return aacBitRate;
    }

    public int getAudioEncoding() {
        return audioEncoding;
    }

    public int getAudioSample() {
        return audioSample;
    }

    public String getAudioSendUrl() {
        return audioSendUrl;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setAACBitRate(int aacBitRate) {
        this.aacBitRate = aacBitRate;
    }

    public void setAudioEncoding(int audioEncoding) {
        this.audioEncoding = audioEncoding;
    }

    public void setAudioSample(int audioSample) {
        this.audioSample = audioSample;
    }

    public void setAudioSendUrl(String audioSendUrl) {
        this.audioSendUrl = audioSendUrl;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }
}
