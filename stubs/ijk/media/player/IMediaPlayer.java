// Stand-in for the IMediaPlayer interface of the native IJK player library (not served): the members the app calls.
package ijk.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import ijk.media.player.misc.ITrackInfo;

import java.io.IOException;
import java.util.Map;

public interface IMediaPlayer {
    void setDisplay(SurfaceHolder sh);

    void setSurface(Surface surface);

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void release();

    void reset();

    void setScreenOnWhilePlaying(boolean screenOn);

    int getVideoWidth();

    int getVideoHeight();

    int getVideoSarNum();

    int getVideoSarDen();

    boolean isPlaying();

    void seekTo(long msec) throws IllegalStateException;

    void mySeekTo(long msec, String videoName) throws IllegalStateException;

    long getCurrentPosition();

    long getDuration();

    void setVolume(float leftVolume, float rightVolume);

    void setSpeed(float speed);

    float getSpeed();

    ITrackInfo[] getTrackInfo();

    void setVideoStreamSelected(int stream, boolean selected);

    void setAudioStreamSelected(String stream, boolean selected);

    void setSubtitleStreamSelected(String stream, boolean selected);

    boolean GetCurrentFrame(Bitmap bitmap);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnTimeAxisESVideoCompletionListener(OnTimeAxisESVideoCompletionListener listener);

    void setOnRTSPVideoDownloadCompletionListener(OnRTSPVideoDownloadCompletionListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnLogListener(OnLogListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnTimeAxisESVideoCompletionListener {
        void onTimeAxisESVideoCompletion(IMediaPlayer mp);
    }

    interface OnRTSPVideoDownloadCompletionListener {
        void onRTSPVideoDownloadCompletion(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnLogListener {
        void onLog(int type, String info);
    }
}
