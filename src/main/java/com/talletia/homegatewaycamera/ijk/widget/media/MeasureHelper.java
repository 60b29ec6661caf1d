package com.talletia.homegatewaycamera.ijk.widget.media;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Works out the size of a render view from the video size, its sample aspect ratio, its rotation
 * and the aspect-ratio mode of IRenderView.
 */
public final class MeasureHelper {
    private final WeakReference<View> weakView;

    private int videoWidth;
    private int videoHeight;
    private int videoSarNum;
    private int videoSarDen;
    private int videoRotationDegree;
    private int measuredWidth;
    private int measuredHeight;
    private int currentAspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;

    public MeasureHelper(View view) {
        weakView = new WeakReference<>(view);
    }

    public View getView() {
        return weakView.get();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        this.videoSarNum = videoSarNum;
        this.videoSarDen = videoSarDen;
    }

    public void setVideoRotation(int videoRotationDegree) {
        this.videoRotationDegree = videoRotationDegree;
    }

    public void setAspectRatio(int aspectRatio) {
        currentAspectRatio = aspectRatio;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    /** The displayed width over height of the video, with its sample aspect ratio and rotation. */
    private float displayAspect() {
        float aspect = (float) videoWidth / videoHeight;
        if (videoSarNum > 0 && videoSarDen > 0) {
            aspect = aspect * videoSarNum / videoSarDen;
        }
        if (videoRotationDegree == 90 || videoRotationDegree == 270) {
            aspect = 1 / aspect;
        }
        return aspect;
    }

    /**
     * Measures for the aspect-ratio mode: the fit and fill modes use the whole space given and keep
     * the video's (or 16:9's, 4:3's) shape inside it or around it; wrap-content keeps the video size
     * where it fits; match-parent takes the whole space.
     */
    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth <= 0 || videoHeight <= 0 || currentAspectRatio == IRenderView.AR_MATCH_PARENT) {
            measuredWidth = View.getDefaultSize(videoWidth, widthMeasureSpec);
            measuredHeight = View.getDefaultSize(videoHeight, heightMeasureSpec);
            return;
        }
        float aspect;
        switch (currentAspectRatio) {
            case IRenderView.AR_16_9_FIT_PARENT:
                aspect = 16f / 9f;
                break;
            case IRenderView.AR_4_3_FIT_PARENT:
                aspect = 4f / 3f;
                break;
            default:
                aspect = displayAspect();
                break;
        }
        if (currentAspectRatio == IRenderView.AR_ASPECT_WRAP_CONTENT) {
            int width = Math.min(videoWidth, widthSize);
            int height = Math.min(videoHeight, heightSize);
            if (width < videoWidth || height < videoHeight) {
                fit(width, height, aspect, false);
            } else {
                measuredWidth = videoWidth;
                measuredHeight = videoHeight;
            }
            return;
        }
        fit(widthSize, heightSize, aspect, currentAspectRatio == IRenderView.AR_ASPECT_FILL_PARENT);
    }

    /**
     * Measures to the width given, with the height that the video's shape asks for, made smaller to
     * fit when the height is bounded.
     */
    public void doMyMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth <= 0 || videoHeight <= 0) {
            measuredWidth = widthSize;
            measuredHeight = heightSize;
            return;
        }
        float aspect = displayAspect();
        int height = Math.round(widthSize / aspect);
        if (heightMode != View.MeasureSpec.UNSPECIFIED && height > heightSize) {
            fit(widthSize, heightSize, aspect, false);
        } else {
            measuredWidth = widthSize;
            measuredHeight = height;
        }
    }

    private void fit(int width, int height, float aspect, boolean fill) {
        boolean wider = (float) width / height > aspect;
        if (wider != fill) {
            measuredHeight = height;
            measuredWidth = Math.round(height * aspect);
        } else {
            measuredWidth = width;
            measuredHeight = Math.round(width / aspect);
        }
    }
}
