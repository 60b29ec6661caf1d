/*
 * Connects a SurfaceView's surface lifecycle to one MyGLThread that owns rendering through a
 * MyEGLManager built on this view's SurfaceHolder. The caller sets the EGL client version and the
 * context-release flag, then calls setRenderer once, which starts the thread. After that, holder
 * callbacks (created, resized, destroyed, redraw) and public calls (render requests, queued tasks,
 * exit) are forwarded to that thread. Before setRenderer, glThread is null, so lifecycle callbacks
 * do nothing and queued tasks run at once on the calling thread.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.manager.MyEGLManager;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.renderer.MyGLRenderer;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.thread.MyGLThread;

public class MyGLSurfaceBaseView
        extends SurfaceView implements SurfaceHolder.Callback2
{
    public static final String logTag = "MyGLSurfaceBaseView";
    public int                 eglContextClientVersion;
    
    public MyGLThread          glThread;
    
    /**
     * When true, surfaceDestroyed passes false to the thread; the default false passes true.
     */
    public boolean             notReleaseGLCtx;
    
    public MyGLSurfaceBaseView(Context context)
    {
        super(context);
        registerSurfaceCallback();
    }
    
    public MyGLSurfaceBaseView(Context context,
            AttributeSet attributeSet)
    {
        super(context, attributeSet);
        registerSurfaceCallback();
    }
    
    /**
     * Only an existing glThread makes this throw, so setRenderer succeeds once per instance.
     */
    public final void checkRendererNotSet()
    {
        if (glThread != null)
        {
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance.");
        }
    }
    
    public final void registerSurfaceCallback()
    {
        getHolder().addCallback(this);
    }
    
    public void setNotReleaseGLCtxByView(boolean isNotRelease)
    {
        this.notReleaseGLCtx = isNotRelease;
    }
    
    /**
     * Read only when setRenderer builds the MyEGLManager, so it must be set before setRenderer;
     * later changes don't reach a running thread.
     */
    public void setEGLContextClientVersion(int version)
    {
        eglContextClientVersion = version;
    }
    
    /**
     * The thread starts right away, possibly before any surface exists; a surfaceCreated callback
     * that fired before this call was skipped because glThread was still null.
     */
    public void setRenderer(MyGLRenderer renderer)
    {
        checkRendererNotSet();
        glThread = new MyGLThread(renderer,
                new MyEGLManager(eglContextClientVersion, getHolder()));
        glThread.start();
    }
    
    public void requestRender()
    {
        if (glThread != null)
        {
            glThread.requestRender();
        }
    }
    
    /**
     * With no thread, the task runs synchronously on the caller's thread rather than on a render
     * thread.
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
                "finalize: MyGLSurfaceBaseView instance is being garbage collected!");
    }
    
    /**
     * Same null fallback as queueEvent: the task runs on the caller's thread.
     */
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
     * glThread is not cleared afterwards, so setRenderer on this instance still throws.
     */
    public void exitMyGLThread()
    {
        if (glThread != null)
        {
            glThread.requestExitAndWait();
        }
    }
    
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder)
    {
        Log.d(logTag, "surfaceCreated");
        if (glThread != null)
        {
            glThread.surfaceCreated();
        }
    }
    
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder,
            int format, int width, int height)
    {
        Log.d(logTag, "surfaceChanged");
        if (glThread != null)
        {
            glThread.onWindowResize(width, height);
        }
    }
    
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder)
    {
        Log.d(logTag, "surfaceDestroyed");
        if (glThread != null)
        {
            // The flag is inverted: notReleaseGLCtx true asks the thread not to release, false
            // (the default) asks it to.
            glThread.surfaceDestroyed(!notReleaseGLCtx);
        }
    }
    
    /**
     * Synchronous redraw requests are ignored; only the async variant below reaches the thread.
     */
    @Override
    public void surfaceRedrawNeeded(@NonNull SurfaceHolder holder)
    {
    }
    
    @Override
    public void surfaceRedrawNeededAsync(@NonNull SurfaceHolder holder,
            @NonNull Runnable drawingFinished)
    {
        // Without a thread, drawingFinished runs at once.
        if (glThread != null)
        {
            // drawingFinished is handed to the thread with a render request instead of being run
            // here.
            glThread.requestRenderAndNotify(drawingFinished);
        }
        else
        {
            drawingFinished.run();
        }
    }
}
