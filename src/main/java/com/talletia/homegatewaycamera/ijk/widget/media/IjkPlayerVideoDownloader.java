/*
 * Drives an IMediaPlayer supplied by the caller through an RTSP video download and reports each
 * state change to an IjkMediaPlayerDownloadStatusHelper. setVideoPath or setVideoURI stores the
 * source and calls openVideo, which attaches the listeners, sets the data source and starts
 * asynchronous preparation; onPrepared then starts the player if a download is still wanted.
 * playerState tracks what the player itself has reached, while downloadState records what was
 * requested, so a start during preparation is remembered and applied once the player is prepared.
 * Setup failures and player errors move both states to STATE_ERROR and notify the helper. The
 * MediaController.MediaPlayerControl methods go through isPlayable and return defaults when
 * nothing usable is open.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.content.Context;
import android.net.Uri;
import android.widget.MediaController;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IMediaPlayer;
import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerDownloadStatusHelper;

import java.io.IOException;
import java.util.Map;

public class IjkPlayerVideoDownloader implements MediaController.MediaPlayerControl {
    public static final String TAG = "IjkPlayerVideoDownloader";
    /**
     * Receives every state change; it is called from the listener callbacks as well as from the
     * control methods.
     */
    public IjkMediaPlayerDownloadStatusHelper statusHelper;
    /**
     * Set at the start of openVideo and read in onPrepared to log how long preparation took.
     */
    public long openTime;
    public IMediaPlayer mediaPlayer;
    public Uri videoUri = null;
    public Map<String, String> headers = null;
    // all possible internal states
    public volatile int playerState = 0;
    /**
     * The state that was last requested. It can run ahead of playerState, for example
     * STATE_DOWNLOADING while playerState is still STATE_PREPARING.
     */
    public volatile int downloadState = 0;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_DOWNLOADING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_DOWNLOAD_COMPLETED = 5;
    public static final int STATE_STOP = 6;
    public static final int STATE_ERROR = -1;
    //RTSP协议错误
    public static final int STATE_ERROR_TCP = -2;
    //AV命令错误
    public static final int STATE_ERROR_AV = -3;
    public final Context context;

    public IjkPlayerVideoDownloader(Context context, IjkMediaPlayerDownloadStatusHelper statusHelper) {
        this.context = context;
        this.statusHelper = statusHelper;
        playerState = STATE_IDLE;
        Log.i(TAG, "----------------------------------------------STATE_IDLE");
        downloadState = STATE_IDLE;
    }

    public final IMediaPlayer.OnRTSPVideoDownloadCompletionListener downloadCompletionListener =
            this::onPlayerComplete;

    public final IMediaPlayer.OnLogListener logListener = IjkPlayerVideoDownloader::onLog;

    // 20001: info log, 20002: error log
    public static void onLog(int level, String msg) {
        // Levels other than these two values are dropped without logging.
        if (20001 == level) {
            Log.i(TAG, "IJKMEDIA: " + msg);
        } else if (20002 == level) {
            Log.e(TAG, "IJKMEDIA: " + msg);
        }
    }

    public final IMediaPlayer.OnSeekCompleteListener seekCompleteListener =
            this::onSeekComplete;

    /**
     * STATE_DOWNLOAD_COMPLETED is not excluded by isPlayable, so position and duration stay
     * readable after completion.
     */
    private void onPlayerComplete(IMediaPlayer mp) {
        playerState = STATE_DOWNLOAD_COMPLETED;
        Log.i(TAG, "----------------------------------------------STATE_DOWNLOAD_COMPLETED");
        downloadState = STATE_DOWNLOAD_COMPLETED;
        statusHelper.playerComplete();
    }

    private void onSeekComplete(IMediaPlayer mp) {
        statusHelper.playerSeekComplete();
    }

    public final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            long l = System.currentTimeMillis();
            Log.d(TAG, "onPrepared: prepareTime = " + (l - openTime) + " ms");
            playerState = STATE_PREPARED;
            Log.i(TAG, "----------------------------------------------STATE_PREPARED");
            statusHelper.playerPrepared();

            // openVideo sets downloadState to STATE_DOWNLOADING, so a fresh open starts
            // automatically here unless pause or stop changed downloadState during preparation.
            // start then passes isPlayable, because playerState is now STATE_PREPARED.
            if (downloadState == STATE_DOWNLOADING &&
                    playerState != STATE_DOWNLOADING) {
                start();
                Log.d(TAG, "onPrepared: start--prepared--2--727");
            }
        }
    };

    public final IMediaPlayer.OnErrorListener errorListener =
            this::onError;

    /**
     * openVideo also calls this directly with framework_err 1 and impl_err 0, so a setup failure
     * reaches the helper as playerError(0).
     */
    private boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
        Log.e(TAG, "Error: framework_err = " + framework_err + ", impl_err = " + impl_err);
        playerState = STATE_ERROR;
        downloadState = STATE_ERROR;
        Log.e(TAG, "----------------------------------------------STATE_PREPARING--ERROR");
        statusHelper.playerError(impl_err);
        return true;
    }

    /**
     * Only drops the reference and the states; it neither stops nor releases the player, which
     * stays with whoever supplied it. When the state is already idle, for example before any
     * openVideo, nothing happens.
     */
    public synchronized void reset() {
        if (playerState != STATE_IDLE && mediaPlayer != null) {
            Log.d(TAG, "reset");
            playerState = STATE_IDLE;
            downloadState = STATE_IDLE;
            mediaPlayer = null;
        }
    }

    @Override
    public synchronized void start() {
        // downloadState and statusHelper are updated even while the player is still preparing, and
        // onPrepared then starts it. If mediaPlayer.start throws, nothing changes.
        if (playerState != STATE_DOWNLOADING && mediaPlayer != null) {
            if (IjkMediaPlayer.isIjkPlayerLoad() && isPlayable()) {
                Log.d(TAG, "start");
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                }
                playerState = STATE_DOWNLOADING;
                Log.i(TAG, "----------------------------------------------STATE_PLAYING--1");
            }
            downloadState = STATE_DOWNLOADING;
            Log.i(TAG, "----------------------------------------------STATE_PLAYING--2");
            statusHelper.playerDownloading();
        }
    }

    /**
     * Unlike start, an exception from mediaPlayer.pause still leaves playerState at STATE_PAUSED.
     * When the player is not actually playing, for example while it is still preparing, only
     * downloadState changes, and that stops onPrepared from auto-starting it.
     */
    @Override
    public synchronized void pause() {
        if (playerState != STATE_PAUSED && mediaPlayer != null) {
            if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
                Log.d(TAG, "paused");
                try {
                    mediaPlayer.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                playerState = STATE_PAUSED;
                Log.i(TAG, "----------------------------------------------STATE_PAUSED--1");
            }
            downloadState = STATE_PAUSED;
            Log.i(TAG, "----------------------------------------------STATE_PAUSED--2");
            statusHelper.playerPause();
        }
    }

    /**
     * Never calls stop on the player itself; only the states and the helper change. Because
     * isPlayable excludes STATE_STOP, a later start cannot restart the player and only sets
     * downloadState and notifies the helper.
     */
    public synchronized void stop() {
        if (playerState != STATE_STOP && mediaPlayer != null) {
            if (IjkMediaPlayer.isIjkPlayerLoad()) {
                Log.d(TAG, "stop");
                playerState = STATE_STOP;
                Log.i(TAG, "----------------------------------------------STATE_STOP--1");
            }
            downloadState = STATE_STOP;
            Log.i(TAG, "----------------------------------------------STATE_STOP--2");
            statusHelper.playerStop();
        }
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * Completed, stopped, errored and idle players count as free.
     */
    public boolean isPlayerBusy() {
        return mediaPlayer != null &&
                (playerState == STATE_PREPARING ||
                        playerState == STATE_PREPARED ||
                        playerState == STATE_DOWNLOADING ||
                        playerState == STATE_PAUSED);
    }

    public boolean isPlayerDownloading() {
        return playerState == STATE_DOWNLOADING;
    }

    /**
     * Returns null when no player is open or when the player is another IMediaPlayer
     * implementation.
     */
    public IjkMediaPlayer getIjkMediaPlayer() {
        if (mediaPlayer instanceof IjkMediaPlayer) {
            return (IjkMediaPlayer) mediaPlayer;
        }
        return null;
    }

    @Override
    public int getDuration() {
        // Returns -1 as the "unknown" value while preparing, stopped, idle or in error.
        if (isPlayable()) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    // seeking by int position does nothing; see seekTo(long)
    @Override
    public void seekTo(int msec) {

    }

    /**
     * Seeks only while the player is really playing, so a seek on a paused player is ignored. The
     * helper learns of completion through seekCompleteListener.
     */
    public synchronized void seekTo(long mSec) {
        if (mediaPlayer == null) {
            return;
        }
        Log.d(TAG, "seekTo: mSec = " + mSec);
        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            try {
                mediaPlayer.seekTo(mSec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same playing gate as seekTo(long), but an IllegalStateException from setSpeed is
     * not caught here.
     */
    public synchronized void setSpeed(float speed) {
        if (mediaPlayer == null) {
            return;
        }
        Log.d(TAG, "setSpeed: speed = " + speed);
        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            mediaPlayer.setSpeed(speed);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return isPlayable() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (isPlayable()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public boolean canPause() {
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

    /**
     * The path string is parsed as a Uri, so it may be a URL such as an RTSP address as well as a
     * file path.
     */
    public void setVideoPath(String path, IMediaPlayer mediaPlayer) {
        setVideoURI(Uri.parse(path), mediaPlayer);
    }

    public final void setVideoURI(Uri uri, IMediaPlayer mediaPlayer) {
        setVideoURI(uri, null, mediaPlayer);
    }

    public final void setVideoURI(Uri uri, Map<String, String> headers, IMediaPlayer mediaPlayer) {
        this.videoUri = uri;
        this.headers = headers;
        openVideo(mediaPlayer);
    }

    /**
     * The player is stored even when videoUri is null. In that case no listener or source is set
     * and the states stay as they were.
     */
    public final synchronized void openVideo(IMediaPlayer mediaPlayer) {
        openTime = System.currentTimeMillis();
        this.mediaPlayer = mediaPlayer;
        if (videoUri == null) {
            return;
        }
        try {
            this.mediaPlayer.setOnPreparedListener(onPreparedListener);
            this.mediaPlayer.setOnRTSPVideoDownloadCompletionListener(downloadCompletionListener);
            this.mediaPlayer.setOnErrorListener(errorListener);
            this.mediaPlayer.setOnLogListener(logListener);
            this.mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            this.mediaPlayer.setDataSource(context, videoUri, headers);
            Log.d(TAG, "openVideo: setDataSource");
            try {
                // A failing prepareAsync ends in STATE_ERROR through the catch below.
                this.mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                throw e;
            }
            Log.d(TAG, "openVideo: preparing");

            // The states change only after prepareAsync has returned, so a failure before this
            // point leaves them to the catch blocks.
            playerState = STATE_PREPARING;
            Log.i(TAG, "----------------------------------------------STATE_PREPARING");
            downloadState = STATE_DOWNLOADING;
            statusHelper.playerPreparing();
        } catch (IOException ex) {
            Log.w(TAG, "openVideo: unable to open content: " + videoUri, ex);
            playerState = STATE_ERROR;
            Log.e(TAG, "----------------------------------------------STATE_ERROR--1");
            downloadState = STATE_ERROR;
            // Calling the listener sets both states to STATE_ERROR again and forwards the error to
            // the helper, just as a player-reported error would.
            errorListener.onError(this.mediaPlayer, 1, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "openVideo: unable to open content: " + videoUri, ex);
            playerState = STATE_ERROR;
            Log.e(TAG, "----------------------------------------------STATE_ERROR--2");
            downloadState = STATE_ERROR;
            errorListener.onError(this.mediaPlayer, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
            playerState = STATE_ERROR;
            Log.e(TAG, "----------------------------------------------STATE_ERROR--3");
            downloadState = STATE_ERROR;
            errorListener.onError(this.mediaPlayer, 1, 0);
        }
    }

    /**
     * True for STATE_PREPARED, STATE_DOWNLOADING, STATE_PAUSED and STATE_DOWNLOAD_COMPLETED while
     * a player is set.
     */
    public final boolean isPlayable() {
        return (mediaPlayer != null && playerState != STATE_ERROR && playerState != STATE_IDLE && playerState != STATE_PREPARING && playerState != STATE_STOP);
    }
}
