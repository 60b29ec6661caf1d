/*
 * Wraps an IMediaPlayer supplied by the caller and drives it through a playback state machine,
 * exposed as a MediaController.MediaPlayerControl. Callers first hand over weak references to the
 * surface or surface holder, render view and host views. They then call a setVideoPath or
 * setVideoSource overload, which runs openVideo to bind the surface, attach the listener fields,
 * set the data source and start asynchronous preparation. The player's callbacks then update
 * currentState, targetState, video size and rotation, push size changes into the render view, and
 * report each transition to the shared IjkMediaPlayerStatusHelper. Frames can be captured through
 * the player, a TextureView render view, or a GL view that hands pixels back across a latch.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IMediaPlayer;
import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerStatusHelper;
import ijk.media.player.misc.ITrackInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class IjkPlayerController implements MediaController.MediaPlayerControl {
    public static final String LOG_TAG = "IjkPlayerController";

    /**
     * Negative codes are errors. currentState holds what the player has actually reached, while
     * targetState holds what the caller last asked for; onPrepared compares against targetState to
     * decide whether to start on its own.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_STOP = 6;
    public static final int STATE_ERROR = -1;
    public static final int STATE_ERROR_TCP = -2;
    public static final int STATE_ERROR_AV  = -3;

    public static final int SEEK_COMPLETE = 7;
    //第一帧渲染完成
    public static final int RENDER_COMPLETE = 8;

    //seek之后，第一帧渲染完成
    public static final int SEEK_RENDER_COMPLETE = 9;

    //时间轴ES流回看状态码
    public static final int STATE_TIME_AXIS_ES_VIDEO_PLAYBACK_COMPLETE = 51;

    public final Context context;

    // Settable by the client
    public Uri videoUri;
    /**
     * Passed to setDataSource in openVideo; the overloads shown all pass null here.
     */
    public Map<String, String> videoHeaders;
    /**
     * All view and surface links are weak, so each use must check both the reference and its get()
     * result, which turns null once the target is collected.
     */
    public WeakReference<IRenderView.ISurfaceHolder> surfaceHolderRef;
    public volatile WeakReference<Surface> glSurfaceRef;
    public WeakReference<IRenderView> renderViewRef;
    /**
     * When true, openVideo waits until both a URI and a surface holder exist, and onPrepared gates
     * the automatic start on the render view's size.
     */
    public boolean multiInstance;
    /**
     * Surface size is read only in onPrepared, where it is compared with the video size to decide
     * whether a resize is still pending.
     */
    public int surfaceWidth;
    public int surfaceHeight;

    // All the stuff we need for playing and showing a video
    public IMediaPlayer mediaPlayer ;

    /**
     * Volatile so that writes made in listener callbacks and synchronized methods are seen by
     * unsynchronized readers such as isInPlayableState and getPlayerState.
     */
    public volatile int currentState;
    public volatile int targetState;
    /**
     * Stamped at the start of openVideo and used only to log prepare and first-frame latency.
     */
    public long openTime;
    /**
     * Rotation in degrees, taken from the extra of the rotation-changed info event; 90 and 270
     * trigger the width/height swaps below.
     */
    public int videoRotation;

    /**
     * seekStartTime and seekPosition are set by seekTo and mySeekTo; seekCompleteTime is set in
     * onSeekComplete. All three only feed latency and offset log lines.
     */
    public long seekStartTime;
    public long seekPosition;
    public long seekCompleteTime;

    /**
     * Display dimensions after any rotation swap, zero until the player reports them; the texture
     * and GL capture methods size their bitmaps from these fields.
     */
    public int videoWidth;
    public int videoHeight;
    public int videoSarNum;
    public int videoSarDen;

    public IjkMediaPlayerStatusHelper playerStatusHelper;

    public volatile WeakReference<IjkPlayerVideoView> ijkPlayerVideoViewRef;

    public volatile WeakReference<IjkPlayerVideoGLView> ijkPlayerVideoGLViewRef;

    /**
     * When the player reports decoder 1 and the rotation is 90 or 270, width/height and the
     * sample-aspect numerator/denominator are swapped so the render view receives the displayed
     * orientation. Example: a 1920x1080 stream at rotation 90 yields videoWidth 1080 and
     * videoHeight 1920.
     */
    public final IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            if (mediaPlayer instanceof IjkMediaPlayer && ((IjkMediaPlayer)mediaPlayer).getVideoDecoder() == 1
                    && (videoRotation == 90 || videoRotation == 270)) {
                videoHeight = mp.getVideoWidth();
                videoWidth = mp.getVideoHeight();
                videoSarDen = mp.getVideoSarNum();
                videoSarNum = mp.getVideoSarDen();
            } else {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                videoSarNum = mp.getVideoSarNum();
                videoSarDen = mp.getVideoSarDen();
            }

            // A zero dimension means the size is still unknown, so the render view is not resized
            // to zero; requestLayout makes the host frame re-measure around the new size.
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderViewRef != null) {
                    IRenderView renderView = renderViewRef.get();
                    if(renderView != null) {
                        Log.d(LOG_TAG, "onVideoSizeChanged: mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight
                                + ", mVideoSarNum = " + videoSarNum + ", mVideoSarDen = " + videoSarDen);
                        renderView.setVideoSize(videoWidth, videoHeight);
                        renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                    }
                }

                if (ijkPlayerVideoViewRef != null) {
                    FrameLayout view = ijkPlayerVideoViewRef.get();
                    if (view != null) {
                        view.requestLayout();
                    }
                }
            }
        }
    };

    /**
     * Runs once asynchronous preparation finishes: marks PREPARED, records the video size, and
     * starts playback if targetState is PLAYING (openVideo sets it so).
     */
    public final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {
            Log.d(LOG_TAG, "onPrepared: prepareTime = " + (System.currentTimeMillis() - openTime) + " ms");

            currentState = STATE_PREPARED;
            Log.i(LOG_TAG, "----------------------------------------------STATE_PREPARED");

            playerStatusHelper.playerPrepared();

            // Same rotation swap as the size-changed listener, but only for width and height; the
            // aspect fields keep whatever the size-changed callback last stored.
            if (mediaPlayer instanceof IjkMediaPlayer && ((IjkMediaPlayer) mediaPlayer).getVideoDecoder() == 1
                    && (videoRotation == 90 || videoRotation == 270)) {
                videoWidth = mp.getVideoHeight();
                videoHeight = mp.getVideoWidth();
            } else {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
            }

            // With multiInstance, nothing starts here when the render view reference is missing or
            // cleared, even if targetState is PLAYING.
            if (multiInstance) {
                if (videoWidth != 0 && videoHeight != 0) {
                    Log.d(LOG_TAG, "onPrepared: mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight);

                    if (renderViewRef != null) {
                        IRenderView renderView = renderViewRef.get();
                        if (renderView != null) {
                            renderView.setVideoSize(videoWidth, videoHeight);
                            renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);

                            if (!renderView.shouldWaitForResize()
                                    || (surfaceWidth == videoWidth && surfaceHeight == videoHeight)
                            ) {
                                // We didn't actually change the size (it was already at the size
                                // we need), so we won't get a "surface changed" callback, so
                                // start the video here instead of in the callback.
                                if (targetState == STATE_PLAYING) {
                                    start();
                                    Log.d(LOG_TAG, "onPrepared: start--prepared--1");
                                }
                            }
                        }
                    }

                } else if (targetState == STATE_PLAYING) {
                    // We didn't know the video size yet, but should start anyway.
                    // The video size might be reported to us later.
                    start();
                    Log.d(LOG_TAG, "onPrepared: start--prepared--2--721");
                }
            } else if (targetState == STATE_PLAYING && currentState != STATE_PLAYING) {
                start();
                Log.d(LOG_TAG, "onPrepared: start--prepared--2--727");
            }

        }
    };

    /**
     * Completion, error, log and seek listeners are thin lambdas that forward to the private
     * handlers further down.
     */
    public final IMediaPlayer.OnCompletionListener onCompletionListener = iMediaPlayer ->
            onPlaybackComplete(iMediaPlayer);

    public final IMediaPlayer.OnTimeAxisESVideoCompletionListener onTimeAxisESVideoCompletionListener = iMediaPlayer ->
            onTimeAxisESVideoComplete(iMediaPlayer);

    /**
     * Every info code is logged; only codes 3, 10008 and 10001 change fields or notify the status
     * helper. The method returns true for every code, known or not.
     */
    public final IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {

            switch (what) {
                case 701:
                    Log.d(LOG_TAG, "MEDIA_INFO_BUFFERING_START");
                    break;
                case 702:
                {
                    Log.d(LOG_TAG, "MEDIA_INFO_BUFFERING_END");
                    break;
                }
                case 703:
                    Log.d(LOG_TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                    break;
                case 800:
                    Log.d(LOG_TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case 801:
                    Log.d(LOG_TAG, "MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case 802:
                    Log.d(LOG_TAG, "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case 700:
                    Log.d(LOG_TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
                case 3:
                    // First video frame shown; latency is measured from openTime.
                    Log.d(LOG_TAG, "MEDIA_INFO_VIDEO_RENDERING_START: spent time = " + (System.currentTimeMillis() - openTime) + " ms");
                    playerStatusHelper.playerRenderComplete();
                    break;
                case 10008:
                {
                    // Seek latency is measured from seekCompleteTime, so it only covers the time
                    // from seek completion to the first frame. Both positions are cast to int
                    // before subtracting, e.g. curPos 10500 and seek_pos 10000 log an offset of
                    // 500.
                    Log.d(LOG_TAG, "MEDIA_INFO_VIDEO_SEEK_RENDERING_START: spent time = " + (System.currentTimeMillis() - seekCompleteTime) + " ms");

                    long curPos = iMediaPlayer.getCurrentPosition();
                    long seek_pos = seekPosition;
                    Log.d(LOG_TAG, "MEDIA_INFO_VIDEO_SEEK_RENDERING_START: curPos = " + curPos + ", seek_pos = " + seek_pos
                            + ", seek_offset = " + (long)(((int) curPos) - ((int) seek_pos)));
                    playerStatusHelper.playerSeekRenderComplete();
                    break;
                }
                case 10002:
                    Log.d(LOG_TAG, "MEDIA_INFO_AUDIO_RENDERING_START: spent time = " + (System.currentTimeMillis() - openTime) + " ms");
                    break;
                case 10009:
                    Log.d(LOG_TAG, "MEDIA_INFO_AUDIO_SEEK_RENDERING_START: spent time = " + (System.currentTimeMillis() - seekCompleteTime) + " ms");
                    break;
                case 10001:
                    // Rotation is always stored, even when no render view is set, so later size
                    // callbacks can apply the swap.
                    videoRotation = extra;
                    Log.d(LOG_TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);

                    if (renderViewRef != null) {
                        IRenderView renderView = renderViewRef.get();
                        if (renderView != null) {
                            // With decoder 1, the rotation is applied by swapping the dimensions
                            // and the view is never told to rotate; at 0 or 180 nothing else
                            // changes. Any other decoder hands the angle to the render view
                            // through setVideoRotation.
                            if (mediaPlayer instanceof IjkMediaPlayer && ((IjkMediaPlayer) mediaPlayer).getVideoDecoder() == 1) {
                                if (extra == 90 || extra == 270) {
                                    videoHeight = iMediaPlayer.getVideoWidth();
                                    videoWidth = iMediaPlayer.getVideoHeight();
                                    videoSarDen = iMediaPlayer.getVideoSarNum();
                                    videoSarNum = iMediaPlayer.getVideoSarDen();

                                    if (videoWidth != 0 && videoHeight != 0) {
                                        renderView.setVideoSize(videoWidth, videoHeight);
                                        renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                                    }

                                    if (ijkPlayerVideoViewRef != null) {
                                        FrameLayout view = ijkPlayerVideoViewRef.get();
                                        if (view != null) {
                                            view.requestLayout();
                                        }
                                    }
                                }
                            } else {
                                renderView.setVideoRotation(extra);
                            }

                        }
                    }

                    break;
                case 901:
                    Log.d(LOG_TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE");
                    break;
                case 902:
                    Log.d(LOG_TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT");
                    break;
            }
            return true;
        }
    };

    public final IMediaPlayer.OnLogListener onLogListener = (type, info) -> onNativeLog(type, info);

    /**
     * openVideo also invokes this listener directly when opening fails.
     */
    public final IMediaPlayer.OnErrorListener onErrorListener = (iMediaPlayer, framework_err, impl_err) ->
            onError(iMediaPlayer, framework_err, impl_err);

    public final IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener = iMediaPlayer ->
            onSeekComplete(iMediaPlayer);

    /**
     * The status helper must be non-null, because the constructor immediately reports the IDLE
     * state through it.
     */
    public IjkPlayerController(Context context, IjkMediaPlayerStatusHelper statusHelper) {
        this.context = context;
        this.playerStatusHelper = statusHelper;

        videoWidth = 0;
        videoHeight = 0;
        currentState = STATE_IDLE;
        Log.i(LOG_TAG, "----------------------------------------------STATE_IDLE");
        targetState  = STATE_IDLE;
        statusHelper.playerIdle();
    }

    public void setIsMultiInstance(boolean isMultiInstance) {
        multiInstance = isMultiInstance;
    }

    public void setSurfaceWidth(int surfaceWidth) {
        this.surfaceWidth = surfaceWidth;
    }

    public void setSurfaceHeight(int surfaceHeight) {
        this.surfaceHeight = surfaceHeight;
    }

    /**
     * Sets video path.
     *
     * @param path the path of the video.
     */
    public void setVideoPath(String path, IMediaPlayer mediaPlayer) {
        // Parses the string with Uri.parse and binds through the surface-holder path.
        setVideoUri(Uri.parse(path), mediaPlayer);
    }

    public void setVideoPath(String path, IMediaPlayer mediaPlayer, boolean isGLView) {
        // The isGLView flag picks the GL surface binding over the surface holder in openVideo.
        setVideoUriUsingGLSurface(Uri.parse(path), mediaPlayer, isGLView);
    }

    public final void setVideoUri(Uri uri, IMediaPlayer mediaPlayer) {

        setVideoSource(uri, null, mediaPlayer, false);
    }

    public final void setVideoUriUsingGLSurface(Uri uri, IMediaPlayer mediaPlayer, boolean isGLView) {

        setVideoSource(uri, null, mediaPlayer, isGLView);
    }

    /**
     * Opens the source immediately, so the surface, holder and render view references must already
     * be set by this point. Afterwards the host view is re-laid out and redrawn.
     */
    public final void setVideoSource(Uri uri, Map<String, String> headers, IMediaPlayer mediaPlayer, boolean isGLView) {
        videoUri = uri;
        videoHeaders = headers;
        openVideo(mediaPlayer, isGLView);

        if (ijkPlayerVideoViewRef != null) {
            FrameLayout view = ijkPlayerVideoViewRef.get();
            if (view != null) {
                view.requestLayout();
                view.invalidate();
            }
        }
    }

    public void setGLSurface(Surface glSurface) {
        // Each setter replaces the whole weak reference; the previous target is dropped.
        glSurfaceRef = new WeakReference <> (glSurface);
    }

    public void setSurfaceHolder(IRenderView.ISurfaceHolder iSurfaceHolder) {
        surfaceHolderRef = new WeakReference <> (iSurfaceHolder);
    }

    public void setRenderView(IRenderView renderView) {
        renderViewRef = new WeakReference <> (renderView);
    }

    public void setIjkPlayerVideoView(IjkPlayerVideoView ijkPlayerVideoView) {
        ijkPlayerVideoViewRef = new WeakReference <> (ijkPlayerVideoView);
    }

    public void setIjkPlayerVideoGLView(IjkPlayerVideoGLView ijkPlayerVideoGLView) {
        ijkPlayerVideoGLViewRef = new WeakReference <> (ijkPlayerVideoGLView);
    }

    /**
     * A null surface detaches the player from any current surface instead of leaving the old one
     * bound.
     */
    public void bindGLSurface(IMediaPlayer mediaPlayer, Surface surface) {
        if (mediaPlayer == null) {
            return;
        }
        if (surface == null) {
            mediaPlayer.setSurface(null);
            return;
        }
        mediaPlayer.setSurface(surface);
    }

    /**
     * A null holder clears the display; otherwise the holder binds itself to the player.
     */
    public void bindSurfaceHolder(IMediaPlayer mediaPlayer, IRenderView.ISurfaceHolder holder) {
        if (mediaPlayer == null) {
            return;
        }
        if (holder == null) {
            mediaPlayer.setDisplay(null);
            return;
        }
        holder.bindToMediaPlayer(mediaPlayer);
    }

    /**
     * Synchronized with the other state-changing methods. The player is stored before any early
     * return, so later calls operate on it even if it was never opened here.
     */
    public final synchronized void openVideo(IMediaPlayer mediaPlayer, boolean isGLView) {
        openTime = System.currentTimeMillis();

        this.mediaPlayer = mediaPlayer;

        // In this early return no listeners are attached, no data source is set and both states
        // stay unchanged. The check looks only at surfaceHolderRef, also on the GL path.
        if (multiInstance &&(videoUri == null || surfaceHolderRef == null)) {
            // not ready for playback just yet
            return;
        }

        try {
            if (isGLView) {
                Surface glSurface = null;
                if (glSurfaceRef != null) {
                    glSurface = glSurfaceRef.get();
                }

                Log.d(LOG_TAG, "openVideo: glSurface = " + glSurface);
                bindGLSurface(this.mediaPlayer, glSurface);
            } else {
                // The volatile-free field is copied once so the null check and get() see the same
                // reference.
                WeakReference<IRenderView.ISurfaceHolder> holderRef = surfaceHolderRef;
                if (holderRef == null) {
                    bindSurfaceHolder(mediaPlayer, null);
                } else {
                    bindSurfaceHolder(mediaPlayer, holderRef.get());
                }
            }

            Log.d(LOG_TAG, "openVideo: setSurface");

            // Listeners are attached before setDataSource and prepareAsync so that no prepared or
            // error event can be delivered before they are in place.
            this.mediaPlayer.setOnPreparedListener(onPreparedListener);
            this.mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            this.mediaPlayer.setOnCompletionListener(onCompletionListener);
            this.mediaPlayer.setOnTimeAxisESVideoCompletionListener(onTimeAxisESVideoCompletionListener);
            this.mediaPlayer.setOnInfoListener(onInfoListener);
            this.mediaPlayer.setOnLogListener(onLogListener);
            this.mediaPlayer.setOnErrorListener(onErrorListener);
            this.mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
            this.mediaPlayer.setDataSource(context, videoUri, videoHeaders);
            Log.d(LOG_TAG, "openVideo: setDataSource");
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            // The rethrown IllegalStateException falls into the generic Exception handler below,
            // which moves the controller to STATE_ERROR.
            try {
                this.mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                throw e;
            }
            Log.d(LOG_TAG, "openVideo: preparing");

            // States are updated only after prepareAsync returns. targetState PLAYING makes
            // onPrepared start playback automatically.
            currentState = STATE_PREPARING;
            Log.i(LOG_TAG, "----------------------------------------------STATE_PREPARING");
            targetState = STATE_PLAYING;
            playerStatusHelper.playerPreparing();

        } catch (IOException ex) {
            // Each failure path sets both states to ERROR and calls the error listener with
            // framework 1 and impl 0. onError then labels it FFP_TCP_ERROR_CONN and reports
            // playerError(0).
            Log.w(LOG_TAG, "openVideo: unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            Log.e(LOG_TAG, "----------------------------------------------STATE_ERROR--1");
            targetState = STATE_ERROR;
            onErrorListener.onError(this.mediaPlayer, 1, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(LOG_TAG, "openVideo: unable to open content: " + videoUri, ex);
            currentState = STATE_ERROR;
            Log.e(LOG_TAG, "----------------------------------------------STATE_ERROR--2");
            targetState = STATE_ERROR;
            onErrorListener.onError(this.mediaPlayer, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
            currentState = STATE_ERROR;
            Log.e(LOG_TAG, "----------------------------------------------STATE_ERROR--3");
            targetState = STATE_ERROR;
            onErrorListener.onError(this.mediaPlayer, 1, 0);
        }
    }

    /**
     * The seek is only issued when the native library is loaded and the player is actually
     * playing; in any other state, including paused, the request is dropped. An
     * IllegalStateException is logged and swallowed.
     */
    public synchronized void mySeekTo(long mSec, String videoName) {
        if (mediaPlayer == null) {
            return;
        }
        Log.d(LOG_TAG, "mySeekTo: mSec = " + mSec + ", videoName = " + videoName);
        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            seekStartTime = System.currentTimeMillis();
            seekPosition = mSec;
            try {
                mediaPlayer.mySeekTo(mSec, videoName);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void seekTo(long mSec) {
        if (mediaPlayer == null) {
            return;
        }
        Log.d(LOG_TAG, "seekTo: mSec = " + mSec);
        // Same gating as mySeekTo. Start time and target are recorded before the call so that
        // onSeekComplete and the seek-render info can log latency and offset.
        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            seekStartTime = System.currentTimeMillis();
            seekPosition = mSec;
            try {
                mediaPlayer.seekTo(mSec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * impl_err is turned into a label for the log only; unlisted codes get an empty label. The raw
     * code is what reaches playerError. Both states become ERROR, which isInPlayableState treats
     * as not playable.
     */
    private boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
        String errReason = "";
        switch (impl_err) {
            case -1414092869:
                errReason = "FFP_AV_ERROR";
                break;

            case -1380009300:
                errReason = "FFP_AV_TEARDOWN";
                break;

            case -110://tcp 超时
                errReason = "FFP_TCP_ERROR_CONN_TIMEOUT";
                break;

            case -5:
                errReason = "FFP_TCP_ERROR_IO";
                break;

            case 0:
                errReason = "FFP_TCP_ERROR_CONN";
                break;

            default:
                break;
        }

        Log.e(LOG_TAG, "Error: frameworkErr = " + framework_err + ", implErr = " + impl_err + ", errReason = " + errReason);

        currentState = STATE_ERROR;
        targetState  = STATE_ERROR;
        Log.e(LOG_TAG, "----------------------------------------------STATE_PREPARING--ERROR");
        playerStatusHelper.playerError(impl_err);
        return true;
    }

    /**
     * Only types 20001 and 20002 are written, at info and error level; every other type is
     * dropped.
     */
    public static void onNativeLog(int type, String info) {
        if (20001 == type) {
            Log.i(LOG_TAG, "IJKMEDIA: " + info);
        } else if (20002 == type) {
            Log.e(LOG_TAG, "IJKMEDIA: " + info);
        }
    }

    private void onPlaybackComplete(IMediaPlayer mp) {
        // PLAYBACK_COMPLETED still counts as playable, so position and duration keep being read
        // from the player after completion.
        currentState = STATE_PLAYBACK_COMPLETED;
        Log.i(LOG_TAG, "----------------------------------------------STATE_PLAYBACK_COMPLETED");
        targetState  = STATE_PLAYBACK_COMPLETED;
        playerStatusHelper.playerComplete();
    }

    private void onTimeAxisESVideoComplete(IMediaPlayer mp) {
        // Only reports to the status helper; neither state field changes.
        Log.i(LOG_TAG, "----------------------------------------------STATE_TIME_AXIS_ES_VIDEO_PLAYBACK_COMPLETE");
        playerStatusHelper.playerTimeAxisESVideoComplete();
    }

    private void onSeekComplete(IMediaPlayer mp) {
        // This timestamp is the reference for the seek-render latency logged in onInfo.
        seekCompleteTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "seekTo() method takes " + (seekCompleteTime - seekStartTime) + " ms");
        playerStatusHelper.playerSeekComplete();
    }

    /**
     * Does nothing when already idle or when there is no player. Otherwise it only clears the
     * states and the player reference, so afterwards isInPlayableState is false and the
     * null-checked getters return their defaults.
     */
    public synchronized void reset() {
        if (currentState == STATE_IDLE || mediaPlayer == null) {
            return;
        }

        Log.d(LOG_TAG, "reset");

        currentState = STATE_IDLE;
        targetState  = STATE_IDLE;
        mediaPlayer = null;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 when not playable; the player's long position is truncated to int.
        if (isInPlayableState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        // Returns -1 while the duration is unavailable.
        if (isInPlayableState()) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }

        // Requires both a playable controller state and the player's own playing flag.
        return isInPlayableState() && mediaPlayer.isPlaying();
    }

    @Override
    public synchronized void pause() {
        if (currentState == STATE_PAUSED || mediaPlayer == null) {
            return;
        }

        // The native pause happens only while actually playing, and currentState becomes PAUSED
        // even if that call threw.
        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {

            Log.d(LOG_TAG, "paused");
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            currentState = STATE_PAUSED;
            Log.i(LOG_TAG, "----------------------------------------------STATE_PAUSED--1");
        }
        // targetState is always set to PAUSED, so a pause during PREPARING stops onPrepared from
        // starting playback later.
        targetState = STATE_PAUSED;
        Log.i(LOG_TAG, "----------------------------------------------STATE_PAUSED--2");
        playerStatusHelper.playerPause();
    }

    @Override
    public synchronized void start() {
        if (currentState == STATE_PLAYING || mediaPlayer == null) {
            return;
        }

        // Before the player is prepared, only targetState is recorded, and onPrepared performs the
        // real start later. STOP is not playable, so after stop() this path never calls the native
        // start.
        if (IjkMediaPlayer.isIjkPlayerLoad() && isInPlayableState()) {
            Log.d(LOG_TAG, "start");

            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            }

            currentState = STATE_PLAYING;
            Log.i(LOG_TAG, "----------------------------------------------STATE_PLAYING--1");
        }
        targetState = STATE_PLAYING;
        Log.i(LOG_TAG, "----------------------------------------------STATE_PLAYING--2");
        playerStatusHelper.playerPlaying();
    }

    public synchronized void stop() {
        if (currentState == STATE_STOP || mediaPlayer == null) {
            return;
        }

        // Only the controller state changes here; STOP makes isInPlayableState false, so position
        // and duration fall back to 0 and -1.
        if (IjkMediaPlayer.isIjkPlayerLoad()) {
            Log.d(LOG_TAG, "stop");
            currentState = STATE_STOP;
            Log.i(LOG_TAG, "----------------------------------------------STATE_STOP--1");
        }
        targetState = STATE_STOP;
        Log.i(LOG_TAG, "----------------------------------------------STATE_STOP--2");
        playerStatusHelper.playerStop();
    }

    public synchronized void setSpeed(float speed) {
        if (mediaPlayer == null) {
            return;
        }

        Log.d(LOG_TAG, "setSpeed: speed = " + speed);

        // Speed changes are applied only while playing; requests made in other states are dropped,
        // not queued.
        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            mediaPlayer.setSpeed(speed);
        }
    }

    public float getSpeed() {
        if (mediaPlayer == null) {
            // Returns 0 when there is no player.
            return 0;
        }

        return mediaPlayer.getSpeed();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public long getTcpSpeed() {
        if (mediaPlayer == null) {
            return 0;
        }

        // Callers must only use this with an IjkMediaPlayer; any other IMediaPlayer makes the cast
        // throw ClassCastException.
        return ((IjkMediaPlayer) mediaPlayer).getTcpSpeed();
    }

    @Override
    public boolean canPause() {
        // Capability queries are fixed: pausing and seeking are always reported as allowed, and
        // audio session and buffer percentage report 0.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    public final boolean isInPlayableState() {
        // Any state other than ERROR, IDLE, PREPARING and STOP counts as playable, for example
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED.
        return mediaPlayer != null

                && currentState != STATE_ERROR
                && currentState != STATE_IDLE
                && currentState != STATE_PREPARING
                && currentState != STATE_STOP;
    }

    /**
     * Get the player as an IjkMediaPlayer
     *
     * @return the player, or null if it is not an IjkMediaPlayer
     */
    public IjkMediaPlayer getIjkMediaPlayer() {
        IjkMediaPlayer ijkMediaPlayer = null;
        if (mediaPlayer instanceof IjkMediaPlayer) {
            ijkMediaPlayer = (IjkMediaPlayer)mediaPlayer;
        }
        return ijkMediaPlayer;
    }

    /**
     * These getters read the player's raw values rather than the rotation-swapped fields, so for
     * decoder 1 at 90 or 270 degrees they differ from videoWidth and videoHeight.
     */
    public int getVideoWidth() {
        if (mediaPlayer == null) {
            return 0;
        }

        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoHeight();
    }

    public int getVideoSarNum() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoSarNum();
    }

    public int getVideoSarDen() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoSarDen();
    }

    public boolean isPlayerPlaying() {
        // Unlike isPlaying, this looks only at currentState and never asks the player.
        return currentState == STATE_PLAYING;
    }

    public int getPlayerState() {
        return currentState;
    }

    public ITrackInfo[] getTrackInfo() {
        if (mediaPlayer == null) {
            return null;
        }

        return mediaPlayer.getTrackInfo();
    }

    /**
     * The three stream-selection methods require a player; after reset the null reference makes
     * them throw NullPointerException.
     */
    public void setVideoStreamSelected(int stream, boolean bselected) {
        mediaPlayer.setVideoStreamSelected(stream, bselected);
    }

    public void setAudioStreamSelected(String stream, boolean bselected) {
        mediaPlayer.setAudioStreamSelected(stream, bselected);
    }

    public void setSubtitleStreamSelected(String stream, boolean bselected) {
        mediaPlayer.setSubtitleStreamSelected(stream, bselected);
    }

    public void selectTrack(int track) {
        // Track selection is delegated to MediaPlayerCompat with the current player.
        MediaPlayerCompat.selectTrack(mediaPlayer, track);
    }

    public void deselectTrack(int track) {
        MediaPlayerCompat.deselectTrack(mediaPlayer, track);
    }

    public int getSelectedTrack(int trackType) {
        return MediaPlayerCompat.getSelectedTrack(mediaPlayer, trackType);
    }

    /**
     * Allocates a bitmap at the player's raw size and returns it only when GetCurrentFrame reports
     * success. A zero dimension returns null before anything is allocated.
     */
    public Bitmap getBitmap(Bitmap.Config config) {
        Log.d(LOG_TAG, "getBitmap");

        int width = getVideoWidth();
        int height = getVideoHeight();

        if (width == 0 || height == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width ,height, config);

        if (mediaPlayer != null) {
            if (mediaPlayer.GetCurrentFrame(bitmap)) {
                return bitmap;
            }
        }

        return null;
    }

    public Bitmap getBitmapFromTexture() {
        Log.d(LOG_TAG, "getBitmapFromTexture");

        // Works only when the render view is a TextureView. Until the video size is known, the
        // bitmap has the view's own size; afterwards it is scaled to the rotation-adjusted video
        // size.
        if(null != renderViewRef) {
            IRenderView renderView = renderViewRef.get();
            if(null != renderView) {
                if(renderView instanceof TextureView) {
                    if (videoWidth == 0 || videoHeight == 0) {
                        return ((TextureView) renderView).getBitmap();
                    } else {
                        return ((TextureView) renderView).getBitmap(videoWidth, videoHeight);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Asks the GL view for its pixel buffer through a callback and waits at most 100 ms on the
     * latch; a timeout or interruption returns null.
     */
    public Bitmap getBitmapFromGLView() {
        Log.d(LOG_TAG, "getBitmapFromGLView");

        AtomicReference<ByteBuffer> pixelBuf = new AtomicReference<>();

        if(null != ijkPlayerVideoGLViewRef) {
            IjkPlayerVideoGLView ijkPlayerVideoGLView = ijkPlayerVideoGLViewRef.get();
            if (null != ijkPlayerVideoGLView) {
                CountDownLatch latch = new CountDownLatch(1);

                ijkPlayerVideoGLView.catchPixelBuf(byteBuffer -> {
                    storeBufferAndRelease(pixelBuf, latch, byteBuffer);
                });

                try {
                    if (!latch.await(100, TimeUnit.MILLISECONDS)) {
                        Log.e(LOG_TAG, "getBitmapFromGLView: out of time!");
                        return null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        // If no GL view is set, the wait is skipped and a blank bitmap of the video size is
        // returned. Otherwise the buffer must hold width*height*4 bytes, e.g. 1280x720 needs
        // 3,686,400, or copyPixelsFromBuffer throws.
        if(this.videoWidth != 0 && this.videoHeight != 0) {
            Bitmap bitmap = Bitmap.createBitmap(this.videoWidth, this.videoHeight, Bitmap.Config.ARGB_8888);

            ByteBuffer byteBuffer = pixelBuf.get();
            if (null != byteBuffer) {
                bitmap.copyPixelsFromBuffer(byteBuffer);
            }

            return bitmap;
        }

        return null;
    }

    /**
     * The buffer is stored before countDown, so the thread returning from await is guaranteed by
     * the latch to see it.
     */
    public static void storeBufferAndRelease(AtomicReference<ByteBuffer> pixelBuf, CountDownLatch latch,
                                             ByteBuffer pixelBuffer) {
        pixelBuf.set(pixelBuffer);
        latch.countDown();
    }

    @Override
    public void seekTo(int msec) {
    }

    /**
     * Sends only while currentState is PLAYING, and requires the player to be an IjkMediaPlayer
     * because of the cast.
     */
    public void sendRealTimeTalkRtp(byte[] rtp_str_data, int rtp_str_data_len) {
        if (mediaPlayer != null && isPlayerPlaying()) {
            ((IjkMediaPlayer)mediaPlayer).sendRealTimeTalkRtp(rtp_str_data, rtp_str_data_len);
        }
    }

    /**
     * Same gate and cast as sendRealTimeTalkRtp, but synchronized, so the send cannot interleave
     * with the state-changing methods.
     */
    public synchronized void sendRealTimeStreamCallRtp(byte[] rtp_str_data, boolean isTcp,
                                                       boolean interleave, int timeout, long channelId) {
        if (mediaPlayer != null && isPlayerPlaying()) {
            ((IjkMediaPlayer)mediaPlayer).sendRealTimeStreamCallRtp(rtp_str_data, isTcp, interleave, timeout, channelId);
        }
    }
}
