/*
 * Helpers for a thread with a current OpenGL ES 2.0 context. They make one shader program that
 * copies an external (OES) video texture to whatever framebuffer is bound, the OES texture that a
 * SurfaceTexture fills, plain RGBA textures with framebuffers to render into, and vertex buffer
 * objects. The program uses aVertexPos as clip coordinates with no matrix and takes texture
 * coordinates from aTexturePos, so callers pass both in final form. The names these methods return
 * stay valid until they are deleted on the same context or the context is destroyed.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.tencent.mars.xlog.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2.0 helpers of MyGLDrawer: the program that draws an external (OES) video texture
 * through aVertexPos, aTexturePos and uTexture, the textures, the framebuffer and the vertex buffer.
 */
public class GlUtil {
    public static final String TAG = "GlUtil";

    /**
     * Passes the position through unchanged and hands the texture coordinate on to the fragment
     * stage.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aVertexPos;\n"
                    + "attribute vec2 aTexturePos;\n"
                    + "varying vec2 vTexturePos;\n"
                    + "void main() {\n"
                    + "    gl_Position = aVertexPos;\n"
                    + "    vTexturePos = aTexturePos;\n"
                    + "}\n";

    /**
     * The extension line must come first; a samplerExternalOES reads only a
     * GL_TEXTURE_EXTERNAL_OES texture, never a 2D one.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexturePos;\n"
                    + "uniform samplerExternalOES uTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(uTexture, vTexturePos);\n"
                    + "}\n";

    public FloatBuffer createFloatBuffer(float[] values) {
        // Direct memory in native byte order is what GL can read from; at 4 bytes per float, 8
        // values (four x,y pairs) take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // put left the position at the end, and GL reads from the current position, so it is
        // rewound to 0.
        buffer.position(0);
        return buffer;
    }

    /** Compiles and links the program; 0 when a shader does not compile or the program does not link. */
    public int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Safe to delete once linked: while the shaders are attached, GL only marks them and frees
        // them together with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "createProgram: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // 0 is GL_FALSE, meaning the compile failed; the info log gives the reason.
        if (status[0] == 0) {
            Log.e(TAG, "loadShader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** The external texture that a SurfaceTexture fills with video frames. */
    public int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Texture parameters apply to whatever is bound to the target, so the texture is bound
        // first and unbound afterwards.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures[0];
    }

    /** An empty RGBA texture of the size given, to render into. */
    public int createTexture(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        // null data allocates width*height*4 bytes with undefined contents; for example, 1920x1080
        // takes 8,294,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    private void setTextureParameters(int target) {
        // Linear filtering without mipmaps and clamp-to-edge wrapping, settings that external
        // textures accept, used for 2D textures as well.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int createFramebuffer() {
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        return framebuffers[0];
    }

    /** Draws into the texture through the framebuffer from now on. */
    public void bindFramebuffer(int framebuffer, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Drawing goes into the texture until unbindFramebuffer restores the default framebuffer
        // 0, the window surface.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
    }

    public void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void deleteFramebuffer(int framebuffer, int texture) {
        // -1 marks a name that was never made, and it is skipped.
        if (framebuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        }
        if (texture != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    public int createVbo() {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        return buffers[0];
    }

    public void bindVbo(int vbo) {
        // While a buffer is bound, glVertexAttribPointer takes byte offsets into it instead of
        // client memory; unbindVbo returns to client arrays.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
    }

    public void unbindVbo() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void deleteVbo(int vbo) {
        GLES20.glDeleteBuffers(1, new int[]{vbo}, 0);
    }
}
