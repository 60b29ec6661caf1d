/*
 * Runs a two-stage dynamics chain over 16-bit PCM. Each sample is scaled to a float and given a
 * level-dependent smoothed gain, with soft clipping beyond ±0.85. It then passes through a
 * compressor whose gain is also smoothed, then a peak limiter, and is written back as a short in
 * native byte order. Both smoothing states are static, so they carry over from one call to the
 * next and are shared by every caller. Buffers of one stream must be passed in order for smoothing
 * to continue across buffer edges.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.audio.processor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioProcessor {

    private static final float GAIN_THRESHOLD = 0.85f;
    private static final float GAIN_SLOPE = 0.2f;
    private static final float GAIN_ATTACK_TIME = 0.002f;
    private static final float GAIN_RELEASE_TIME = 0.02f;
    private static final float GAIN_TARGET_GAIN = 3.0f;
    /**
     * Per-sample smoothing factors of the form exp(-1/(time*16000)): the attack factor is
     * exp(-1/32), about 0.969, and the release factor exp(-1/320), about 0.997, so a falling gain
     * settles roughly ten times faster than a rising one.
     */
    private static final float GAIN_ATTACK_COEFF = (float) Math.exp(-1.0 / (GAIN_ATTACK_TIME * 16000.0f));
    private static final float GAIN_RELEASE_COEFF = (float) Math.exp(-1.0 / (GAIN_RELEASE_TIME * 16000.0f));
    private static float gainSmooth = 1.0f;

    // 压缩器参数
    private static final float COMPRESS_THRESHOLD = 0.65f;
    private static final float COMPRESS_KNEE = 0.0002f;
    private static final float COMPRESS_RATIO = 10.0f;
    private static final float COMPRESS_ATTACK_TIME = 0.00002f;
    private static final float COMPRESS_RELEASE_TIME = 0.0002f;
    private static final float COMPRESS_PEAK_LIMIT = 0.8f;
    private static final float COMPRESS_ATTACK_COEFF = (float) Math.exp(-1.0 / (COMPRESS_ATTACK_TIME * 16000.0f));
    private static final float COMPRESS_RELEASE_COEFF = (float) Math.exp(-1.0 / (COMPRESS_RELEASE_TIME * 16000.0f));

    private static float compressGainSmooth = 1.0f;

    public static byte[] processAudioBuffer(byte[] input) {
        ByteBuffer inputBuffer = ByteBuffer.wrap(input).order(ByteOrder.nativeOrder());
        // An odd trailing byte is ignored, and the output always has an even length.
        int bufferSize = input.length / 2; // 每个short 占用2个byte
        ByteBuffer outputBuffer = ByteBuffer.allocate(bufferSize * 2).order(ByteOrder.nativeOrder());

        for (int i = 0; i < bufferSize; i++) {
            // Division by 32767 maps the sample to about -1.00003..1.0.
            float value = inputBuffer.getShort() / 32767.0f;

            // 增益器
            float targetGain = GAIN_TARGET_GAIN - Math.abs(value); // 增益与信号电平的关系
            if (targetGain < gainSmooth) {
                gainSmooth = targetGain + (gainSmooth - targetGain) * GAIN_ATTACK_COEFF; // 增益值动态调整
            } else {
                // Example: with gainSmooth 1.0 and target 2.8, this path gives 2.8 - 1.8*0.997,
                // about 1.006, so the gain climbs slowly.
                gainSmooth = targetGain + (gainSmooth - targetGain) * GAIN_RELEASE_COEFF;
            }
            value *= gainSmooth;
            // Soft clip: the part beyond ±0.85 is kept at one fifth, so 1.0 becomes 0.88.
            if (value > GAIN_THRESHOLD) {
                value = GAIN_THRESHOLD + (value - GAIN_THRESHOLD) * GAIN_SLOPE;
            } else if (value < -GAIN_THRESHOLD) {
                value = -GAIN_THRESHOLD + (value + GAIN_THRESHOLD) * GAIN_SLOPE;
            }

            // 压缩器
            float absValue = Math.abs(value);
            float compressGain = 1.0f;
            // The knee spans only 0.6499 to 0.6501, so nearly every loud sample takes the
            // full-ratio branch below.
            if (absValue > COMPRESS_THRESHOLD - COMPRESS_KNEE / 2.0f && absValue < COMPRESS_THRESHOLD + COMPRESS_KNEE / 2.0f) {
                float diff = absValue - (COMPRESS_THRESHOLD - COMPRESS_KNEE / 2.0f);
                float ratio = (diff / COMPRESS_KNEE) * (COMPRESS_RATIO - 1.0f);
                float compressedDiff = diff / (1.0f + ratio);
                float compressedAbsValue = compressedDiff + (COMPRESS_THRESHOLD - COMPRESS_KNEE / 2.0f);
                compressGain = compressedAbsValue / absValue;
            } else if (absValue >= COMPRESS_THRESHOLD + COMPRESS_KNEE / 2.0f) {
                // Example: 0.9 is 0.25 above threshold, compressed to 0.025, giving 0.675 and a
                // gain of 0.75.
                float diff = absValue - COMPRESS_THRESHOLD;
                float compressedDiff = diff / COMPRESS_RATIO;
                float compressedAbsValue = compressedDiff + COMPRESS_THRESHOLD;
                compressGain = compressedAbsValue / absValue;
            }
            if (compressGain < compressGainSmooth) {
                compressGainSmooth = compressGain + (compressGainSmooth - compressGain) * COMPRESS_ATTACK_COEFF;
            } else {
                compressGainSmooth = compressGain + (compressGainSmooth - compressGain) * COMPRESS_RELEASE_COEFF;
            }
            value *= compressGainSmooth;
            // 超过峰值时的限制
            if (value > COMPRESS_PEAK_LIMIT) {
                // Between 0.8 and 1.2 the overshoot d becomes d/((d/0.2)^2+1), so 0.9 gives 0.88;
                // past 1.2 the excess is halved, so 1.4 gives 1.1.
                if (value > COMPRESS_PEAK_LIMIT * 1.5) {
                    value = (float) (COMPRESS_PEAK_LIMIT * 1.5 - (value - COMPRESS_PEAK_LIMIT * 1.5) * 0.5);
                } else {
                    float diff = value - COMPRESS_PEAK_LIMIT;
                    value = (float) (diff / (Math.pow(diff / (1.0f - COMPRESS_PEAK_LIMIT), 2.0) + 1.0) + COMPRESS_PEAK_LIMIT);
                }
            } else if (value < -COMPRESS_PEAK_LIMIT) {
                if (value < -COMPRESS_PEAK_LIMIT * 1.5) {
                    value = (float) ((value + COMPRESS_PEAK_LIMIT * 1.5) * 0.5 - COMPRESS_PEAK_LIMIT * 1.5);
                } else {
                    float diff = value + COMPRESS_PEAK_LIMIT;
                    value = (float) (diff / (Math.pow(diff / (1.0f - COMPRESS_PEAK_LIMIT), 2.0) + 1.0) - COMPRESS_PEAK_LIMIT);
                }
            }
            outputBuffer.putShort((short) (value * 32767.0f));
        }
        return outputBuffer.array();
    }
}
