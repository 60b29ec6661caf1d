/*
 * Creates and destroys EGL window surfaces through EGL10, logging failures instead of throwing
 * them. createWindowSurface passes a null attribute list and returns null when EGL rejects the
 * native window with IllegalArgumentException; destroySurface only logs when EGL reports failure.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.window;

import com.tencent.mars.xlog.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class MyEGLWindowSurfaceFactory
        implements EGLWindowSurfaceFactory
{
    public static final String logTag = "MyEGLWindowSurfaceFactory";
    
    @Override
    public EGLSurface createWindowSurface(EGL10 egl,
            EGLDisplay display, EGLConfig config, Object nativeWindow)
    {
        // Stays null if the call below throws, so callers must handle a null surface as well as
        // any failure value EGL returns without throwing.
        EGLSurface result = null;
        try
        {
            result = egl.eglCreateWindowSurface(display,
                    config,
                    nativeWindow,
                    null);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(logTag,
                    "createWindowSurface: eglCreateWindowSurface error = " + e);
        }
        return result;
    }
    
    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface)
    {
        // A false result is only logged; the caller gets no signal that the surface was not
        // destroyed.
        if (!egl.eglDestroySurface(display, surface))
        {
            Log.e(logTag,
                    "destroySurface: display = " + display + ", surface = "
                            + surface);
        }
    }
}
