/*
 * Encodes PCM chunks to AAC with a MediaCodec encoder and prefixes each output frame with a 7-byte
 * ADTS header, then appends frames to a file or sends them through the player controller. init
 * must return true before encoding; otherwise checkValid makes both encode methods return early.
 * Each encode call queues one chunk, waiting for an input buffer, then drains every frame ready at
 * that moment without waiting. destroy stops and releases the codec.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.audio.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 描述：采集麦克风PCM数据后，对其进行AAC编码
 **/
public class AACEncodeManger {
    private final static String TAG = "AACEncodeManger";
    private MediaCodec accMediaCodec;
    private MediaCodec.BufferInfo encodeBufferInfo;
    /**
     * Arrays from getInputBuffers and getOutputBuffers, indexed by the ids that the dequeue calls
     * return.
     */
    private ByteBuffer[] encodeInputBuffers;
    private ByteBuffer[] encodeOutputBuffers;
    private final int audioSample;
    private final int audioChanelCount;
    private final int bitRate;
    private final int bitRateMode;
    private final int aacProfile;
    /**
     * 声音采样率索引值
     */
    private final int aacFreqIdx;
    /**
     * Passed as KEY_MAX_INPUT_SIZE; a PCM chunk larger than an input buffer's remaining space
     * makes put throw BufferOverflowException.
     */
    private final int maxInputSize;

    public AACEncodeManger(int audioSample, int audioChanelCount, int bitRate, int bitRateMode, int aacProfile, int
            maxInputSize) {
        this.audioSample = audioSample;
        this.audioChanelCount = audioChanelCount;
        this.bitRate = bitRate;
        this.bitRateMode = bitRateMode;
        this.aacProfile = aacProfile;
        aacFreqIdx = getAACFreqIdx();
        this.maxInputSize = maxInputSize;
    }

    /**
     * 获取采样率对应的索引值
     */
    private int getAACFreqIdx() {
        // Stays -1 when audioSample is not in the table, and init then returns false without
        // creating a codec; e.g. 16000 matches at position 8, 44100 at 4.
        int idx = -1;
        int[] aacFreqs = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < aacFreqs.length; i++) {
            if (aacFreqs[i] == audioSample) {
                idx = i;
                break;
            }
        }
        Log.d(TAG, "getAACFreqIdx: aacFreqIdx = " + idx);
        return idx;
    }

    /**
     * 写入7字节ADTS头：
     * 同步字0xFFF、ID为1、无CRC校验、profile、采样率索引、声道数、
     * 帧长度（含头部）、缓冲区满度0x7FF、一个原始数据块
     */
    private void addADTSToBuffer(byte[] audioBuffer, int packetLen) {
        // 填充头信息参数
        audioBuffer[0] = (byte) 0xFF;
        audioBuffer[1] = (byte) 0xF9;
        // Profile minus one fills the top two bits, the four-bit frequency index the next four,
        // then the channel count's high bit; e.g. profile 2, index 8 and one channel give 0x40 |
        // 0x20 | 0 = 0x60.
        audioBuffer[2] = (byte) (((aacProfile - 1) << 6) | (aacFreqIdx << 2) | (audioChanelCount >> 2));
        // The 13-bit frame length, header included, is split across bytes 3 to 5; e.g. 207 with
        // one channel gives 0x40 here, 0x19 in byte 4 and 0xFF in byte 5.
        audioBuffer[3] = (byte) (((audioChanelCount & 3) << 6) | (packetLen >> 11));
        audioBuffer[4] = (byte) ((packetLen & 0x7FF) >> 3);
        audioBuffer[5] = (byte) (((packetLen & 7) << 5) | 0x1F);
        audioBuffer[6] = (byte) 0xFC;
    }

    private boolean checkValid() {
        if (accMediaCodec == null) {
            Log.e(TAG, "checkValid: accMediaCodec is null");
            return false;
        }
        return true;
    }

    /**
     * Only an IOException from creating the encoder is caught, leaving accMediaCodec null for init
     * to detect.
     */
    private void createACCMediaCodec() {
        Log.d(TAG, "createACCMediaCodec");
        try {
            //设置mediaFormat
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSample,
                    audioChanelCount);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bitRateMode);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            accMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            //configure
            accMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            //start
            accMediaCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the codec was never created or is already destroyed; later encode calls
     * return early through checkValid.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        if (accMediaCodec != null) {
            accMediaCodec.stop();
            accMediaCodec.release();
            accMediaCodec = null;
            Log.d(TAG, "destroy: accMediaCodec release");
        }
    }

    /**
     * 编码并且存储到文件
     */
    public void encodeAndSave(byte[] pcmData, FileOutputStream audioFileOutputStream) throws IOException {
        if (!checkValid()) {
            return;
        }
        int inputIndex = accMediaCodec.dequeueInputBuffer(-1);//获取可用的inputbuffer -1代表一直等待
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = encodeInputBuffers[inputIndex];//拿到inputbuffer
            inputBuffer.clear();//清空 否则会导致之前未取走的数据被加上新的数据，占用过大内存
            inputBuffer.put(pcmData);//PCM数据填充给inputbuffer
            // queueInputBuffer is given offset 0 and the chunk length explicitly, with
            // presentation time 0 for every chunk.
            inputBuffer.limit(pcmData.length);
            //把数据传给MediaCodec进行编码
            accMediaCodec.queueInputBuffer(inputIndex, 0, pcmData.length, 0, 0);
        }
        //获取编码后的数据
        int outputIndex = accMediaCodec.dequeueOutputBuffer(encodeBufferInfo, 0);
        ByteBuffer outputBuffer;
        // Timeout 0 means the loop collects only frames already encoded and stops at the first
        // negative return; frames finished later are written on a following call.
        while (outputIndex >= 0) {
            // Codec-config output is released unwritten, so the file receives only ADTS-framed
            // audio.
            if ((encodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                accMediaCodec.releaseOutputBuffer(outputIndex, false);
                outputIndex = accMediaCodec.dequeueOutputBuffer(encodeBufferInfo, 0);
                continue;
            }
            outputBuffer = encodeOutputBuffers[outputIndex];//拿到用于存放编码后数据的buffer
            outputBuffer.position(encodeBufferInfo.offset);
            outputBuffer.limit(encodeBufferInfo.offset + encodeBufferInfo.size);
            int length = encodeBufferInfo.size;
            // Zero-size outputs are skipped so no header-only frame is written; e.g. a 200-byte
            // AAC frame becomes a 207-byte array with the header in bytes 0 to 6.
            if (length > 0) {
                byte[] aacAudioBuffer = new byte[length + 7];
                addADTSToBuffer(aacAudioBuffer, length + 7);
                outputBuffer.get(aacAudioBuffer, 7, length);//将编码得到的AAC数据 取出到byte[]中
                Log.d(TAG, "encodeAndSave: aacAudioBuffer.length = " + aacAudioBuffer.length);
                audioFileOutputStream.write(aacAudioBuffer);//写到文件中
            }
            accMediaCodec.releaseOutputBuffer(outputIndex, false);
            outputIndex = accMediaCodec.dequeueOutputBuffer(encodeBufferInfo, 0);
        }
    }

    /**
     * 编码并且发送给摄像头
     */
    public void encodeAndSend(byte[] pcmData, IjkPlayerController ijkPlayerController) {
        // Same queue-then-drain flow as encodeAndSave, but codec-config output is not filtered out
        // and frames go to sendRealTimeTalkRtp instead of a file.
        if (!checkValid()) {
            return;
        }
        int length;
        ByteBuffer outputBuffer;
        int inputIndex = accMediaCodec.dequeueInputBuffer(-1);//获取可用的inputbuffer -1代表一直等待
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = encodeInputBuffers[inputIndex];//拿到inputbuffer
            inputBuffer.clear();//清空 否则会导致之前未取走的数据被加上新的数据，占用过大内存
            inputBuffer.put(pcmData);//PCM数据填充给inputbuffer
            inputBuffer.limit(pcmData.length);
            //把数据传给MediaCodec进行编码
            accMediaCodec.queueInputBuffer(inputIndex, 0, pcmData.length, 0, 0);
        }
        //获取编码后的数据
        int outputIndex = accMediaCodec.dequeueOutputBuffer(encodeBufferInfo, 0);
        while (outputIndex >= 0) {
            outputBuffer = encodeOutputBuffers[outputIndex];//拿到用于存放编码后数据的buffer
            outputBuffer.position(encodeBufferInfo.offset);
            outputBuffer.limit(encodeBufferInfo.offset + encodeBufferInfo.size);
            length = encodeBufferInfo.size;
            byte[] aacAudioBuffer = new byte[length + 7];
            addADTSToBuffer(aacAudioBuffer, length + 7);
            outputBuffer.get(aacAudioBuffer, 7, length);//将编码得到的AAC数据 取出到byte[]中
            outputBuffer.position(encodeBufferInfo.offset);
            // E.g. a 7-byte payload makes a 14-byte array and is dropped, while an 8-byte payload
            // gives 15 bytes and is sent.
            if (aacAudioBuffer.length > 14) {
                Log.d(TAG, "encodeAndSendToCamera: aacAudioBuffer.length = " + aacAudioBuffer.length);
                //仅当编码数据长度大于7字节时，将音频数据发送出去
                ijkPlayerController.sendRealTimeTalkRtp(aacAudioBuffer, 0);
            }
            accMediaCodec.releaseOutputBuffer(outputIndex, false);
            outputIndex = accMediaCodec.dequeueOutputBuffer(encodeBufferInfo, 0);
        }
    }

    /**
     * Returns false for an unsupported sample rate or when the encoder could not be created; on
     * true the buffer arrays and BufferInfo the encode methods use are ready.
     */
    public boolean init() {
        Log.d(TAG, "init");
        //校验采样率索引值
        if (aacFreqIdx == -1) {
            return false;
        }
        createACCMediaCodec();
        if (accMediaCodec == null) {
            return false;
        }
        //创建完成后得到 inputbuffer以及 outputbuffer 的地址
        encodeInputBuffers = accMediaCodec.getInputBuffers();
        encodeOutputBuffers = accMediaCodec.getOutputBuffers();
        encodeBufferInfo = new MediaCodec.BufferInfo();
        return true;
    }
}
