/*
 * Carries the encoding and sample rate for audio playback as two plain integers, both zero until
 * set.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.audio.bean;

public class AudioTrackBean {
    private int audioEncoding; //音频编码
    private int audioSample;   //采样率

    public int getAudioEncoding() {
        return audioEncoding;
    }

    public int getAudioSample() {
        return audioSample;
    }

    public void setAudioEncoding(int audioEncoding) {
        this.audioEncoding = audioEncoding;
    }

    public void setAudioSample(int audioSample) {
        this.audioSample = audioSample;
    }
}
