package com.talletia.homegatewaycamera.ijk.widget.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.mars.xlog.Log;

/**
 * A view that shows the video of an IjkPlayerController through a SurfaceRenderView. It hands its
 * surface holder, render view and size to the controller, binds the surface to the player that
 * the controller holds, and opens a video that waited for the surface.
 */
@SuppressLint("ViewConstructor")
public class IjkPlayerVideoView extends FrameLayout implements IRenderView.IRenderCallback {
    public static final String TAG = "IjkPlayerVideoView";
    public final IjkPlayerController controller;
    public final SurfaceRenderView renderView;

    /**
     * @param aspectRatio one of the IRenderView.AR_* modes
     */
    public IjkPlayerVideoView(Context context, IjkPlayerController controller, int aspectRatio) {
        super(context);
        this.controller = controller;
        renderView = new SurfaceRenderView(context);
        renderView.setAspectRatio(aspectRatio);
        renderView.setVideoSize(controller.getVideoWidth(), controller.getVideoHeight());
        renderView.setVideoSampleAspectRatio(controller.getVideoSarNum(), controller.getVideoSarDen());
        addView(renderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        controller.setRenderView(renderView);
        renderView.addRenderCallback(this);
    }

    @Override
    public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder, int width, int height) {
        Log.d(TAG, "onSurfaceCreated");
        controller.setSurfaceHolder(holder);
        if (controller.mediaPlayer == null) {
            return;
        }
        if (controller.multiInstance && controller.getPlayerState() == IjkPlayerController.STATE_IDLE) {
            // the video waited for this surface
            controller.openVideo(controller.mediaPlayer, false);
        } else {
            controller.bindSurfaceHolder(controller.mediaPlayer, holder);
        }
    }

    @Override
    public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int format, int width, int height) {
        controller.setSurfaceWidth(width);
        controller.setSurfaceHeight(height);
        if (controller.targetState == IjkPlayerController.STATE_PLAYING
                && controller.videoWidth == width && controller.videoHeight == height) {
            controller.start();
        }
    }

    @Override
    public void onSurfaceDestroyed(@NonNull IRenderView.ISurfaceHolder holder) {
        Log.d(TAG, "onSurfaceDestroyed");
        controller.surfaceHolderRef = null;
        controller.bindSurfaceHolder(controller.mediaPlayer, null);
    }
}
