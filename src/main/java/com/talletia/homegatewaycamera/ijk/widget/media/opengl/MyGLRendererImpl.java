/*
 * Bridges the render thread's lifecycle callbacks to one MyGLDrawer. Surface creation sets up the
 * program and SurfaceTexture, size changes are forwarded, and each frame clears and then draws.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl;

import android.opengl.GLES20;

import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.renderer.MyGLRenderer;

import java.nio.ByteBuffer;

/**
 *  管理 OpenGL ES 2.0 渲染的流程
 */
public class MyGLRendererImpl implements MyGLRenderer {

    /**
     * OpenGL 绘制类
     */
    public final MyGLDrawer drawer;
    public final MyGLHelper.SurfaceListener surfaceListener;

    public MyGLRendererImpl(MyGLHelper.SurfaceListener listener) {
        drawer = new MyGLDrawer();
        this.surfaceListener = listener;
    }

    @Override
    public void onDrawFrame() {
        // Clears the default framebuffer before drawFrame. drawFrame may return early and leave
        // the cleared, transparent black frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        drawer.drawFrame();
    }

    @Override
    public void onSurfaceCreated() {
        //设置清屏颜色为黑色，透明
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // The program is set up first, then the SurfaceTexture is created and handed to the
        // listener.
        drawer.initProgram();
        //创建一个Texture，用于显示视频数据的显示
        drawer.createSurfaceTexture(surfaceListener);
    }

    /**
     * Must run on the GL thread; otherwise the drawer returns null.
     */
    public ByteBuffer getPixelBuffer() {
        return drawer.readPixelBuffer();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        drawer.setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public void onRelease(boolean isContextLost) {
        drawer.release(isContextLost);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        drawer.setSurfaceSize(width, height);
    }

}
