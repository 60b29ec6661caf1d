// Stand-in for the native IJK player (libijkplayer: a renderer, not served and not runnable on the JVM).
// It hands the playing on to android.media.MediaPlayer so that the app's player state machine runs; the options
// are kept and those that change what a player does (start-on-prepared, mediacodec-all-videos,
// rtsp-video-download-name) are honoured. Recording and RTSP downloads copy the source that is playing; talk-back
// data is counted; the decoded audio it hands out is silence paced at the stand-in's sample rate. The video size
// is read from the source's MP4 track header when opening it, as the native player's probe does.
package ijk.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import ijk.media.player.misc.ITrackInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** 'R' 'V' '3' '2' as a little-endian fourcc. */
    public static final int SDL_FCC_RV32 = 0x32335652;

    /** The stand-in's audio output rate, in Hz (16-bit mono). */
    public static final int AUDIO_SAMPLE_RATE = 16000;

    private static volatile boolean librariesLoaded;
    private static volatile boolean playerLoaded;
    private static volatile int logLevel;
    private static volatile String saveLogPathName;
    private static volatile String profiling;

    private final MediaPlayer player = new MediaPlayer();
    private final Handler events = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private Uri dataSource;
    private int probedWidth;
    private int probedHeight;
    private float speed = 1.0f;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private boolean muted;
    private boolean renderingStarted;
    private boolean released;
    private String recordPath;
    private String esVideoName;
    private long talkBytesSent;
    private int realTimeTalkFlag;
    private int realTimeMode;
    private int algSampleRate;
    private int maxBufferSize;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnLogListener onLogListener;

    public IjkMediaPlayer() {
        this(false);
    }

    /**
     * @param logToListener kept for the library's signature; the stand-in hands its log to the OnLogListener always
     */
    public IjkMediaPlayer(boolean logToListener) {
        player.setOnPreparedListener(mp -> onPlayerPrepared());
        player.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(this);
            }
        });
        player.setOnSeekCompleteListener(mp -> {
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(this);
            }
            // the first frame after a seek is on screen as soon as the seek is done
            info(10008, 0);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            log(20002, "error " + what + "/" + extra + " on " + dataSource);
            return onErrorListener != null && onErrorListener.onError(this, what, extra);
        });
        player.setOnInfoListener((mp, what, extra) -> info(what, extra));
    }

    /** Loads the libraries, the player's among them, the first time only. */
    public static void loadLibrariesOnce(Object libLoader) {
        if (!librariesLoaded) {
            librariesLoaded = true;
            playerLoaded = true;
        }
    }

    public static void loadIjkPlayer() {
        librariesLoaded = true;
        playerLoaded = true;
    }

    /** Unloads the player's library; loadIjkPlayer loads it again. */
    public static void unloadIjkPlayer() {
        playerLoaded = false;
    }

    public static boolean isIjkPlayerLoad() {
        return librariesLoaded && playerLoaded;
    }

    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public static void native_setSaveLogPathName(String pathName) {
        saveLogPathName = pathName;
    }

    public static void native_profileBegin(String libName) {
        profiling = libName;
    }

    public static void native_profileEnd() {
        profiling = null;
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    private long longOption(int category, String name, long defaultValue) {
        Object value = options.get(category + ":" + name);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void setMaxBufferSize(int size) {
        maxBufferSize = size;
    }

    /** 2 (MediaCodec) when hardware decoding was asked for, else 1 (the software codec). */
    public int getVideoDecoder() {
        return longOption(OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 0) != 0 ? 2 : 1;
    }

    /** Bytes per second read from the network; the stand-in reads nothing itself (MediaPlayer does). */
    public long getTcpSpeed() {
        return 0;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        player.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        dataSource = uri;
        log(20001, "open " + uri);
        probeVideoSize();
        player.setDataSource(context, uri, headers);
    }

    private InputStream openSource() throws IOException {
        String scheme = dataSource.getScheme();
        return scheme == null || "file".equals(scheme)
                ? new java.io.FileInputStream(dataSource.getPath())
                : new URL(dataSource.toString()).openStream();
    }

    /** Reads width and height from the first video track header ('tkhd', 16.16 fixed point) in the first 256 KiB. */
    private void probeVideoSize() {
        probedWidth = 0;
        probedHeight = 0;
        byte[] head = new byte[256 * 1024];
        int length = 0;
        try (InputStream in = openSource()) {
            int n;
            while (length < head.length && (n = in.read(head, length, head.length - length)) > 0) {
                length += n;
            }
        } catch (IOException e) {
            return;
        }
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(head, 0, length);
        for (int i = 0; i + 100 < length && probedWidth == 0; i++) {
            if (head[i] == 't' && head[i + 1] == 'k' && head[i + 2] == 'h' && head[i + 3] == 'd') {
                int at = i + 4 + (head[i + 4] == 1 ? 88 : 76);
                probedWidth = b.getInt(at) >>> 16;
                probedHeight = b.getInt(at + 4) >>> 16;
            }
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        renderingStarted = false;
        player.prepareAsync();
    }

    private void onPlayerPrepared() {
        log(20001, "prepared " + dataSource + ", duration " + player.getDuration() + " ms");
        int width = getVideoWidth();
        int height = getVideoHeight();
        if (onVideoSizeChangedListener != null && width > 0 && height > 0) {
            onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
        if (longOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1) != 0 && !player.isPlaying()) {
            start();
        }
    }

    private boolean info(int what, int extra) {
        return onInfoListener != null && onInfoListener.onInfo(this, what, extra);
    }

    private void log(int type, String message) {
        if (onLogListener != null && logLevel >= 0) {
            onLogListener.onLog(type, message);
        }
    }

    @Override
    public void start() throws IllegalStateException {
        player.start();
        if (!renderingStarted) {
            renderingStarted = true;
            // the first frame is on screen a moment after the start
            events.post(() -> info(3, 0));
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        player.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        player.pause();
    }

    @Override
    public void release() {
        released = true;
        player.release();
    }

    /** The fork's full clear: the native player is freed, as by release(). */
    public void myClear() {
        release();
    }

    @Override
    public void reset() {
        player.reset();
        dataSource = null;
        probedWidth = 0;
        probedHeight = 0;
        renderingStarted = false;
        recordPath = null;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth() > 0 ? player.getVideoWidth() : probedWidth;
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight() > 0 ? player.getVideoHeight() : probedHeight;
    }

    @Override
    public int getVideoSarNum() {
        return getVideoWidth() > 0 ? 1 : 0;
    }

    @Override
    public int getVideoSarDen() {
        return getVideoHeight() > 0 ? 1 : 0;
    }

    @Override
    public boolean isPlaying() {
        return !released && player.isPlaying();
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        player.seekTo((int) msec);
    }

    /** Seeks within the named file of a time-axis ES stream. */
    @Override
    public void mySeekTo(long msec, String videoName) throws IllegalStateException {
        esVideoName = videoName;
        seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (!muted) {
            player.setVolume(left, right);
        }
    }

    public float getVolume() {
        return muted ? 0 : leftVolume;
    }

    /** 1 mutes the sound, 0 gives back the volume set before. */
    public void SetPlayerMute(int mute) {
        muted = mute == 1;
        player.setVolume(muted ? 0 : leftVolume, muted ? 0 : rightVolume);
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        ITrackInfo[] result = new ITrackInfo[tracks == null ? 0 : tracks.length];
        for (int i = 0; i < result.length; i++) {
            final int type = tracks[i].getTrackType();
            result[i] = () -> type;
        }
        return result;
    }

    public void selectTrack(int track) {
        player.selectTrack(track);
    }

    public void deselectTrack(int track) {
        player.deselectTrack(track);
    }

    public int getSelectedTrack(int trackType) {
        return player.getSelectedTrack(trackType);
    }

    @Override
    public void setVideoStreamSelected(int stream, boolean selected) {
        if (selected) {
            selectTrack(stream);
        } else {
            deselectTrack(stream);
        }
    }

    @Override
    public void setAudioStreamSelected(String stream, boolean selected) {
        setVideoStreamSelected(Integer.parseInt(stream), selected);
    }

    @Override
    public void setSubtitleStreamSelected(String stream, boolean selected) {
        setVideoStreamSelected(Integer.parseInt(stream), selected);
    }

    /** No decoded frames reach the JVM: the bitmap is left as it is. */
    @Override
    public boolean GetCurrentFrame(Bitmap bitmap) {
        return false;
    }

    public int GetAudioSampleRate() {
        return AUDIO_SAMPLE_RATE;
    }

    /**
     * Fills the buffer with the next decoded audio: silence, handed out at the pace that the sample rate gives.
     */
    public int GetEfData(int size, byte[] buffer) {
        int n = Math.min(size, buffer.length);
        java.util.Arrays.fill(buffer, 0, n, (byte) 0);
        try {
            Thread.sleep(n * 1000L / (AUDIO_SAMPLE_RATE * 2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return n;
    }

    public void OpRealTime(int on, int sampleRate) {
        realTimeMode = on;
        algSampleRate = sampleRate;
    }

    public void SetRealTimeTalkFlag(int flag) {
        realTimeTalkFlag = flag;
    }

    public void CldAlgInit(int sampleRate) {
        algSampleRate = sampleRate;
    }

    public void sendRealTimeTalkRtp(byte[] data, int length) {
        talkBytesSent += data.length;
    }

    public void sendRealTimeStreamCallRtp(byte[] data, boolean isTcp, boolean interleave, int timeout, long channelId) {
        talkBytesSent += data.length;
    }

    /** Starts recording what is playing into the file at path. */
    public int StartRecord(String path) {
        recordPath = path;
        return dataSource == null ? -1 : 0;
    }

    /** Ends the recording: the source that plays is written to the file given to StartRecord. */
    public int StopRecord() {
        String path = recordPath;
        recordPath = null;
        return path == null || dataSource == null ? -1 : copySource(path);
    }

    /** Writes the source that plays to the file at path. */
    private int copySource(String path) {
        try (InputStream in = openSource();
             OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            log(20002, "writing " + path + " failed: " + e);
            return -1;
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** Time-axis ES streams end with the last file of the axis: the stand-in plays single files. */
    @Override
    public void setOnTimeAxisESVideoCompletionListener(OnTimeAxisESVideoCompletionListener listener) {
    }

    /**
     * RTSP downloads end when the whole source is read: the stand-in ends them at playback completion, having
     * written the source to the file that the "rtsp-video-download-name" option names.
     */
    @Override
    public void setOnRTSPVideoDownloadCompletionListener(OnRTSPVideoDownloadCompletionListener listener) {
        player.setOnCompletionListener(mp -> {
            Object download = options.get(OPT_CATEGORY_PLAYER + ":rtsp-video-download-name");
            if (download != null && dataSource != null) {
                copySource((String) download);
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(this);
            }
            if (listener != null) {
                listener.onRTSPVideoDownloadCompletion(this);
            }
        });
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (onVideoSizeChangedListener != null) {
                onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
            }
        });
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setOnLogListener(OnLogListener listener) {
        onLogListener = listener;
    }
}
