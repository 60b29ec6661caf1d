/*
 * Renders video frames that arrive through a SurfaceTexture in two passes on the GL thread. The
 * first pass draws the external OES texture into an offscreen framebuffer the size of the video;
 * the second draws that framebuffer's texture to the surface. A single VBO holds the vertices of
 * both quads and their shared texture coordinates. Size setters only raise the vboDirty and
 * fboDirty flags, and drawFrame rebuilds the VBO and FBO lazily from them. readPixelBuffer reads
 * the last frame back out of the framebuffer. All GL handles start at -1, meaning "not created",
 * and each release method puts them back to -1.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.tencent.mars.xlog.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * OpenGL ES 2.0 Drawer 类
 */
public class MyGLDrawer {

    public final static String TAG = "MyGLDrawer";

    //拉伸系数
    public final static float STRETCH_FACTOR = 2.5f;

    //视频帧数据来源，该帧数据是外部视频帧数据的载体
    public SurfaceTexture surfaceTexture;
    //原始视频帧纹理数据
    public int oesTextureId = -1;
    //视频帧数据与 FBO 的通信以及对 Video 画面拉伸的 GLProgram
    public int program = -1;
    //视频帧纹理数据的顶点坐标属性句柄
    public int vertexPosLocation = -1;
    //视频帧纹理数据的纹理坐标属性句柄
    public int texturePosLocation = -1;
    //纹理采样器的 uniform 句柄
    public int textureLocation = -1;
    //FBO（frame buffer object）帧缓存
    public int framebuffer = -1;
    //FBO 的纹理
    public int fboTexture = -1;
    //绘制的顶点矩阵
    public float[] topVertices;
    /**
     * Quad for the on-screen pass, stored in the VBO right after topVertices; both arrays are
     * rebuilt in updateVbo and are null until its first dirty run.
     */
    public float[] bottomVertices;
    //纹理坐标信息
    public final float[] texCoords = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    };
    //Surface（SurfaceView 或 SurfaceTexture）尺寸
    public int surfaceWidth = -1;
    public int surfaceHeight = -1;
    //Video 尺寸
    public int videoWidth = -1;
    public int videoHeight = -1;
    //是否需要重新创建 FBO
    public boolean fboDirty;
    //当前的视口模式
    public int viewportMode = 1;//0：Surface视口 1：video视口
    //VertexBufferObject（顶点对象缓冲）
    public int vbo = -1;
    //是否需要更新 VBO
    public boolean vboDirty;
    //OpenGL 工具类
    public final GlUtil glUtil = new GlUtil();
    //纹理坐标缓冲区
    public final FloatBuffer texCoordBuffer = glUtil.createFloatBuffer(texCoords);

    //绑定纹理到对应的纹理单元上
    public final void bindTexture(int textureTarget, int textureId, int textureUnit, int uniformLocation) {
        // textureUnit is an index counted from GL_TEXTURE0, so 0 selects GL_TEXTURE0 and 1 selects
        // GL_TEXTURE1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(textureTarget, textureId);
        // Passing -1 leaves the sampler uniform as it is; only the texture binding and its
        // parameters change.
        if (uniformLocation != -1) {
            GLES20.glUniform1i(uniformLocation, textureUnit);
        }
        // 设置纹理过滤方式:当纹理小时的过滤方式和放大时的使用双线新插值
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 设置纹理的环绕方式
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Returns the FBO's RGBA pixels at video size, or null if no framebuffer or video size exists
     * yet, or if no EGL context is current on the calling thread.
     */
    public ByteBuffer readPixelBuffer() {
        Log.d(TAG, "catchPixelBuf");
        if (framebuffer == -1 || videoWidth == -1 || videoHeight == -1) {
            Log.e(TAG, "catchPixelBuf: not ready to catch pixel buffer!");
            return null;
        }
        if (!isOnGlThread()) {
            Log.e(TAG, "catchPixelBuf: current thread is not GL thread!");
            return null;
        }
        // Four bytes per RGBA pixel, so a 1280x720 video gives a buffer of 3,686,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(videoWidth * videoHeight * 4);
        buffer.order(ByteOrder.nativeOrder());
        // Reading needs the FBO bound as the source; binding 0 afterwards restores the default
        // framebuffer for the on-screen pass.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glReadPixels(0, 0, videoWidth, videoHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Returns position to 0 so the receiver reads from the first byte.
        buffer.rewind();
        return buffer;
    }

    //检查 FBO 是否已经被创建，如果没有调用 createFbo 进行创建
    public final void recreateFboIfNeeded() {
        // On the first call either handle may be missing, and createFbo builds only that one;
        // later calls rebuild both only when setVideoSize has flagged a size change.
        if (framebuffer == -1 || fboTexture == -1) {
            createFbo();
        } else {
            if (fboDirty) {
                Log.d(TAG, "checkFBO: recreate FBO due to the video size change");
                // The texture is sized when it is created, so a new video size needs a fresh
                // texture and framebuffer.
                glUtil.deleteFramebuffer(framebuffer, fboTexture);
                framebuffer = -1;
                fboTexture = -1;
                createFbo();
                fboDirty = false;
            }
        }
    }

    //Surface 视口
    public final void useSurfaceViewport() {
        viewportMode = 0;
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    //Video 视口
    public final void useVideoViewport() {
        viewportMode = 1;
        GLES20.glViewport(0, 0, videoWidth, videoHeight);
    }

    /**
     * 创建一个 FBO，并且创建一个与 Video 尺寸相同的纹理对象。
     */
    public final void createFbo() {
        // Each object is created only when its handle is -1. The texture takes the videoWidth and
        // videoHeight current at this call.
        if (framebuffer == -1) {
            framebuffer = glUtil.createFramebuffer();
        }
        if (fboTexture == -1) {
            fboTexture = glUtil.createTexture(videoWidth, videoHeight);
        }
    }

    /**
     * The OES texture and SurfaceTexture are reused if they already exist. The listener is still
     * told on every call, with the same instance.
     */
    public void createSurfaceTexture(MyGLHelper.SurfaceListener listener) {
        if (oesTextureId == -1) {
            oesTextureId = glUtil.createOesTexture();
        }
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(oesTextureId);
        }
        if (listener != null) {
            listener.onSurfaceTextureCreated(surfaceTexture);
        }
    }

    //创建 GLProgram 并获取属性与 uniform 句柄
    public void initProgram() {
        // Runs once per program. The attribute and uniform handles are valid only while this
        // program lives.
        if (program == -1) {
            program = glUtil.createProgram();
            vertexPosLocation = GLES20.glGetAttribLocation(program, "aVertexPos");
            textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
            texturePosLocation = GLES20.glGetAttribLocation(program, "aTexturePos");
            // The program is made current only here and is never switched off, so later draws rely
            // on it staying current.
            GLES20.glUseProgram(program);
        }
    }

    //四边形绘制从 vbo 读取坐标信息，并且根据当前视口模式来决定顶点坐标的偏移量。
    public final void drawQuad() {
        // Vertex offsets are byte offsets into whichever buffer is bound to GL_ARRAY_BUFFER, which
        // updateVbo binds to vbo.
        GLES20.glEnableVertexAttribArray(vertexPosLocation);
        GLES20.glEnableVertexAttribArray(texturePosLocation);
        // Video viewport (the FBO pass) reads topVertices from byte 0; the surface pass reads
        // bottomVertices.
        if (viewportMode == 1) {
            GLES20.glVertexAttribPointer(vertexPosLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        } else {
            // Each quad is 8 floats, so bottomVertices starts at 8 * 4 = 32 bytes.
            GLES20.glVertexAttribPointer(vertexPosLocation, 2, GLES20.GL_FLOAT, false, 0, topVertices.length * 4);
        }
        // Texture coordinates follow both quads at (8 + 8) * 4 = 64 bytes.
        GLES20.glVertexAttribPointer(texturePosLocation, 2, GLES20.GL_FLOAT, false, 0, (topVertices.length + bottomVertices.length) * 4);
        // Four vertices as a triangle strip form the two triangles of one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void drawFrame() {
        // Draws nothing until the OES texture exists and both the video and surface sizes have
        // been set.
        if (oesTextureId == -1 || videoWidth == -1 || videoHeight == -1 || surfaceWidth == -1 || surfaceHeight == -1) {
            return;
        }
        // The VBO must be current before either pass. The offscreen pass runs before the FBO
        // texture is bound for the screen pass.
        updateVbo();
        renderFrameToFbo();
        bindFboTexture();
        drawQuad();
    }

    /**
     * True whenever any EGL context is current on this thread, not only this drawer's.
     */
    public final boolean isOnGlThread() {
        // 将 EGL 上下文与 EGL_NO_CONTEXT 进行对比，如果不相等，就说明在 Open GL 线程上。
        return ((EGL10) EGLContext.getEGL()).eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT;
    }

    //释放
    public void release(boolean isContextLost) {
        Log.d(TAG, "release");
        // If the context was lost, its GL objects are gone with it, so only the SurfaceTexture is
        // released.
        if (!isContextLost) {
            releaseVbo();
            releaseFbo();
            releaseProgram();
            releaseOesTexture();
        }
        releaseSurfaceTexture();
    }

    //释放 FBO
    public final void releaseFbo() {
        // deleteFramebuffer gets both handles even when only one was created, and either may still
        // be -1.
        if (framebuffer != -1 || fboTexture != -1) {
            glUtil.deleteFramebuffer(framebuffer, fboTexture);
            framebuffer = -1;
            fboTexture = -1;
        }
    }

    //释放 GLProgram
    public final void releaseProgram() {
        if (program != -1) {
            // Attribute arrays are disabled while the program's handles are still known, before it
            // is deleted.
            GLES20.glDisableVertexAttribArray(vertexPosLocation);
            GLES20.glDisableVertexAttribArray(texturePosLocation);
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }

    //释放 SurfaceTexture
    public final void releaseSurfaceTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    //释放纹理对象
    public final void releaseOesTexture() {
        if (oesTextureId != -1) {
            // The binding on GL_TEXTURE_EXTERNAL_OES is cleared before the texture is deleted.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            oesTextureId = -1;
        }
    }

    //释放 VBO
    public final void releaseVbo() {
        if (vbo != -1) {
            glUtil.unbindVbo();
            glUtil.deleteVbo(vbo);
            vbo = -1;
        }
    }

    //配置 Surface 尺寸
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        // Equal sizes are ignored, so the VBO is rebuilt only on a real change.
        if (this.surfaceWidth != surfaceWidth || this.surfaceHeight != surfaceHeight) {
            Log.d(TAG, "setSurfaceSize: surfaceWidth = " + surfaceWidth + ", surfaceHeight = " + surfaceHeight);
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            vboDirty = true;
        }
    }

    //配置 Video 尺寸
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (this.videoWidth != videoWidth || this.videoHeight != videoHeight) {
            Log.d(TAG, "setVideoSize: videoWidth = " + videoWidth + ", videoHeight = " + videoHeight);
            if (this.videoWidth != -1 && this.videoHeight != -1) {
                // 如果前一个 videoWidth 和 videoHeight 不等于 -1，说明前面已经被设置过 Video 的尺寸，此时，应该更新 FBO。
                fboDirty = true;
            }
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            // Any size change alters yStretch, so the vertices must be recomputed.
            vboDirty = true;
        }
    }

    //传递视频数据并渲染到 FBO 上
    public final void renderFrameToFbo() {
        // Order matters. The FBO must exist and be bound before the video viewport is set and the
        // frame is latched and drawn. The default framebuffer and surface viewport are restored
        // last for the screen pass.
        recreateFboIfNeeded();
        glUtil.bindFramebuffer(framebuffer, fboTexture);
        useVideoViewport();
        bindOesTexture();
        updateTexImage();
        drawQuad();
        glUtil.unbindFramebuffer();
        useSurfaceViewport();
    }

    //更新视频帧数据
    public final void updateTexImage() {
        // updateTexImage latches the newest frame into the texture bound to
        // GL_TEXTURE_EXTERNAL_OES. Exceptions are swallowed, and the texture keeps its previous
        // frame.
        if (surfaceTexture != null) {
            try {
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    // 更新 vbo 中 top 和 bottom 顶点坐标值
    public final void updateVbo() {
        if (vboDirty) {
            Log.d(TAG, "updateVBO");
            // Integer sizes are cast to float first so the aspect ratios keep their fractional
            // part.
            float videoAspect = (float) videoWidth / videoHeight;
            float surfaceAspect = (float) surfaceWidth / surfaceHeight;
            // With a 1280x720 video on a 1280x720 surface, the aspect ratio is 1, so yStretch = 2
            // / 720 * 1 * 2.5 ≈ 0.00694, pushing the top edge to about 1.00694.
            float yStretch = 2f / surfaceHeight * (videoAspect / surfaceAspect) * STRETCH_FACTOR;
            Log.d(TAG, "updateVBO: yStretch = " + yStretch);
            topVertices = new float[]{
                    -1f, 1f + yStretch,
                    1f, 1f + yStretch,
                    -1f, -1f,
                    1f, -1f
            };
            // Pairs t=1 with the lower edge, the opposite of topVertices. The screen pass
            // therefore draws the FBO image flipped vertically and stretched below the bottom
            // edge.
            bottomVertices = new float[]{
                    -1f, -1f - yStretch,
                    1f, -1f - yStretch,
                    -1f, 1f,
                    1f, 1f
            };
            FloatBuffer topVerticesBuffer = glUtil.createFloatBuffer(topVertices);
            FloatBuffer bottomVerticesBuffer = glUtil.createFloatBuffer(bottomVertices);
            // First use allocates 96 bytes: 8 floats for the top quad, 8 for the bottom quad and 8
            // for texCoords. It then fills all three regions in that order.
            if (vbo == -1) {
                vbo = glUtil.createVbo();
                glUtil.bindVbo(vbo);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, (topVertices.length + bottomVertices.length + texCoords.length) * 4, null, GLES20.GL_STATIC_DRAW);

                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, topVertices.length * 4, topVerticesBuffer);
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, topVertices.length * 4, bottomVertices.length * 4, bottomVerticesBuffer);
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, (topVertices.length + bottomVertices.length) * 4, texCoords.length * 4, texCoordBuffer);
            } else {
                // The buffer size never changes and texCoords are constant, so only the two vertex
                // regions are rewritten.
                glUtil.bindVbo(vbo);
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, topVertices.length * 4, topVerticesBuffer);
                GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, topVertices.length * 4, bottomVertices.length * 4, bottomVerticesBuffer);
            }
            vboDirty = false;
        }
    }

    public final void bindFboTexture() {
        // The FBO texture goes on unit 1, and the -1 leaves the sampler uniform unchanged.
        bindTexture(GLES20.GL_TEXTURE_2D, fboTexture, 1, -1);
    }

    public final void bindOesTexture() {
        // The OES texture goes on unit 0, and the sampler uniform is pointed at unit 0.
        bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, 0, textureLocation);
    }

}
