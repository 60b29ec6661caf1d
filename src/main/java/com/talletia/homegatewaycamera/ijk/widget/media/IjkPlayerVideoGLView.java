/*
 * Renders the controller's video through OpenGL. Once the renderer creates its SurfaceTexture, a
 * Surface wrapped around it is given to the controller and to the controller's current player, and
 * each new frame requests a render. The constructor also sizes the view from the controller's
 * known video dimensions and registers the view as the controller's render view. exitGL releases
 * the Surface and then ends the GL thread.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.MyGLSurfaceView;

import ijk.media.player.IMediaPlayer;

@SuppressLint("ViewConstructor")
public class IjkPlayerVideoGLView extends MyGLSurfaceView {
    public static final String TAG2 = "IjkPlayerVideoGLView";
    public final IjkPlayerController controller;
    /**
     * Set in the renderer callback and cleared by exitGL; volatile so that getGLSurface sees the
     * latest value from any thread.
     */
    public volatile Surface surface;

    public IjkPlayerVideoGLView(Context context, IjkPlayerController controller) {
        super(context);
        this.controller = controller;
        // The callback runs only once the renderer has created its texture, so until then
        // getGLSurface returns null.
        super.initRenderer(surfaceTexture -> onSurfaceTextureCreated(controller, surfaceTexture));
        setupRenderView();
    }

    private void onSurfaceTextureCreated(IjkPlayerController controller, SurfaceTexture surfaceTexture) {
        Log.d(TAG2, "onSurfaceTextureCreated");
        surfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable);
        surface = new Surface(surfaceTexture);
        // The controller stores the surface even when it has no player yet; only an existing
        // player gets the surface right away.
        controller.setGLSurface(surface);
        IMediaPlayer mediaPlayer = controller.getIjkMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void exitGL() {
        Log.d(TAG2, "exitGL");
        // The null check makes repeated exitGL calls harmless for the surface.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        exitMyGLThread();;
    }

    public final void setupRenderView() {
        Log.d(TAG2, "setRenderView");
        super.setAspectRatio(0);
        int videoWidth = controller.getVideoWidth();
        int videoHeight = controller.getVideoHeight();
        int videoSarNum = controller.getVideoSarNum();
        int videoSarDen = controller.getVideoSarDen();
        // Sizes and sample aspect ratios that are not yet known, meaning zero or negative, are
        // skipped, and the view keeps its defaults for them.
        if (videoWidth > 0 && videoHeight > 0) {
            super.setVideoSize(videoWidth, videoHeight);
        }
        if (videoSarNum > 0 && videoSarDen > 0) {
            super.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        setLayoutParams(lp);
        controller.setRenderView(this);
    }

    /**
     * Every new frame from the player triggers one render request, so drawing follows the video's
     * frame rate.
     */
    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    public Surface getGLSurface() {
        return surface;
    }
}
