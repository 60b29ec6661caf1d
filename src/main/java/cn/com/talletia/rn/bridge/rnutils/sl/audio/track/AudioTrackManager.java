/*
 * Streams raw PCM bytes to the speaker through an AudioTrack. init requests audio focus and builds
 * the track, using a stream-type constructor below Android O and AudioAttributes with
 * AudioTrack.Builder from O on. It then attaches a LoudnessEnhancer and starts playback.
 * writeAudioBuffer feeds bytes, and destroy abandons focus and releases the enhancer and track.
 * isLiveVideo picks voice-call usage and speech content instead of media and music. Writes before
 * init or after destroy are ignored because the track is null then.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.audio.track;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;

import com.tencent.mars.xlog.Log;

/**
 * AudioTrack管理器
 */
public class AudioTrackManager {

    private static final String TAG = "AudioTrackManager";
    private final AudioManager audioManager;
    private final boolean isLiveVideo;
    /**
     * Sample rate, channel mask and encoding are passed unchanged to both getMinBufferSize and the
     * track, so the buffer size always matches the format being played.
     */
    private final int audioSample;
    private final int audioChannel;
    private final int audioEncoding;

    /**
     * Only one of these two is set on a device: the request object from Android O on, the listener
     * below it. abandonAudioFocus must hand back that same instance.
     */
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;
    // 音轨
    private AudioTrack audioTrack;
    // 音频增益器
    private LoudnessEnhancer enhancer;
    // 音轨内部的音频存储空间大小
    private int bufferSize;

    public AudioTrackManager(AudioManager audioManager, boolean isLiveVideo, int audioSample, int audioChannel, int audioEncoding) {
        this.audioManager = audioManager;
        this.isLiveVideo = isLiveVideo;
        this.audioSample = audioSample;
        this.audioChannel = audioChannel;
        this.audioEncoding = audioEncoding;
    }

    /**
     * Uses the same SDK check as createAudioTrack, so it releases whichever object that path
     * registered. From O on it does nothing when no request was made.
     */
    private void abandonAudioFocus(){
        Log.d(TAG, "abandonAudioFocus");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(focusChangeListener);
            focusChangeListener = null;
        } else {
            if (focusRequest != null){
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
        }
    }

    /**
     * 创建音轨
     * @return 返回最小缓冲区大小，如果在获取缓冲区大小之前失败则返回-1
     */
    private int createAudioTrack(){
        Log.d(TAG, "createAudioTrack");
        // 旧版本API创建音轨及请求音频焦点时使用的音频流类型
        int muxedStreamType = -1;
        // 音轨内部的音频存储空间大小
        int minBufferSize = -1;
        // Any exception from focus, buffer sizing, track or enhancer setup lands in the catch
        // below and is only printed. The method still returns whatever minBufferSize held at that
        // point.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below O the stream type both routes the track and names the stream in the focus
                // request: voice call for live video, music otherwise.
                muxedStreamType = isLiveVideo ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                requestAudioFocus(muxedStreamType);
                minBufferSize = AudioTrack.getMinBufferSize(audioSample, audioChannel, audioEncoding);
                audioTrack = new AudioTrack(muxedStreamType, audioSample, audioChannel, audioEncoding, minBufferSize, AudioTrack.MODE_STREAM);
            } else {
                // 构造Attributes
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(isLiveVideo ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                        .setContentType(isLiveVideo ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                // 请求音频焦点
                requestAudioFocus(audioAttributes);
                minBufferSize = AudioTrack.getMinBufferSize(audioSample, audioChannel, audioEncoding);
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setBufferSizeInBytes(minBufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(audioEncoding)
                                .setSampleRate(audioSample)
                                .setChannelMask(audioChannel)
                                .build())
                        .build();
            }

            // A track that fails to initialize is released and nulled before the throw, so destroy
            // and writeAudioBuffer skip it instead of calling into a released track.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                audioTrack.release();
                audioTrack = null;
                throw new IllegalStateException("createAudioTrack: create audioTrack failed!");
            }
            audioTrack.setVolume(1.0f);
            // 设置音频增益
            enhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
            // The enhancer is bound to this track's audio session id. setTargetGain takes
            // millibels, so 500 asks for a 5 dB boost.
            enhancer.setTargetGain(500);
            enhancer.setEnabled(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        Log.d(TAG, "createAudioTrack: bufferSize = " + minBufferSize);
        return minBufferSize;
    }

    /**
     * Focus changes are only logged, so playback keeps running on loss, transient loss or ducking.
     */
    private void handleAudioFocusChange(int focusChange){
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "handleAudioFocusChange: AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "handleAudioFocusChange: AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "handleAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "handleAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
        }
    }

    /**
     * 请求音频焦点
     * @param audioAttributes 音频流配置信息
     */
    @SuppressLint("NewApi")
    private void requestAudioFocus(AudioAttributes audioAttributes) {
        // The request is kept in focusRequest because abandonAudioFocusRequest needs the same
        // object. The NewApi warning is suppressed since only the O-and-later branch calls this.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(focusChange -> handleAudioFocusChange(focusChange))
                .build();
        int res = audioManager.requestAudioFocus(focusRequest);
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "requestAudioFocus: audio focus request granted!");
        } else {
            Log.d(TAG, "requestAudioFocus: audio focus request failed!");
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        // Focus goes first, then the enhancer, then the track whose session it is attached to.
        // Each field is nulled, so a second destroy does nothing beyond the focus call.
        abandonAudioFocus();
        if (enhancer != null) {
            enhancer.setEnabled(false);
            enhancer.release();
            enhancer = null;
            Log.d(TAG, "destroy: enhancer release");
        }
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            Log.d(TAG, "destroy: audioTrack release");
        }
    }

    /**
     * 音频播放的初始化
     * @return 是否初始化并开启成功
     */
    public boolean init(){
        Log.d(TAG, "init");
        // 创建AudioTrack
        bufferSize = createAudioTrack();
        if (bufferSize == -1) { // 如果创建AudioTrack失败
            destroy();
            return false;
        } else { // 如果创建AudioTrack成功
            try {
                // If play throws, including when no track was built, everything is released and
                // false is returned.
                audioTrack.play();
            } catch (Exception e) {
                e.printStackTrace();
                destroy();
                return false;
            }
        }
        return true;
    }

    /**
     * 输出音频缓冲区到音频轨中进行播放
     * @param buffer 存放输出音轨的音频数据缓冲区
     * @param offsetInBytes 偏移字节数
     * @param sizeInBytes 需要写入（播放）的字节数
     */
    public void writeAudioBuffer(byte[] buffer, int offsetInBytes, int sizeInBytes){
        if (audioTrack != null) {
            // In stream mode this write blocks until the bytes are queued into the track buffer.
            // Its returned count is not checked.
            audioTrack.write(buffer, offsetInBytes, sizeInBytes);
        }
    }

    /**
     * 请求音频焦点（兼容API 26以下）
     * @param muxedStreamType 音频流类型
     */
    private void requestAudioFocus(int muxedStreamType) {
        // A fresh listener is stored on each call so abandonAudioFocus can pass back the exact
        // instance registered here.
        focusChangeListener = focusChange -> handleAudioFocusChange(focusChange);
        int res = audioManager.requestAudioFocus(focusChangeListener, muxedStreamType, AudioManager.AUDIOFOCUS_GAIN);
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "requestAudioFocus: audio focus request granted!");
        } else {
            Log.d(TAG, "requestAudioFocus: audio focus request failed!");
        }
    }

    /**
     * 获取音轨内部的音频存储空间大小
     * @return 音轨内部的音频存储空间大小
     */
    public int getBufferSize(){
        // Holds the value from the last init: 0 before any init, -1 after one that failed before
        // sizing.
        return bufferSize;
    }
}
