package com.talletia.homegatewaycamera.ijk.widget.media;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * The decoder behind Robolectric's MediaPlayer for the tests: it opens the source that a player is
 * given (a file, or an http URL) and reads the duration from the MP4's movie header. A source that
 * can't be opened or isn't an MP4 is refused, as the player refuses it.
 */
public final class PlaybackDevice {
    private PlaybackDevice() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(PlaybackDevice::probe);
    }

    /** The test video (2 s, 32x24, H.264), copied into dir. */
    public static File clip(File dir) throws IOException {
        File file = new File(dir, "clip.mp4");
        try (InputStream in = PlaybackDevice.class.getResourceAsStream("/playback/clip.mp4");
             FileOutputStream out = new FileOutputStream(file)) {
            out.write(in.readAllBytes());
        }
        return file;
    }

    private static ShadowMediaPlayer.MediaInfo probe(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        try (InputStream in = source.startsWith("http") ? new URL(source).openStream()
                : new FileInputStream(source.startsWith("file://") ? source.substring(7) : source)) {
            int duration = mp4DurationMs(in);
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        } catch (IOException e) {
            return null;
        }
    }

    /** The duration in the 'mvhd' box, in ms; -1 when there is none. */
    static int mp4DurationMs(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray());
        for (int i = 4; i + 28 < b.limit(); i++) {
            if (b.get(i) == 'm' && b.get(i + 1) == 'v' && b.get(i + 2) == 'h' && b.get(i + 3) == 'd') {
                boolean v1 = b.get(i + 4) == 1;
                long timescale = b.getInt(i + (v1 ? 24 : 16)) & 0xffffffffL;
                long duration = v1 ? b.getLong(i + 28) : b.getInt(i + 20) & 0xffffffffL;
                return (int) (duration * 1000 / timescale);
            }
        }
        return -1;
    }
}
