/*
 * Manages a camera session's phone-side audio using three worker threads. PlayAudioThread pulls
 * audio from an IjkMediaPlayer and writes it to an AudioTrack, rerouting output when the headset
 * changes. RecordAndSaveAudioThread captures microphone PCM and encodes it to an AAC file.
 * RecordAndSendAudioThread captures PCM and sends it to the camera as AAC or raw PCM, reporting an
 * average decibel value to JS for each chunk. Both recording threads publish their recorder and
 * encoder through shared fields, and mute and unmute act on those fields. A two-thread scheduler
 * runs a once-per-second empty-packet task while muted; it also polls the audio mode for calls
 * before Android S, and a mode listener replaces the poll from S onward.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnutils.sl.audio.bean.AudioRecordBean;
import cn.com.talletia.rn.bridge.rnutils.sl.audio.bean.AudioTrackBean;
import cn.com.talletia.rn.bridge.rnutils.sl.audio.encode.AACEncodeManger;
import cn.com.talletia.rn.bridge.rnutils.sl.audio.processor.AudioProcessor;
import cn.com.talletia.rn.bridge.rnutils.sl.audio.record.AudioRecordManager;
import cn.com.talletia.rn.bridge.rnutils.sl.audio.track.AudioTrackManager;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.welvitor.homecare.utils.SoundReceiver;
import com.welvitor.homecare.utils.SoundUtils;

import ijk.media.player.IjkMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.videolan.libijk.VoiceTalkController;

/**
 * 音频控制工具类
 */
public class AudioControlUtil {
    private static final String TAG = "AudioControlUtil";
    /**
     * 声音识别事件码
     */
    private static final String EVENT_GET_SOUND_DECIBEL = "getSoundDecibel";
    /**
     * 系统通话识别事件码
     */
    private static final String EVENT_GET_TELEPHONY_CALL = "getTelephonyCall";
    /**
     * 无耳机
     */
    private static final int HEADSET_STATUS_NO = -1;
    /**
     * 有线耳机
     */
    private static final int HEADSET_STATUS_WIRED = 1;
    /**
     * 蓝牙耳机
     */
    private static final int HEADSET_STATUS_BLUETOOTH = 2;
    /**
     * 8K采样率
     */
    private static final int SAMPLE_RATE_8K = 8000;
    /**
     * 16K采样率
     */
    private static final int SAMPLE_RATE_16K = 16000;
    /**
     * 录音声道配置
     */
    private static final int AUDIO_RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    /**
     * 播放音频声道配置
     */
    private static final int AUDIO_TRACK_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * 音频PCM编码格式
     */
    private static final int AUDIO_PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 32K AAC编码码率
     */
    private static final int AAC_BIT_RATE_32k = 32000;
    /**
     * 64K AAC编码码率
     */
    private static final int AAC_BIT_RATE_64k = 64000;
    /**
     * Edge flag for call state, set and cleared by the mode poll or the mode listener. Each
     * transition sends one JS event instead of one per tick. The empty-audio task also reads it.
     */
    private volatile boolean telephoneCallComing;
    /**
     * Assigned only on API S and later. It is non-null while registered, and
     * stopWatchTelephoneCall removes it and sets it back to null.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private volatile AudioManager.OnModeChangedListener audioModeChangedListener;
    private final Context context;
    /**
     * Supplies two flags: isLiveVideo, which is passed to routing and the AudioTrack, and
     * isVTCPLiveCall, which controls the empty packets and the decibel events.
     */
    private VideoPlayParam videoPlayParam;
    private IjkPlayerController ijkPlayerController;

    /**
     * Obtained once in the constructor. It is used for mode polling, headset detection, routing
     * and the noise-suppression parameter.
     */
    private AudioManager audioManager;
    /**
     * Volatile because the JS-facing methods, the scheduler and the thread itself all read it. The
     * thread sets it to null on exit, but only if the field still refers to that thread.
     */
    private volatile PlayAudioThread playAudioThread;
    /**
     * Set to null by stopSaveAudio at once, not by the thread. A stopped save thread may therefore
     * still be cleaning up while this field is already null.
     */
    private volatile RecordAndSaveAudioThread recordAndSaveAudioThread;
    /**
     * stopSendAudio leaves this set. The thread clears it on exit only while the field still
     * points to that thread, so a replacement thread is never cleared by its predecessor.
     */
    private volatile RecordAndSendAudioThread recordAndSendAudioThread;
    /**
     * The empty-audio task reads it once per second. muteMicrophone and unmuteMicrophone switch
     * it, and repeated calls in the same direction return early.
     */
    private volatile boolean isMuteMicrophone;
    /**
     * Shared by both recording threads; whichever thread initialised most recently wins. Mute and
     * unmute stop and restart whatever recorder this field holds at that moment.
     */
    private volatile AudioRecordManager audioRecordManager;
    /**
     * Shared the same way. It is non-null only while a recording thread with a positive AAC bit
     * rate has a live encoder.
     */
    private volatile AACEncodeManger aacEncodeManger;
    /**
     * Has two threads so the empty-audio task and the pre-S mode poll can run side by side. Once
     * clear shuts it down, both start methods skip scheduling.
     */
    private final ScheduledExecutorService scheduler;
    private final ExecutorService audioModeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set only on the pre-S polling path and cancelled by stopWatchTelephoneCall.
     */
    private volatile ScheduledFuture<?> watchAudioModeFuture;
    private final Runnable watchAudioModeRunnable =
            () -> {
                if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                    if (!telephoneCallComing) {
                        Log.i(TAG, "startWatchAudioMode: system call coming");
                        IOTCameraIJKModule.sendEventToJs(EVENT_GET_TELEPHONY_CALL, 1);
                        telephoneCallComing = true;
                    }
                } else {
                    if (telephoneCallComing) {
                        Log.i(TAG, "startWatchAudioMode: system call closing");
                        IOTCameraIJKModule.sendEventToJs(EVENT_GET_TELEPHONY_CALL, 0);
                        telephoneCallComing = false;
                    }
                }
            };

    /**
     * The null check on this future keeps at most one empty-audio task scheduled.
     */
    private volatile ScheduledFuture<?> sendEmptyAudioFuture;
    private final Runnable sendEmptyAudioToCameraRunnable =
            () -> {
                // All checks happen again on every tick. Packets go out only while a send thread
                // is active and the player is playing. The muted test or the call-during-VTCP test
                // must also hold. Only muteMicrophone schedules this task, so a call with no mute
                // sends nothing.
                if (recordAndSendAudioThread != null
                        && recordAndSendAudioThread.isAudioSending()
                        && playerIsValid()) {
                    //麦克风被静音时，发送空音频数据
                    if (isMuteMicrophone || (telephoneCallComing && videoPlayParam.isVTCPLiveCall())) {
                        Log.d(
                                TAG,
                                "sendEmptyAudioToCameraRunnable: microphone is muted, so send empty audio packet");
                        ijkPlayerController.sendRealTimeTalkRtp(new byte[0], 0);
                    }
                }
            };

    public AudioControlUtil(
            Context context, IjkPlayerController ijkPlayerController, VideoPlayParam videoPlayParam) {
        this.context = context;
        // Each instance owns its own scheduler, and clear shuts it down.
        this.scheduler = Executors.newScheduledThreadPool(2);
        this.videoPlayParam = videoPlayParam;
        this.ijkPlayerController = ijkPlayerController;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 检查录音记录是否相同
     *
     * @param audioRecordBean 录音记录
     */
    private boolean checkAudioRecordBeanSame(
            AudioRecordBean audioRecordBean, AudioRecordBean lastAudioRecordBean) {
        // A null previous bean means there is no thread to reuse, so the first start always builds
        // a new one. Otherwise source, sample rate, encoding, AAC bit rate and send URL must all
        // match. The URL comparison calls equals on the new bean's URL.
        if (lastAudioRecordBean == null) {
            return false;
        }
        return audioRecordBean.getAudioSource() == lastAudioRecordBean.getAudioSource()
                && audioRecordBean.getAudioSample() == lastAudioRecordBean.getAudioSample()
                && audioRecordBean.getAudioEncoding() == lastAudioRecordBean.getAudioEncoding()
                && audioRecordBean.getAACBitRate() == lastAudioRecordBean.getAACBitRate()
                && audioRecordBean.getAudioSendUrl().equals(lastAudioRecordBean.getAudioSendUrl());
    }

    /**
     * 检查耳机状态
     *
     * @param headsetStatus 耳机状态
     */
    private void checkHeadsetStatus(int headsetStatus) {
        // Status 1 routes to a headset with the flag true and status 2 with the flag false. Every
        // other value, including -1, goes to the speaker. Both branches pass the live-video flag
        // through.
        Log.d(TAG, "checkHeadsetStatus: headsetStatus = " + headsetStatus);
        if (headsetStatus == SoundReceiver.HEADSET_STATUS_WIRED) {
            SoundUtils.myChangeToHeadset(context, audioManager, true, videoPlayParam.isLiveVideo());
        } else if (headsetStatus == SoundReceiver.HEADSET_STATUS_BLUETOOTH) {
            SoundUtils.myChangeToHeadset(context, audioManager, false, videoPlayParam.isLiveVideo());
        } else {
            SoundUtils.myChangeToSpeaker(audioManager, videoPlayParam.isLiveVideo());
        }
    }

    /**
     * 检查播放音频记录是否相同
     *
     * @param audioTrackBean 播放音频记录
     */
    private boolean checkAudioTrackBeanSame(
            AudioTrackBean audioTrackBean, AudioTrackBean lastAudioTrackBean) {
        // Only sample rate and encoding decide playback reuse. A null previous bean always returns
        // false.
        if (lastAudioTrackBean == null) {
            return false;
        }
        return audioTrackBean.getAudioSample() == lastAudioTrackBean.getAudioSample()
                && audioTrackBean.getAudioEncoding() == lastAudioTrackBean.getAudioEncoding();
    }

    /**
     * 检查录音权限
     *
     * @return 是否存在录音权限
     */
    private boolean checkAudioRecordPremiss(Context context) {
        // Used by both start methods. Without RECORD_AUDIO granted, no recording thread is
        // created.
        int recordPermissionState =
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return recordPermissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 清除内容
     */
    public void clear() {
        Log.d(TAG, "clear");
        // Only the scheduler stops. Under the executor's default policy, periodic tasks already
        // scheduled stop running. Worker threads and any registered mode listener are left as they
        // are.
        scheduler.shutdown();
    }

    /**
     * 获取耳机状态
     *
     * @return 耳机状态
     */
    private int getHeadsetStatus() {
        // The wired headset is checked first, so it wins when Bluetooth A2DP is also on. A null
        // manager reports no headset.
        if (audioManager != null) {
            if (audioManager.isWiredHeadsetOn()) {
                return HEADSET_STATUS_WIRED;
            } else if (audioManager.isBluetoothA2dpOn()) {
                return HEADSET_STATUS_BLUETOOTH;
            }
        }
        return HEADSET_STATUS_NO;
    }

    /**
     * 计算声音分贝
     *
     * @param audioBuffer PCM音频数据
     * @return 声音分贝
     */
    private double getSoundDecibel(byte[] audioBuffer) {
        // 将字节数据转换为短整型数据
        short[] shorts = new short[audioBuffer.length / 2];
        // Reads the buffer as 16-bit little-endian PCM. An odd trailing byte is dropped by the
        // length/2 division.
        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
        ByteBuffer byteBuffer = ByteBuffer.wrap(audioBuffer).order(byteOrder);
        byteBuffer.asShortBuffer().get(shorts);
        // 计算最大音量
        double maxAmplitude = Math.pow(2, 15);
        // 计算每个样本的音量
        double[] amplitudes = new double[shorts.length];
        // Math.abs widens the short to int, so -32768 gives 1.0, which is 0 dB. Every result
        // therefore falls between about -90.31 dB and 0 dB.
        for (int i = 0; i < shorts.length; i++) {
            if (shorts[i] != 0) {
                amplitudes[i] = (double) Math.abs(shorts[i]) / maxAmplitude;
            }
        }
        // 计算分贝值
        double[] decibels = new double[amplitudes.length];
        for (int i = 0; i < amplitudes.length; i++) {
            if (amplitudes[i] > 0) {
                decibels[i] = 20 * Math.log10(amplitudes[i]);
            } else {
                decibels[i] = 20 * Math.log10(1 / maxAmplitude);
            }
        }
        // 计算平均分贝值
        double averageDecibel = 0;
        for (int i = 0; i < decibels.length; i++) {
            averageDecibel += decibels[i];
        }
        // Zero samples take the level of the smallest nonzero sample and still count in the
        // divisor. Example: samples 16384 and 0 give -6.02 dB and -90.31 dB, so the result is
        // -48.16. An empty buffer gives 0/0, which is NaN.
        averageDecibel /= decibels.length;
        return averageDecibel;
    }

    /**
     * 检查播放器是否有效
     *
     * @return 是否有效
     */
    private boolean playerIsValid() {
        // "Valid" means only that the player is currently playing. The send loop, the playback
        // loop and the empty-audio task all stop acting once it is false.
        return ijkPlayerController.isPlayerPlaying();
    }

    /**
     * 音频是否暂停播放中
     *
     * @return 音频是否暂停播放中
     */
    public boolean isAudioPausing() {
        // Returns true from the moment a pause latch exists until the play loop sets it back to
        // null after waking. This stays true briefly after resume.
        if (playAudioThread != null) {
            return playAudioThread.isAudioIsPausing();
        }
        return false;
    }

    /**
     * 音频是否播放中
     *
     * @return 音频是否播放中
     */
    public boolean isAudioPlaying() {
        if (playAudioThread != null) {
            return playAudioThread.isAudioPlaying();
        }
        return false;
    }

    /**
     * 音频是否保存中
     *
     * @return 音频是否保存中
     */
    public boolean isAudioSaving() {
        // Returns false immediately after stopSaveAudio, even while the old thread is still
        // releasing the recorder.
        if (recordAndSaveAudioThread != null) {
            return recordAndSaveAudioThread.isAudioSaving();
        }
        return false;
    }

    /**
     * 音频是否发送中
     *
     * @return 音频是否发送中
     */
    public boolean isAudioSending() {
        // After stopSendAudio the thread object remains, so this reads its cleared flag rather
        // than a null field.
        if (recordAndSendAudioThread != null) {
            return recordAndSendAudioThread.isAudioSending();
        }
        return false;
    }

    /**
     * 开始发送空音频数据
     */
    private void startSendEmptyAudioToCamera() {
        // Initial delay is 0 with a 1 s period, so the first empty packet can go out at once. If
        // the scheduler is shut down, the future stays null, and a later mute tries again.
        if (sendEmptyAudioFuture == null) {
            Log.d(TAG, "startSendEmptyAudioToCamera");
            if (!scheduler.isTerminated() && !scheduler.isShutdown()) {
                sendEmptyAudioFuture =
                        scheduler.scheduleAtFixedRate(sendEmptyAudioToCameraRunnable, 0, 1, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * 停止发送空音频数据
     */
    private void stopSendEmptyAudioToCamera() {
        if (sendEmptyAudioFuture != null) {
            Log.d(TAG, "stopSendEmptyAudioToCamera");
            // cancel(true) may interrupt a tick in progress. Resetting the field lets the next
            // mute schedule a fresh task.
            sendEmptyAudioFuture.cancel(true);
            sendEmptyAudioFuture = null;
        }
    }

    /**
     * 静音麦克风
     */
    public void muteMicrophone() {
        if (isMuteMicrophone) {
            return;
        }
        Log.d(TAG, "muteMicrophone");
        // The flag is set before scheduling, so the first tick already sees the muted state. The
        // recorder is stopped but kept, so unmute can restart the same object.
        isMuteMicrophone = true;
        startSendEmptyAudioToCamera();
        if (audioRecordManager != null) {
            audioRecordManager.unregisterRecordListener();
            audioRecordManager.stopRecord();
        }
    }

    /**
     * 暂停播放音频
     */
    public void pausePlayAudio() {
        if (playAudioThread != null) {
            Log.d(TAG, "pausePlayAudio");
            // Creates the latch that the play loop waits on at the top of its next iteration. The
            // current chunk is still written.
            playAudioThread.setAudioPausing(true);
        }
    }

    /**
     * 恢复播放音频
     */
    public void resumePlayAudio() {
        if (playAudioThread != null) {
            Log.d(TAG, "resumePlayAudio");
            // Counts the latch down so the waiting loop continues. The loop itself then sets the
            // latch back to null.
            playAudioThread.setAudioPausing(false);
        }
    }

    /**
     * 开始播放音频
     *
     * @param ijkMediaPlayer 播放器
     */
    public void startPlayAudio(IjkMediaPlayer ijkMediaPlayer) {
        Log.d(TAG, "startPlayAudio");
        // Applied on every start, including when an existing thread is reused.
        audioManager.setParameters("noise_suppression=auto");
        // A rate of zero or less from the player falls back to 16 kHz. For example, 0 gives 16000
        // and 8000 stays 8000.
        int audioSample = ijkMediaPlayer.GetAudioSampleRate();
        AudioTrackBean audioTrackBean = new AudioTrackBean();
        audioTrackBean.setAudioSample(audioSample > 0 ? audioSample : SAMPLE_RATE_16K);
        audioTrackBean.setAudioEncoding(AUDIO_PCM_ENCODING);
        Log.d(TAG, "startPlayAudio: audioSample = " + audioTrackBean.getAudioSample());
        boolean sameAudioTrackBean =
                checkAudioTrackBeanSame(
                        audioTrackBean, playAudioThread == null ? null : playAudioThread.getBean());
        // A live thread with matching parameters is resumed in place. With changed parameters, the
        // old thread is told to stop and a new one replaces the field. With the same parameters on
        // a dead thread, the new one simply replaces it. The old thread later sees it is no longer
        // current and leaves routing and the field alone.
        if (sameAudioTrackBean && playAudioThread != null && playAudioThread.isAlive()) {
            playAudioThread.setAudioPlaying(true);
            playAudioThread.setAudioPausing(false);
        } else {
            if (!sameAudioTrackBean) {
                stopPlayAudio();
            }
            playAudioThread = new PlayAudioThread(ijkMediaPlayer, audioTrackBean);
            playAudioThread.setAudioPlaying(true);
            playAudioThread.setAudioPausing(false);
            playAudioThread.start();
        }
    }

    /**
     * 开始录制并保存音频
     *
     * @param audioFileSuffix 音频文件后缀
     * @param audioFileName   音频文件名称
     * @param promise         promise
     */
    public void startSaveAudio(String audioFileSuffix, String audioFileName, Promise promise) {
        Log.d(TAG, "startSaveAudio");
        // A missing permission rejects the promise, and no state changes.
        if (checkAudioRecordPremiss(context)) {
            Log.d(TAG, "startSaveAudio: audio recording permission granted");
            // An active send session is asked to stop first. That only clears its flag and
            // interrupts it, so the two recorders can briefly overlap.
            if (isAudioSending()) {
                stopSendAudio();
            }
            // Save always uses the MIC source, 16 kHz, 16-bit PCM and 64 kbps AAC, so only the
            // send URL can differ between save beans.
            AudioRecordBean audioRecordBean = new AudioRecordBean();
            audioRecordBean.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecordBean.setAudioSample(SAMPLE_RATE_16K);
            audioRecordBean.setAudioEncoding(AUDIO_PCM_ENCODING);
            audioRecordBean.setAACBitRate(AAC_BIT_RATE_64k);
            //存在相同的录音记录，则不需要重新创建录音对象
            boolean sameAudioRecordBean =
                    checkAudioRecordBeanSame(
                            audioRecordBean,
                            recordAndSaveAudioThread == null ? null : recordAndSaveAudioThread.getBean());
            if (sameAudioRecordBean && recordAndSaveAudioThread != null && recordAndSaveAudioThread.isAlive()) {
                recordAndSaveAudioThread.setAudioSaving(true);
            } else {
                // The old file path returned by stopSaveAudio is discarded here.
                if (!sameAudioRecordBean) {
                    stopSaveAudio();
                }
                //创建文件，并开启录音、编码并保存线程
                String recordCachePath = FileUtil.getRecordCachePath(context, audioFileSuffix);
                String audioSavePath = recordCachePath + File.separator + audioFileName + ".aac";
                FileUtil.createNewFile(audioSavePath);
                recordAndSaveAudioThread = new RecordAndSaveAudioThread(audioRecordBean, audioSavePath);
                recordAndSaveAudioThread.setAudioSaving(true);
                recordAndSaveAudioThread.start();
            }
            // Resolves as soon as the thread is started or reused. Later failures to initialise
            // the recorder or encoder are only logged.
            promise.resolve(null);
        } else {
            promise.reject("error", "audio recording permission not granted");
        }
    }

    /**
     * 开始录制并发送音频
     *
     * @param audioSample 音频采样率
     * @param isAACEncode 是否AAC编码
     * @param sendUrl     发送地址
     * @param callback    回调
     */
    public void startSendAudio(
            int audioSample, boolean isAACEncode, String sendUrl, Callback callback) {
        Log.d(TAG, "startSendAudio: audioSample = " + audioSample);
        if (checkAudioRecordPremiss(context)) {
            Log.d(TAG, "startSendAudio: audio recording permission granted");
            AudioRecordBean audioRecordBean = new AudioRecordBean();
            // Uses the VOICE_COMMUNICATION source. A sample rate of zero or less becomes 16 kHz,
            // as in playback.
            audioRecordBean.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            audioRecordBean.setAudioSample(audioSample > 0 ? audioSample : SAMPLE_RATE_16K);
            audioRecordBean.setAudioEncoding(AUDIO_PCM_ENCODING);
            audioRecordBean.setAudioSendUrl(sendUrl);
            // The AAC bit rate is set only when encoding is requested. The thread's check for a
            // positive bit rate then decides between an AAC encoder and raw PCM.
            if (isAACEncode) {
                audioRecordBean.setAACBitRate(AAC_BIT_RATE_32k);
            }
            boolean sameAudioRecordBean =
                    checkAudioRecordBeanSame(
                            audioRecordBean,
                            recordAndSendAudioThread == null ? null : recordAndSendAudioThread.getBean());
            // Reuse requires identical parameters, including the URL, and a thread that is still
            // alive. A thread that exited because the player stopped is replaced, not restarted.
            if (sameAudioRecordBean && recordAndSendAudioThread != null && recordAndSendAudioThread.isAlive()) {
                recordAndSendAudioThread.setAudioSending(true);
            } else {
                if (!sameAudioRecordBean) {
                    stopSendAudio();
                }
                recordAndSendAudioThread = new RecordAndSendAudioThread(audioRecordBean);
                recordAndSendAudioThread.setAudioSending(true);
                recordAndSendAudioThread.start();
            }
            // Sends 1 once a thread is started or reused and 0 when permission is missing.
            // Failures while initialising the recorder or encoder are not reported here.
            callback.invoke(1);
        } else {
            Log.d(TAG, "startSendAudio: audio recording permission not granted");
            callback.invoke(0);
        }
    }

    /**
     * 开始监视电话
     */
    public void startWatchTelephoneCall() {
        Log.d(TAG, "startWatchTelephoneCall");
        // Before API S the mode is polled every 200 ms. Each call replaces the stored future.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!scheduler.isTerminated() && !scheduler.isShutdown()) {
                watchAudioModeFuture =
                        scheduler.scheduleAtFixedRate(watchAudioModeRunnable, 0, 200, TimeUnit.MILLISECONDS);
            }
        } else {
            // The API S listener runs on audioModeExecutor. Besides reporting to JS, it mutes the
            // microphone when a call starts and unmutes it when the call ends.
            audioModeChangedListener = mode -> {
                if (mode == AudioManager.MODE_IN_CALL) {
                    if (!telephoneCallComing) {
                        Log.i(TAG, "startWatchTelephoneCall: call coming");
                        IOTCameraIJKModule.sendEventToJs(EVENT_GET_TELEPHONY_CALL, 1);
                        telephoneCallComing = true;
                        muteMicrophone();
                    }
                } else {
                    if (telephoneCallComing) {
                        Log.i(TAG, "startWatchTelephoneCall: call closing");
                        IOTCameraIJKModule.sendEventToJs(EVENT_GET_TELEPHONY_CALL, 0);
                        telephoneCallComing = false;
                        unmuteMicrophone();
                    }
                }
            };
            audioManager.addOnModeChangedListener(
                    audioModeExecutor, audioModeChangedListener);
        }
    }

    /**
     * 停止播放音频
     */
    public void stopPlayAudio() {
        // Clearing the flag also releases a pending pause latch, so a paused thread wakes and
        // leaves its loop. The field is cleared by the thread itself.
        if (playAudioThread != null) {
            Log.d(TAG, "stopPlayAudio");
            playAudioThread.setAudioPlaying(false);
        }
    }

    /**
     * 停止录制并保存音频
     *
     * @return 音频文件路径
     */
    public String stopSaveAudio() {
        // Returns null when no save is active. The flag must be cleared before the interrupt: the
        // interrupted take() makes the loop re-check the flag and exit, and the file stream is
        // then closed.
        String audioSavePath = null;
        if (recordAndSaveAudioThread != null) {
            Log.d(TAG, "stopSaveAudio");
            audioSavePath = recordAndSaveAudioThread.getAudioSavePath();
            recordAndSaveAudioThread.setAudioSaving(false);
            recordAndSaveAudioThread.interrupt();
            recordAndSaveAudioThread = null;
        }
        return audioSavePath;
    }

    /**
     * 停止录制并发送音频
     */
    public void stopSendAudio() {
        if (recordAndSendAudioThread != null) {
            Log.d(TAG, "stopSendAudio");
            // The flag goes false before the interrupt because the thread re-asserts the interrupt
            // only when the flag is false. An interrupt without a cleared flag is ignored and the
            // loop continues.
            recordAndSendAudioThread.setAudioSending(false);
            recordAndSendAudioThread.interrupt();
        }
    }

    /**
     * 停止监视电话
     */
    public void stopWatchTelephoneCall() {
        Log.d(TAG, "stopWatchTelephoneCall");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (watchAudioModeFuture != null) {
                watchAudioModeFuture.cancel(true);
                watchAudioModeFuture = null;
            }
        } else {
            if (audioModeChangedListener != null) {
                audioManager.removeOnModeChangedListener(audioModeChangedListener);
                audioModeChangedListener = null;
            }
        }
    }

    /**
     * 恢复麦克风录音
     */
    public void unmuteMicrophone() {
        // Stopping the empty-audio task first means no empty packets mix with resumed microphone
        // data. If restarting fails, the shared recorder is destroyed and set to null, so later
        // mute and unmute calls have no recorder to act on.
        if (!isMuteMicrophone) {
            return;
        }
        Log.d(TAG, "unmuteMicrophone");
        isMuteMicrophone = false;
        stopSendEmptyAudioToCamera();
        if (audioRecordManager != null) {
            audioRecordManager.registerRecordListener();
            try {
                audioRecordManager.startRecord();
            } catch (Exception e) {
                e.printStackTrace();
                audioRecordManager.destroy();
                audioRecordManager = null;
            }
        }
    }

    /**
     * 音频录制、编码并保存线程
     */
    public class RecordAndSaveAudioThread extends Thread {
        /**
         * Holds the bean so startSaveAudio can compare parameters. The fields below are copied
         * from it at construction.
         */
        private final AudioRecordBean bean;
        private final int audioSource;
        private final int audioSample;
        private final int audioEncoding;
        private final int aacBitRate;
        /**
         * The AudioRecordManager fills this with PCM chunks, and run drains it with blocking
         * take() calls.
         */
        private final LinkedBlockingQueue<byte[]> pcmAudioQueue;
        private final String audioSavePath;
        private volatile boolean audioIsSaving;

        private RecordAndSaveAudioThread(AudioRecordBean bean, String audioSavePath) {
            this.bean = bean;
            this.audioSavePath = audioSavePath;
            this.audioSource = bean.getAudioSource();
            this.audioSample = bean.getAudioSample();
            this.audioEncoding = bean.getAudioEncoding();
            this.aacBitRate = bean.getAACBitRate();
            this.pcmAudioQueue = new LinkedBlockingQueue<>();
        }

        private String getAudioSavePath() {
            return audioSavePath;
        }

        private AudioRecordBean getBean() {
            return bean;
        }

        private boolean isAudioSaving() {
            return audioIsSaving;
        }

        private void setAudioSaving(boolean audioIsSaving) {
            this.audioIsSaving = audioIsSaving;
        }

        @Override
        public void run() {
            // Locking the AudioRecordManager class object serialises save threads. A new one waits
            // here until the previous one has destroyed its recorder and encoder.
            synchronized (AudioRecordManager.class) {
                Log.d(TAG, "RecordAndSaveAudioThread: thread start");
                // A save stopped while this thread was still waiting for the lock exits here
                // without opening a recorder.
                if (!audioIsSaving) {
                    Log.d(TAG, "RecordAndSaveAudioThread: thread end");
                    return;
                }
                // Publishing through the shared field lets muteMicrophone and unmuteMicrophone
                // control this recorder. It replaces any recorder a send thread had published.
                audioRecordManager = new AudioRecordManager(pcmAudioQueue, audioSource, audioSample, AUDIO_RECORD_CHANNEL, audioEncoding);
                boolean audioRecordManagerInitResult = audioRecordManager.init();
                if (!audioRecordManagerInitResult) {
                    Log.e(TAG, "RecordAndSaveAudioThread: audioRecordManager cannot initialize, so return");
                    Log.d(TAG, "RecordAndSaveAudioThread: thread end");
                    audioRecordManager = null;
                    return;
                }
                audioRecordManager.registerRecordListener();
                try {
                    audioRecordManager.startRecord();
                } catch (Exception e) {
                    Log.e(TAG, "RecordAndSaveAudioThread: ail to start audio recording, so return");
                    Log.d(TAG, "RecordAndSaveAudioThread: thread end");
                    e.printStackTrace();
                    audioRecordManager.destroy();
                    audioRecordManager = null;
                    return;
                }
                // A save bean always carries 64 kbps, so an encoder is always built here. Its
                // buffer size matches the recorder's chunk size.
                if (aacBitRate > 0) {
                    aacEncodeManger = new AACEncodeManger(audioSample, 1, aacBitRate, 2, 2, audioRecordManager.getBufferSize());
                    boolean aacEncodeManagerInitResult = aacEncodeManger.init();
                    if (!aacEncodeManagerInitResult) {
                        Log.e(TAG, "RecordAndSaveAudioThread: aacEncodeManger cannot initialize, so return");
                        Log.d(TAG, "RecordAndSaveAudioThread: thread end");
                        audioRecordManager.destroy();
                        audioRecordManager = null;
                        aacEncodeManger = null;
                        return;
                    }
                }
                // try-with-resources closes the file on every exit from the loop, including an
                // encoder exception.
                try (FileOutputStream fileOutputStream = new FileOutputStream(audioSavePath)) {
                    while (audioIsSaving) {
                        //取出队列中的数据
                        byte[] audioBuffer = null;
                        try {
                            audioBuffer = pcmAudioQueue.take();
                        } catch (InterruptedException e) {
                            // The interrupt is re-asserted, and the null buffer leads straight
                            // back to the audioIsSaving check.
                            Thread.currentThread().interrupt();
                        }
                        if (audioBuffer == null) {
                            continue;
                        }
                        Log.d(TAG, "RecordAndSaveAudioThread: audioBuffer.length = " + audioBuffer.length);
                        // Without an encoder, chunks would be drained and discarded.
                        if (aacEncodeManger != null) {
                            aacEncodeManger.encodeAndSave(audioBuffer, fileOutputStream);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Releases whatever the shared fields hold at this point, then sets them to null.
                if (audioRecordManager != null) {
                    audioRecordManager.destroy();
                    audioRecordManager = null;
                }
                if (aacEncodeManger != null) {
                    aacEncodeManger.destroy();
                    aacEncodeManger = null;
                }
                Log.d(TAG, "RecordAndSaveAudioThread: thread end");
            }
        }
    }

    /**
     * 音频录制、编码并发送线程
     */
    public class RecordAndSendAudioThread extends Thread {
        /**
         * Holds the bean for reuse checks, plus the send URL that chooses the transport.
         */
        private final AudioRecordBean bean;
        private final int audioSource;
        private final int audioSample;
        private final int audioEncoding;
        private final int aacBitRate;
        private final LinkedBlockingQueue<byte[]> pcmAudioQueue;
        private volatile boolean audioIsSending;

        private RecordAndSendAudioThread(AudioRecordBean bean) {
            this.bean = bean;
            this.audioSource = bean.getAudioSource();
            this.audioSample = bean.getAudioSample();
            this.audioEncoding = bean.getAudioEncoding();
            this.aacBitRate = bean.getAACBitRate();
            this.pcmAudioQueue = new LinkedBlockingQueue<>();
        }

        private AudioRecordBean getBean() {
            return bean;
        }

        private boolean isAudioSending() {
            return audioIsSending;
        }

        private void setAudioSending(boolean audioIsSending) {
            this.audioIsSending = audioIsSending;
        }

        @Override
        public void run() {
            Log.d(TAG, "RecordAndSendAudioThread: thread start");
            // A local reference is kept so cleanup destroys this thread's own recorder even if
            // another thread has since replaced the shared field.
            AudioRecordManager sendRecordManager = new AudioRecordManager(pcmAudioQueue, audioSource, audioSample, AUDIO_RECORD_CHANNEL, audioEncoding);
            audioRecordManager = sendRecordManager;
            // Stays null when no encoder is built, so cleanup only destroys an encoder this thread
            // created.
            AACEncodeManger sendEncodeManger = null;
            boolean audioRecordManagerInitResult = audioRecordManager.init();
            if (!audioRecordManagerInitResult) {
                Log.e(TAG, "RecordAndSendAudioThread: audioRecordManager cannot initialize, so return");
                Log.d(TAG, "RecordAndSendAudioThread: thread end");
                audioRecordManager = null;
                return;
            }
            audioRecordManager.registerRecordListener();
            try {
                audioRecordManager.startRecord();
            } catch (Exception e) {
                Log.e(TAG, "RecordAndSendAudioThread: ail to start audio recording, so return");
                Log.d(TAG, "RecordAndSendAudioThread: thread end");
                e.printStackTrace();
                audioRecordManager.destroy();
                audioRecordManager = null;
                return;
            }
            if (aacBitRate > 0) {
                aacEncodeManger = sendEncodeManger = new AACEncodeManger(audioSample, 1, aacBitRate, 2, 2, audioRecordManager.getBufferSize());
                boolean aacEncodeManagerInitResult = aacEncodeManger.init();
                if (!aacEncodeManagerInitResult) {
                    Log.e(TAG, "RecordAndSendAudioThread: aacEncodeManger cannot initialize, so return");
                    Log.d(TAG, "RecordAndSendAudioThread: thread end");
                    audioRecordManager.destroy();
                    audioRecordManager = null;
                    aacEncodeManger = null;
                    // On encoder failure the thread marks itself as not sending and removes itself
                    // from the field. The recorder-failure path above does neither, so the field
                    // keeps a dead thread until the next start replaces it.
                    audioIsSending = false;
                    if (recordAndSendAudioThread == this) {
                        recordAndSendAudioThread = null;
                    }
                    return;
                }
            }
            // Reverse audio starts only with a non-empty URL and a playing player. The stop at the
            // end depends on the URL alone.
            if (!TextUtils.isEmpty(bean.getAudioSendUrl()) && playerIsValid()) {
                VoiceTalkController.getInstance().ReverseAudioPlay(bean.getAudioSendUrl());
            }
            // The session also ends when the player stops playing, without any stop call.
            while (audioIsSending && playerIsValid()) {
                //取出队列中的数据
                byte[] audioBuffer = null;
                try {
                    audioBuffer = pcmAudioQueue.take();
                } catch (InterruptedException e) {
                    // An interrupt that arrives while still sending is swallowed and the loop
                    // continues. Only a requested stop re-asserts it.
                    if (!audioIsSending) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (audioBuffer == null) {
                    continue;
                }
                // There are three routes: the AAC encoder, raw PCM through the player controller
                // when there is no URL, or raw PCM through VoiceTalkController with a cache-dir
                // file path when there is one.
                if (aacEncodeManger != null) {
                    //发送AAC格式音频数据给摄像头
                    aacEncodeManger.encodeAndSend(audioBuffer, ijkPlayerController);
                } else {
                    //发送PCM格式音频数据给摄像头
                    if (TextUtils.isEmpty(bean.getAudioSendUrl())) {
                        ijkPlayerController.sendRealTimeTalkRtp(audioBuffer, 0);
                    } else {
                        VoiceTalkController.getInstance().RealTimeTalkRtp(audioBuffer, audioBuffer.length, 0, context.getExternalCacheDir() + "/audio/record.pcm");
                    }
                }
                // One decibel event is sent per captured chunk while sending. None are sent during
                // a VTCP live call.
                if (audioIsSending && !videoPlayParam.isVTCPLiveCall()) {
                    //获取声音分贝
                    IOTCameraIJKModule.sendEventToJs(EVENT_GET_SOUND_DECIBEL, getSoundDecibel(audioBuffer));
                }
            }
            if (!TextUtils.isEmpty(bean.getAudioSendUrl())) {
                VoiceTalkController.getInstance().ReverseAudioStop();
            }
            // The shared field is cleared only if it still holds this thread's recorder. The local
            // recorder is destroyed either way.
            if (audioRecordManager == sendRecordManager) {
                audioRecordManager = null;
            }
            sendRecordManager.destroy();
            if (sendEncodeManger != null) {
                if (aacEncodeManger == sendEncodeManger) {
                    aacEncodeManger = null;
                }
                sendEncodeManger.destroy();
            }
            // When the field held this thread's recorder it was nulled just above, so this only
            // clears the mute flag and cancels the empty-audio task, leaving the next session unmuted.
            unmuteMicrophone();
            // The thread clears the field itself if it still refers to it; stopSendAudio leaves it set.
            if (recordAndSendAudioThread == this) {
                recordAndSendAudioThread = null;
            }
            Log.d(TAG, "RecordAndSendAudioThread: thread end");
        }
    }

    /**
     * 音频播放线程
     */
    public class PlayAudioThread extends Thread {
        /**
         * The player is both the source of playback data and the target of the real-time talk
         * calls.
         */
        private final IjkMediaPlayer ijkMediaPlayer;
        private final AudioTrackBean bean;
        private final int audioSample;
        private final int audioEncoding;
        /**
         * Set true by startPlayAudio before start(). Clearing it ends the loop after the current
         * chunk, or at once if the thread is paused.
         */
        private volatile boolean audioIsPlaying;
        /**
         * A non-null latch means "paused". Pause creates it, resume or stop counts it down, and
         * the run loop sets it back to null after await returns.
         */
        private volatile CountDownLatch pauseLatch;

        private PlayAudioThread(IjkMediaPlayer ijkMediaPlayer, AudioTrackBean audioTrackBean) {
            this.ijkMediaPlayer = ijkMediaPlayer;
            this.bean = audioTrackBean;
            this.audioSample = audioTrackBean.getAudioSample();
            this.audioEncoding = audioTrackBean.getAudioEncoding();
        }

        private AudioTrackBean getBean() {
            return bean;
        }

        private boolean isAudioIsPausing() {
            return pauseLatch != null;
        }

        private boolean isAudioPlaying() {
            return audioIsPlaying;
        }

        private void setAudioPausing(boolean pause) {
            if (pause) {
                // A repeated pause keeps the existing latch, so a single resume always releases
                // it.
                if (pauseLatch == null) {
                    Log.d(TAG, "PlayAudioThread: thread pause");
                    pauseLatch = new CountDownLatch(1);
                }
            } else {
                if (pauseLatch != null) {
                    Log.d(TAG, "PlayAudioThread: thread resume");
                    pauseLatch.countDown();
                }
            }
        }

        private void setAudioPlaying(boolean audioIsPlaying) {
            this.audioIsPlaying = audioIsPlaying;
            // Stopping also counts down the latch, so a paused thread wakes and leaves its loop.
            if (!audioIsPlaying) {
                if (pauseLatch != null) {
                    pauseLatch.countDown();
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "PlayAudioThread: thread start");
            // Each thread builds its own mono AudioTrack from its bean's sample rate and encoding.
            AudioTrackManager audioTrackManager =
                    new AudioTrackManager(
                            audioManager,
                            videoPlayParam.isLiveVideo(),
                            audioSample,
                            AUDIO_TRACK_CHANNEL,
                            audioEncoding);
            boolean audioTrackManagerInitResult = audioTrackManager.init();
            // On failure the thread exits without touching routing or the field. The next
            // startPlayAudio finds it not alive and builds a new thread.
            if (!audioTrackManagerInitResult) {
                Log.e(TAG, "PlayAudioThread: audioTrackManager cannot initialize, so return");
                Log.d(TAG, "PlayAudioThread: thread end");
                return;
            }
            // Each iteration reads and writes exactly this many bytes into one reused buffer.
            int byteSize = audioTrackManager.getBufferSize(); // 获取缓冲区大小
            byte[] audioBuffer = new byte[byteSize]; // 创建处理缓冲区
            int headsetStatus = getHeadsetStatus(); // 检查耳机状态
            checkHeadsetStatus(headsetStatus);
            // These real-time player calls run only when the player is playing. The OpRealTime(0,
            // ...) call after the loop follows the same condition.
            if (playerIsValid()) {
                ijkMediaPlayer.OpRealTime(1, audioSample);
                ijkMediaPlayer.SetRealTimeTalkFlag(0);
            }
            // While paused, the loop keeps going even if the player has stopped, so a paused
            // thread waits for resume or stop instead of exiting.
            while (audioIsPlaying && (playerIsValid() || pauseLatch != null)) {
                if (pauseLatch != null) {
                    // An interrupt during await is logged. The finally block sets the latch to
                    // null, so the thread resumes playing rather than staying paused.
                    try {
                        pauseLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        pauseLatch = null;
                    }
                }
                // Reads the next byteSize bytes from the player into the buffer.
                ijkMediaPlayer.GetEfData(byteSize, audioBuffer); // 从 ijkMediaPlayer 中获取音频数据到处理缓冲区
                try {
                    // 将处理缓冲区中的音频数据写入 AudioTrack 中，开始播放
                    audioTrackManager.writeAudioBuffer(AudioProcessor.processAudioBuffer(audioBuffer), 0, byteSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                // The headset is polled once per chunk, and output is rerouted only on a change.
                // The log prints the previous status, since the variable is updated afterwards.
                if (headsetStatus != getHeadsetStatus()) {
                    Log.d(
                            TAG,
                            "PlayAudioThread: headsetStatus changed, now status = " + headsetStatus);
                    headsetStatus = getHeadsetStatus();
                    checkHeadsetStatus(headsetStatus);
                }
            }
            if (playerIsValid()) {
                ijkMediaPlayer.OpRealTime(0, audioSample);
            }
            audioTrackManager.destroy();
            // Normal audio routing is restored and the field cleared on every exit from the loop
            // while this thread is still the current one, including a failed write.
            if (playAudioThread == this) {
                SoundUtils.changeToNormal(audioManager);
                playAudioThread = null;
            }
            Log.d(TAG, "PlayAudioThread: thread end");
        }
    }
}
