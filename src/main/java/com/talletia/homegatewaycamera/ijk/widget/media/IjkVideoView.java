/*
 * The controller is made on first use, and the playback calls go through it. The view's own work
 * is keeping one render view attached and passing its surface events to the controller.
 * setRenderView swaps views: it unhooks and unbinds the old surface, then sizes the new view from
 * the controller's video values and hooks it up. A debug table, when set, is rebuilt from the
 * controller on setHudView, setVideoURI and getPlayerState.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ijk.media.player.IMediaPlayer;
import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerStatusHelper;

/**
 * A video view for one player: a render view in a FrameLayout, with an IjkPlayerController as its
 * state machine. Unlike the controller, stop and reset here also stop and reset the player itself.
 */
public class IjkVideoView extends FrameLayout implements IRenderView.IRenderCallback {
    public static final int RENDER_NONE = 0;
    public static final int RENDER_SURFACE_VIEW = 1;
    public static final int RENDER_TEXTURE_VIEW = 2;

    /**
     * The application context, which outlives any one screen.
     */
    public Context mAppContext;
    public IRenderView mRenderView;
    private IjkPlayerController controller;
    /**
     * Null until setHudView is called; updateHud does nothing while it is null.
     */
    private TableLayout hudView;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initVideoView(context);
    }

    public void initVideoView(Context context) {
        mAppContext = context.getApplicationContext();
        // Every constructor calls initVideoView, so a view starts with a SurfaceRenderView unless
        // a subclass replaces initVideoView.
        setRender(RENDER_SURFACE_VIEW);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /** Made on first use, so that a subclass with its own initVideoView still has one. */
    private IjkPlayerController controller() {
        if (controller == null) {
            // A render view already stored is handed to the new controller at once.
            controller = new IjkPlayerController(getContext(), new IjkMediaPlayerStatusHelper());
            if (mRenderView != null) {
                controller.setRenderView(mRenderView);
            }
        }
        return controller;
    }

    /** RENDER_NONE takes the render view away; the surface and texture modes both draw on a SurfaceRenderView. */
    public void setRender(int render) {
        if (render == RENDER_NONE) {
            setRenderView(null);
        } else {
            setRenderView(new SurfaceRenderView(getContext()));
        }
    }

    public void setRenderView(IRenderView renderView) {
        if (mRenderView != null) {
            // The callback is removed first, so the old view's own surface events no longer reach
            // this view. The call to onSurfaceDestroyed then clears the holder and unbinds the
            // player by hand.
            mRenderView.removeRenderCallback(this);
            removeView(mRenderView.getView());
            onSurfaceDestroyed(null);
        }
        mRenderView = renderView;
        if (renderView == null) {
            return;
        }
        IjkPlayerController c = controller();
        // The new view gets the current video size and sample ratio before it is added, and so
        // before its first measure.
        renderView.setVideoSize(c.videoWidth, c.videoHeight);
        renderView.setVideoSampleAspectRatio(c.videoSarNum, c.videoSarDen);
        View view = renderView.getView();
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(view);
        c.setRenderView(renderView);
        // Hooked up last, so any surface created from now on reaches onSurfaceCreated after the
        // controller already knows this view.
        renderView.addRenderCallback(this);
    }

    /** The table shows the source and the player's state, refreshed on each call of getPlayerState. */
    public void setHudView(TableLayout hudView) {
        this.hudView = hudView;
        updateHud();
    }

    private void updateHud() {
        if (hudView == null) {
            return;
        }
        // The rows are rebuilt from scratch each time, so they never pile up.
        hudView.removeAllViews();
        IjkPlayerController c = controller();
        // String.valueOf writes "null" when no URI has been set.
        addHudRow("source", String.valueOf(c.videoUri));
        addHudRow("state", String.valueOf(c.getPlayerState()));
        addHudRow("size", c.videoWidth + "x" + c.videoHeight);
    }

    private void addHudRow(String name, String value) {
        TableRow row = new TableRow(getContext());
        TextView nameView = new TextView(getContext());
        nameView.setText(name);
        TextView valueView = new TextView(getContext());
        valueView.setText(value);
        row.addView(nameView);
        row.addView(valueView);
        hudView.addView(row);
    }

    public void setIsMultiInstance(boolean isMultiInstance) {
        controller().setIsMultiInstance(isMultiInstance);
    }

    public void setVideoPath(String path, IMediaPlayer mediaPlayer) {
        // Uri.parse does not check the path.
        setVideoURI(Uri.parse(path), mediaPlayer);
    }

    public void setVideoURI(Uri uri, IMediaPlayer mediaPlayer) {
        controller().setVideoUri(uri, mediaPlayer);
        // A new source may have a new size, so layout and drawing are redone.
        requestLayout();
        invalidate();
        updateHud();
    }

    public void start() {
        controller().start();
    }

    public void pause() {
        controller().pause();
    }

    /** Stops the player and the state machine. */
    public void stop() {
        // The player is read before the controller's stop, so this same player is stopped even if
        // the controller lets go of it.
        IMediaPlayer mp = controller().mediaPlayer;
        controller().stop();
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /** Resets the player; the view then holds none until a video is set again. */
    public void reset() {
        // The player is read before the controller's reset, so it can still be reset afterwards.
        IMediaPlayer mp = controller().mediaPlayer;
        controller().reset();
        if (mp != null) {
            mp.reset();
        }
    }

    /** Ends the playing of this view's instance: stops and resets its player, which stays usable. */
    public void stopInstance() {
        // Stop runs before reset, and each acts on the controller and then on the player.
        stop();
        reset();
    }

    public boolean isPlaying() {
        return controller().isPlaying();
    }

    public int getDuration() {
        return controller().getDuration();
    }

    public int getCurrentPosition() {
        return controller().getCurrentPosition();
    }

    public void seekTo(int msec) {
        // The int position is widened to the long that the controller takes.
        controller().seekTo((long) msec);
    }

    /** The controller's state: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed, 6 stopped. */
    public int getPlayerState() {
        // The HUD is refreshed as a side effect of every state query.
        updateHud();
        return controller().getPlayerState();
    }

    public IjkMediaPlayer getIjkMediaPlayer() {
        return controller().getIjkMediaPlayer();
    }

    public float getSpeed() {
        return controller().getSpeed();
    }

    public void setSpeed(float speed) {
        controller().setSpeed(speed);
    }

    public boolean canSeekForward() {
        return controller().canSeekForward();
    }

    public boolean canSeekBackward() {
        return controller().canSeekBackward();
    }

    @Override
    public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder, int width, int height) {
        IjkPlayerController c = controller();
        // The holder is stored whether or not a player exists yet.
        c.setSurfaceHolder(holder);
        if (c.mediaPlayer != null) {
            // Only a player that is present is bound to the new surface.
            c.bindSurfaceHolder(c.mediaPlayer, holder);
        }
    }

    @Override
    public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int format, int width, int height) {
        controller().setSurfaceWidth(width);
        // Only the size is recorded; nothing starts playback here.
        controller().setSurfaceHeight(height);
    }

    @Override
    public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
        IjkPlayerController c = controller();
        // The holder reference is dropped first, then the player, which may be null, is unbound
        // from the surface.
        c.surfaceHolderRef = null;
        c.bindSurfaceHolder(c.mediaPlayer, null);
    }
}
