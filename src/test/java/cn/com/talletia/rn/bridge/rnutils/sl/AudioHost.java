package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's audio devices for the tests, on Robolectric's shadows: a microphone that hears a 440 Hz tone at a
 * tenth of full scale and, as the audio system does, tells the recorder each time a period of samples is ready;
 * a speaker that keeps what is written to it; an AAC encoder that halves each PCM buffer.
 */
public final class AudioHost {
    private final List<Object> audioUsers = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream speaker = new ByteArrayOutputStream();

    public AudioHost() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                private long sample;

                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    for (int i = offset; i + 1 < offset + size; i += 2) {
                        short value = (short) (3277 * Math.sin(2 * Math.PI * 440 * sample++ / 16000.0));
                        buffer[i] = (byte) value;
                        buffer[i + 1] = (byte) (value >> 8);
                    }
                    return size;
                }
            });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (speaker) {
                speaker.write(data, 0, data.length);
            }
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (ByteBuffer in, ByteBuffer out) -> {
                    while (in.remaining() >= 2) {
                        out.put(in.get());
                        in.get();
                    }
                }));
    }

    /** The microphone serves the recorders of the camera modules' audio. */
    public void listen(CameraModules cam) {
        audioUsers.add(ReflectionHelpers.getField(cam.module1.getCameraIJKMediaService(), "audioControlUtil"));
        audioUsers.add(ReflectionHelpers.getField(cam.module2.getCameraIJKMediaService(), "audioControlUtil"));
    }

    /** One period of microphone samples is ready for every recorder; their listeners run on the main looper. */
    public void tick() {
        for (Object user : audioUsers) {
            Object manager = ReflectionHelpers.getField(user, "audioRecordManager");
            AudioRecord recorder = manager == null ? null : ReflectionHelpers.getField(manager, "audioRecord");
            if (recorder == null) {
                continue;
            }
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(recorder)),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks every 20 ms until the condition holds (at most 30 s). */
    public void tickUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            tick();
            Thread.sleep(20);
        }
    }

    /**
     * The audio system takes a key=value pair with or without the closing ';', as devices do, and counts the
     * Bluetooth SCO audio starts asked of it.
     */
    @Implements(AudioManager.class)
    public static class Parameters extends ShadowAudioManager {
        public int scoStarts;

        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }

        @Implementation
        protected void startBluetoothSco() {
            scoStarts++;
        }
    }

    public int speakerBytes() {
        synchronized (speaker) {
            return speaker.size();
        }
    }
}
