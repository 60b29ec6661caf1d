/*
 * Wraps one Android AudioRecord that delivers captured PCM chunks into a caller-supplied queue.
 * init builds the recorder at its minimum buffer size and attaches echo cancellation, noise
 * suppression and automatic gain control to its session where the device offers them. It also
 * prepares a position listener. registerRecordListener then hooks that listener and startRecord
 * begins capture, after which each periodic notification reads one buffer and queues a copy.
 * stopRecord, unregisterRecordListener and releaseRecord undo those steps one at a time, and
 * destroy runs them in order and then releases the effects.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.audio.record;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.tencent.mars.xlog.Log;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioRecordManager{
    private AudioRecord audioRecord = null;
    /**
     * Reused by every read in the listener; created by init with bufferSize bytes.
     */
    private byte[] recordBuffer;
    private int bufferSize;
    private final int audioSource;
    private final int audioSample;
    private final int audioChannel;
    private final int audioEncoding;
    private AudioRecord.OnRecordPositionUpdateListener recordPositionUpdateListener;
    /**
     * Keeps registerRecordListener and unregisterRecordListener from acting twice in a row.
     */
    private boolean listenerRegistered;
    /**
     * Supplied by the caller, which consumes the queued chunks; unregisterRecordListener empties
     * it.
     */
    private final LinkedBlockingQueue<byte[]> pcmAudioQueue;
    private static final String TAG = "AudioRecordManager";

    //三个音效：回声消除器/降噪器/自动增益控制器
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl automaticGainControl;



    public AudioRecordManager(LinkedBlockingQueue<byte[]> pcmAudioQueue, int audioSource, int audioSample, int audioChannel, int audioEncoding) {
        this.pcmAudioQueue = pcmAudioQueue;
        this.audioSource = audioSource;
        this.audioSample = audioSample;
        this.audioChannel = audioChannel;
        this.audioEncoding = audioEncoding;
    }

    @SuppressLint("MissingPermission")
    private int createAudioRecord() {
        Log.d(TAG, "createAudioRecord");
        // Stays -1 unless getMinBufferSize succeeds, and is reset to -1 on any exception, so the
        // return value alone tells init whether a usable recorder exists.
        int minBufferSize = -1;
        try {
            minBufferSize = AudioRecord.getMinBufferSize(audioSample, audioChannel, audioEncoding);
            // getMinBufferSize reports errors as negative codes, which are sent down the failure
            // path here.
            if (minBufferSize < 0) {
                throw new IllegalStateException("initAudioRecord: bufferSize is invalid");
            }
            audioRecord = new AudioRecord(audioSource, audioSample, audioChannel, audioEncoding, minBufferSize);
            Log.d(TAG, "createAudioRecord: sate = " +  audioRecord.getState());
            // A recorder that did not initialize is released at once so no native resources are
            // held by a failed object.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord =  null;
                throw new IllegalStateException("createAudioRecord: create audioRecord failed!");
            }
            //关联一个回声消除器
            int sessionId = audioRecord.getAudioSessionId();
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sessionId);
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                    Log.d(TAG, "createAudioRecord: AcousticEchoCanceler enabled!");
                }else{
                    Log.d(TAG, "createAudioRecord: failed to create AcousticEchoCanceler!");
                }
            }else{
                Log.d(TAG, "createAudioRecord: AcousticEchoCanceler not available on this device!");
            }
            //关联一个降噪器
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId);
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                    Log.d(TAG, "createAudioRecord: NoiseSuppressor enabled!");
                }else{
                    Log.d(TAG, "createAudioRecord: Failed to create NoiseSuppressor!");
                }
            }
            if (android.media.audiofx.AutomaticGainControl.isAvailable()) {
                automaticGainControl = android.media.audiofx.AutomaticGainControl.create(sessionId);
                if (automaticGainControl != null) {
                    automaticGainControl.setEnabled(true);
                    Log.d(TAG, "createAudioRecord: AutomaticGainControl enabled!");
                }else{
                    Log.d(TAG, "createAudioRecord: Failed to create AutomaticGainControl!");
                }
            }
        } catch (Exception e) {
            // 创建失败时返回 -1，由 init 判断
            minBufferSize = -1;
            e.printStackTrace();
        }
        Log.d(TAG, "createAudioRecord: bufferSize = " + minBufferSize);
        return minBufferSize;
    }

    /**
     * 关闭资源
     */
    public void destroy(){
        Log.d(TAG,"destroy");
        unregisterRecordListener();
        releaseRecord();
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
            Log.d(TAG, "destroy: echoCanceler release");
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
            Log.d(TAG, "destroy: noiseSuppressor release");
        }
        if (automaticGainControl != null) {
            automaticGainControl.setEnabled(false);
            automaticGainControl.release();
            automaticGainControl = null;
            Log.d(TAG, "destroy: automaticGainControl release");
        }
    }

    /**
     * 创建录音对象
     */
    public boolean init() {
        Log.d(TAG,"init");
        bufferSize = createAudioRecord();
        // On failure destroy releases any recorder and effects left behind and the listener is
        // never built, so registerRecordListener later finds no recorder and does nothing.
        if (bufferSize == -1) {
            destroy();
            return false;
        }
        recordBuffer = new byte[bufferSize];
        //监听器：当录制的数据达到一半长度时，将数据写入队列
        recordPositionUpdateListener = new AudioRecord.OnRecordPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioRecord recorder) {
            }

            @Override
            public void onPeriodicNotification(AudioRecord recorder) {
                if (recordBuffer != null) {
                    //AudioRecord.ERROR_INVALID_OPERATION:如果AudioRecord没有正确初始化
                    //AudioRecord.ERROR_BAD_VALUE：传递错误参数
                    //AudioRecord.ERROR_DEAD_OBJECT object:如果AudioRecord不再有效(共享内存可能已经死亡)
                    int readLength = recorder.read(recordBuffer, 0, bufferSize);
                    // Negative values are the error codes listed above, and zero means nothing was
                    // read; neither is queued.
                    if (readLength <= 0) {
                        return;
                    }
                    // A copy is queued, as the next read overwrites recordBuffer. offer drops the
                    // chunk if a bounded queue is full.
                    pcmAudioQueue.offer(Arrays.copyOf(recordBuffer, readLength));
                }
            }
        };
        return true;
    }

    /**
     * 注册录音监听器
     */
    public void registerRecordListener() {
        // Does nothing before a successful init or after releaseRecord, since audioRecord is then
        // null.
        if (audioRecord != null && audioRecord.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
            if (!listenerRegistered) {
                Log.d(TAG,"registerRecordListener");
                audioRecord.setRecordPositionUpdateListener(recordPositionUpdateListener);
                // The period is counted in frames, so bufferSize/2 frames equals bufferSize bytes
                // only when each frame is two bytes, as with 16-bit mono.
                audioRecord.setPositionNotificationPeriod(bufferSize/2);
                listenerRegistered = true;
            }
        }
    }

    /**
     * 释放录音资源
     */
    public void releaseRecord() {
        // Stopping first means release never runs on an active recording; audioRecord is cleared
        // even when it was not initialized, so later calls see no recorder.
        stopRecord();
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                Log.d(TAG, "releaseRecord");
                audioRecord.release();
            }
            audioRecord = null;
        }
    }

    /**
     * 开始录制
     * @throws Exception 开始录音失败
     */
    public void startRecord() throws Exception{
        // A missing, uninitialized or already recording recorder makes this a silent no-op; only a
        // failure from startRecording reaches the caller, wrapped in a checked Exception.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.d(TAG,"startRecord");
                try {
                    audioRecord.startRecording();
                } catch (Exception e) {
                    Log.e(TAG, "startRecord: start recording failed");
                    throw new Exception(e);
                }
            }
        }
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        // Only an active recording is stopped; a stop failure is logged and not rethrown, so
        // releaseRecord still proceeds.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            Log.d(TAG,"stopRecord");
            try {
                audioRecord.stop();
            }catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "stopRecord: stop recording failed");
            }
        }
    }

    /**
     * 移除录音监听器
     */
    public void unregisterRecordListener() {
        if (listenerRegistered) {
            Log.d(TAG,"unregisterRecordListener");
            // Chunks still queued when the listener is removed are discarded, so stale audio does
            // not outlive the listener.
            if (!pcmAudioQueue.isEmpty()){
                pcmAudioQueue.clear();
            }
            if (audioRecord != null) {
                audioRecord.setRecordPositionUpdateListener(null);
                // A period of 0 turns periodic notifications off.
                audioRecord.setPositionNotificationPeriod(0);
            }
            listenerRegistered = false;
        }
    }

    /**
     * 当前录制缓存大小
     * @return 缓存大小
     */
    public int getBufferSize() {
        // Holds the minimum buffer size from the last init, or -1 if it failed; 0 before any init.
        return bufferSize;
    }
}
