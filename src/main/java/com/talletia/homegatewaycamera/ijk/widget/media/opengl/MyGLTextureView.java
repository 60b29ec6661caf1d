/*
 * Same design as the GL surface view, but built on the texture-backed base view and holding its
 * renderer in renderer2. Video sizes go to renderer2 for the GL buffers and to MeasureHelper for
 * layout, and captures are queued as events. Before initRenderer, renderer2 is null: size
 * forwarding is skipped and capture listeners receive null.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IRenderView;
import com.talletia.homegatewaycamera.ijk.widget.media.MeasureHelper;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.view.MyGLTextureBaseView;

/**
 * 自定义 GLTextureView 实现
 */
public class MyGLTextureView extends MyGLTextureBaseView implements IRenderView {

    public final static String TAG = "MyGLTextureView";

    //Video 管理渲染流程的类
    public MyGLRendererImpl renderer2;
    //Video 尺寸测量工具类
    public final MeasureHelper measureHelper = new MeasureHelper(this);
    //默认的视频宽度
    public final int defaultWidth = 16;
    //默认的视频高度
    public final int defaultHeight = 9;

    public MyGLTextureView(Context context) {
        super(context);
    }

    /**
     * Does nothing while renderer2 is null; sizes then reach only the measure helper.
     */
    public final void notifyVideoSize(int videoWidth, int videoHeight) {
        if (renderer2 != null) {
            renderer2.setVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * 初始化渲染流程
     */
    public void initRenderer(MyGLHelper.SurfaceListener surfaceListener) {
        Log.d(TAG, "initRender");
        renderer2 = new MyGLRendererImpl(surfaceListener);
        // Requests an ES 2.0 context before setRenderer installs renderer2.
        setEGLContextClientVersion(2);
        setRenderer(renderer2);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int videoWidth = measureHelper.getVideoWidth();
        int videoHeight = measureHelper.getVideoHeight();
        // Falls back to a 16:9 video size while the helper has none.
        if (videoWidth == 0 || videoHeight == 0) {
            measureHelper.setVideoSize(defaultWidth, defaultHeight);
        }
        measureHelper.doMyMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
    }

    @Override
    public void setVideoRotation(int degree) {
        // Rotates the view itself as well as recording the degree for measurement.
        measureHelper.setVideoRotation(degree);
        setRotation(degree);
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Sizes that are not both positive are dropped.
        if (videoWidth > 0 && videoHeight > 0) {
            notifyVideoSize(videoWidth, videoHeight);
            measureHelper.setVideoSize(videoWidth, videoHeight);
        }
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measureHelper.setAspectRatio(aspectRatio);
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        // Ignored unless both the numerator and denominator are positive.
        if (videoSarNum > 0 && videoSarDen > 0) {
            measureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }
    }

    private void deliverPixelBuffer(MyGLHelper.PixelBufferListener listener) {
        // May deliver null, either before initRenderer or when no EGL context is current on the
        // running thread.
        listener.onBuffer(renderer2 == null ? null : renderer2.getPixelBuffer());
    }

    private void deliverPixelBufferAndExit(MyGLHelper.PixelBufferListener listener) {
        listener.onBuffer(renderer2 == null ? null : renderer2.getPixelBuffer());
    }

    public void catchPixelBuf(final MyGLHelper.PixelBufferListener listener) {
        // Capture runs later through queueEvent, not on the caller's thread.
        queueEvent(() -> deliverPixelBuffer(listener));
    }

    public void catchPixelBufAndExit(final MyGLHelper.PixelBufferListener listener) {
        // Like catchPixelBuf, but queued through queueEventAndExit.
        queueEventAndExit(() -> deliverPixelBufferAndExit(listener));
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return true;
    }

    /**
     * Nothing is stored, so these callbacks are never called.
     */
    @Override
    public void addRenderCallback(@NonNull IRenderCallback callback) {
       //do nothing
    }

    @Override
    public void removeRenderCallback(@NonNull IRenderCallback callback) {
       //do nothing
    }
}
