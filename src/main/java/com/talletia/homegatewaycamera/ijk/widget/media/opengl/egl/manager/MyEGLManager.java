package com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.manager;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.window.EGLWindowSurfaceFactory;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.window.MyEGLWindowSurfaceFactory;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The EGL display, config, context and window surface of one view, used on its GL thread: an
 * RGBA8888 config with a 16-bit depth buffer and an OpenGL ES context of the version given.
 */
public class MyEGLManager {
    public static final String TAG = "MyEGLManager";
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int clientVersion;
    private final Object nativeWindow;
    private final EGLWindowSurfaceFactory surfaceFactory = new MyEGLWindowSurfaceFactory();
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;

    public MyEGLManager(int clientVersion, SurfaceHolder holder) {
        this.clientVersion = clientVersion;
        this.nativeWindow = holder;
    }

    public MyEGLManager(int clientVersion, SurfaceTexture surfaceTexture) {
        this.clientVersion = clientVersion;
        this.nativeWindow = surfaceTexture;
    }

    /**
     * Opens the display and makes the context. Returns false when EGL has no display, config or context.
     */
    public boolean start() {
        try {
            egl = (EGL10) EGLContext.getEGL();
        } catch (LinkageError e) {
            // a host without the EGL library (the JVM) has no display
            Log.e(TAG, "start: no EGL library: " + e);
            return false;
        }
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            Log.e(TAG, "start: no EGL display, error = " + egl.eglGetError());
            display = null;
            return false;
        }
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] < 1) {
            Log.e(TAG, "start: no EGL config, error = " + egl.eglGetError());
            finish();
            return false;
        }
        config = configs[0];
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            Log.e(TAG, "start: no EGL context, error = " + egl.eglGetError());
            context = null;
            finish();
            return false;
        }
        return true;
    }

    /**
     * Makes the window surface and makes it current with the context. Returns false when EGL refuses.
     */
    public boolean createSurface() {
        if (context == null) {
            return false;
        }
        destroySurface();
        surface = surfaceFactory.createWindowSurface(egl, display, config, nativeWindow);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            Log.e(TAG, "createSurface: error = " + egl.eglGetError());
            surface = null;
            return false;
        }
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            Log.e(TAG, "createSurface: eglMakeCurrent error = " + egl.eglGetError());
            return false;
        }
        return true;
    }

    /** Shows the frame drawn. Returns false when the surface is lost. */
    public boolean swap() {
        return surface != null && egl.eglSwapBuffers(display, surface);
    }

    public void destroySurface() {
        if (surface != null) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            surfaceFactory.destroySurface(egl, display, surface);
            surface = null;
        }
    }

    /** Frees the surface, the context and the display. */
    public void finish() {
        destroySurface();
        if (context != null) {
            egl.eglDestroyContext(display, context);
            context = null;
        }
        if (display != null) {
            egl.eglTerminate(display);
            display = null;
        }
    }

    public boolean hasContext() {
        return context != null;
    }
}
