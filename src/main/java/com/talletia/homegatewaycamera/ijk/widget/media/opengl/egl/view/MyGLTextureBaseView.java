/*
 * Connects a TextureView's SurfaceTexture lifecycle to a MyGLThread, with a MyEGLManager built on
 * the SurfaceTexture itself. Unlike the SurfaceView version, setRenderer only stores the renderer;
 * the thread is created, started and fed the initial size in onSurfaceTextureAvailable, and a new
 * thread replaces the old one each time a texture becomes available. Size changes and destruction
 * are forwarded to the current thread, and public render, queue and exit calls fall back as in the
 * SurfaceView version when no thread exists.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.manager.MyEGLManager;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.renderer.MyGLRenderer;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.thread.MyGLThread;

public class MyGLTextureBaseView
        extends TextureView implements TextureView.SurfaceTextureListener
{
    public static final String logTag = "MyGLTextureBaseView";
    public int                 eglContextClientVersion;
    
    public MyGLThread          glThread;
    /**
     * Kept until a SurfaceTexture arrives, since the thread that uses it is built only then.
     */
    public MyGLRenderer        renderer;
    
    /**
     * Inverted when passed on: true asks the thread to keep the context when the texture is
     * destroyed.
     */
    public boolean             notReleaseGLCtx;
    
    public MyGLTextureBaseView(Context context)
    {
        super(context);
        registerSurfaceTextureListener();
    }
    
    public MyGLTextureBaseView(Context context,
            AttributeSet attributeSet)
    {
        super(context, attributeSet);
        registerSurfaceTextureListener();
    }
    
    /**
     * glThread exists only after a texture becomes available, so before that setRenderer may be
     * called repeatedly and the last renderer wins.
     */
    public final void checkRendererNotSet()
    {
        if (glThread != null)
        {
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance.");
        }
    }
    
    public final void registerSurfaceTextureListener()
    {
        setSurfaceTextureListener(this);
    }
    
    public void setNotReleaseGLCtxByView(boolean isNotRelease)
    {
        this.notReleaseGLCtx = isNotRelease;
    }
    
    /**
     * Read each time a thread is built in onSurfaceTextureAvailable, so a change applies from the
     * next available texture.
     */
    public void setEGLContextClientVersion(int version)
    {
        eglContextClientVersion = version;
    }
    
    public void setRenderer(MyGLRenderer renderer)
    {
        checkRendererNotSet();
        this.renderer = renderer;
    }
    
    public void requestRender()
    {
        if (glThread != null)
        {
            glThread.requestRender();
        }
    }
    
    /**
     * With no thread yet, for example before the texture is available, the task runs on the
     * calling thread.
     */
    public void queueEvent(Runnable task)
    {
        Log.d(logTag, "queueEvent");
        if (glThread != null)
        {
            glThread.queueEvent(task);
        }
        else
        {
            Log.w(logTag,
                    "queueEvent: mMyGLThread is null, running task in current thread");
            task.run();
        }
    }
    
    @Override
    public void finalize()
            throws Throwable
    {
        super.finalize();
        Log.i(logTag,
                "finalize: MyGLTextureBaseView instance is being garbage collected!");
    }
    
    public void queueEventAndExit(Runnable task)
    {
        Log.d(logTag, "queueEventAndExit");
        if (glThread != null)
        {
            glThread.queueEventAndExit(task);
        }
        else
        {
            Log.w(logTag,
                    "queueEventAndExit: mMyGLThread is null, running task in current thread");
            task.run();
        }
    }
    
    /**
     * glThread keeps its reference after exiting, so the next texture availability calls
     * requestExitAndWait on it again before replacing it.
     */
    public void exitMyGLThread()
    {
        if (glThread != null)
        {
            glThread.requestExitAndWait();
        }
    }
    
    /**
     * The thread is created on availability once a renderer is set. A later availability with a
     * live thread ends that thread and starts a new one bound to the new SurfaceTexture. If no
     * renderer is set yet, nothing ever starts for this texture.
     */
    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface,
            int width, int height)
    {
        Log.d(logTag, "onSurfaceTextureAvailable");
        if (glThread != null)
        {
            glThread.requestExitAndWait();
            glThread = null;
        }
        // glThread is null here whichever way the block above went, so only renderer decides
        // whether a thread starts.
        if (glThread == null && renderer != null)
        {
            glThread = new MyGLThread(renderer,
                    new MyEGLManager(eglContextClientVersion, surface));
            glThread.start();
            
            // TextureView has no separate created callback, so creation and the initial size are
            // both delivered here right after start.
            glThread.surfaceCreated();
            glThread.onWindowResize(width, height);
        }
    }
    
    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface,
            int width, int height)
    {
        Log.d(logTag, "onSurfaceTextureSizeChanged");
        if (glThread != null)
        {
            glThread.onWindowResize(width, height);
        }
    }
    
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface)
    {
        Log.d(logTag, "onSurfaceTextureDestroyed");
        if (glThread != null)
        {
            // Same inversion as in the SurfaceView version: notReleaseGLCtx true passes false.
            glThread.surfaceDestroyed(!notReleaseGLCtx);
        }
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }
    
    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface)
    {
    }
}
