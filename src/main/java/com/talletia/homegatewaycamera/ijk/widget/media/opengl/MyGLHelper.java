/*
 * Declares two callbacks: one receives the SurfaceTexture once it exists, and the other receives
 * pixels read back from the video framebuffer.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

/**
 *  负责OpenGL所需的接口声明
 */
public class MyGLHelper {

    /**
     * 通知外部 {@link SurfaceTexture} 已准备好用于渲染
     */
    public interface SurfaceListener {
        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);
    }

    /**
     * 把截图帧的像数据投递给外部
     */
    public interface PixelBufferListener {
        void onBuffer(ByteBuffer buffer);
    }
}
