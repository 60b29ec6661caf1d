/*
 * A render thread for one view that owns its EGL context and surface and sleeps on a single lock
 * until there is work. On each pass it takes, in this order: exit, a queued event, tearing down
 * the EGL surface after the view lost its surface, or drawing a frame once the view has a surface
 * of nonzero size and a render is pending. The view-side methods only set flags under the lock and
 * wake the thread, so all EGL and renderer calls happen here. surfaceDestroyed and
 * requestExitAndWait block until the thread has caught up.
 */
package com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.thread;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.manager.MyEGLManager;
import com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.renderer.MyGLRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The GL thread of one view. It makes the EGL context and surface once the view has a surface of
 * a known size, calls the renderer, draws a frame on each render request, and runs queued events
 * on itself. A queued event with exit ends the thread after it ran; the renderer is released and
 * EGL freed on the way out.
 */
public class MyGLThread extends Thread {
    public static final String TAG = "MyGLThread";

    private final MyGLRenderer renderer;
    private final MyEGLManager eglManager;
    private final Object lock = new Object();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private final List<Runnable> drawnCallbacks = new ArrayList<>();

    /**
     * Set by requestExitAndWait; it ends the thread even with events still queued.
     */
    private boolean exitRequested;
    /**
     * Set by queueEventAndExit; it ends the thread only once the queue is empty.
     */
    private boolean exitAfterEvents;
    private boolean exited;
    /**
     * Whether the view has a surface, while surfaceReady is whether the EGL surface on it exists;
     * the two differ until the thread catches up.
     */
    private boolean hasSurface;
    private boolean surfaceReady;
    /**
     * Set when EGL could not start or could not make the surface; no further attempt is made until
     * the next surfaceCreated clears it.
     */
    private boolean eglFailed;
    private boolean releaseContextOnDestroy;
    private boolean sizeChanged;
    private boolean renderRequested;
    private int width;
    private int height;

    public MyGLThread(MyGLRenderer renderer, MyEGLManager eglManager) {
        super("MyGLThread");
        this.renderer = renderer;
        this.eglManager = eglManager;
    }

    @Override
    public void run() {
        try {
            loop();
        } catch (InterruptedException e) {
            Log.w(TAG, "run: interrupted");
        } finally {
            // On any way out, the renderer frees its GL objects while a context still exists, then
            // EGL is torn down and waiting callers are woken.
            if (eglManager.hasContext()) {
                renderer.onRelease(false);
            }
            eglManager.finish();
            synchronized (lock) {
                exited = true;
                lock.notifyAll();
            }
        }
    }

    private void loop() throws InterruptedException {
        while (true) {
            Runnable event = null;
            boolean createSurface = false;
            boolean changeSize = false;
            List<Runnable> callbacks = null;
            synchronized (lock) {
                while (true) {
                    // Exit is checked before events, so exitAfterEvents lets queued events run
                    // first, while exitRequested drops them.
                    if (exitRequested || (exitAfterEvents && events.isEmpty())) {
                        return;
                    }
                    if (!events.isEmpty()) {
                        event = events.poll();
                        break;
                    }
                    // Teardown happens under the lock, so surfaceDestroyed, waiting on the same
                    // lock, sees surfaceReady false only after the EGL surface is destroyed.
                    if (!hasSurface && surfaceReady) {
                        eglManager.destroySurface();
                        surfaceReady = false;
                        // With releaseContext false the context survives, so the next surface
                        // skips onSurfaceCreated and the renderer's GL objects stay valid.
                        if (releaseContextOnDestroy && eglManager.hasContext()) {
                            renderer.onRelease(false);
                            eglManager.finish();
                        }
                        lock.notifyAll();
                    }
                    if (hasSurface && !eglFailed && width > 0 && height > 0) {
                        createSurface = !surfaceReady;
                        // A new surface always counts as a size change, so onSurfaceChanged
                        // follows onSurfaceCreated before the first draw.
                        changeSize = sizeChanged || createSurface;
                        if (renderRequested || changeSize) {
                            renderRequested = false;
                            sizeChanged = false;
                            // The callbacks are taken together with this render so they run after
                            // its swap; any added later wait for the next frame.
                            callbacks = new ArrayList<>(drawnCallbacks);
                            drawnCallbacks.clear();
                            break;
                        }
                    }
                    lock.wait();
                }
            }
            if (event != null) {
                // Events run outside the lock, so they can call queueEvent or requestRender
                // without blocking.
                event.run();
                continue;
            }
            if (createSurface) {
                boolean newContext = !eglManager.hasContext();
                // For example, after the first surfaceCreated and onWindowResize(1080, 1920) there
                // is no context yet, so start() and createSurface() run, followed by
                // onSurfaceCreated, onSurfaceChanged(1080, 1920), a draw and a swap.
                if ((newContext && !eglManager.start()) || !eglManager.createSurface()) {
                    // A context made on this pass is freed on failure; one kept from an earlier
                    // surface is left for the next try.
                    if (newContext) {
                        eglManager.finish();
                    }
                    synchronized (lock) {
                        eglFailed = true;
                    }
                    continue;
                }
                synchronized (lock) {
                    surfaceReady = true;
                }
                if (newContext) {
                    renderer.onSurfaceCreated();
                }
            }
            if (changeSize) {
                renderer.onSurfaceChanged(width, height);
            }
            renderer.onDrawFrame();
            eglManager.swap();
            for (Runnable callback : callbacks) {
                callback.run();
            }
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /** Draws a frame and runs the callback once it is shown. */
    public void requestRenderAndNotify(Runnable finishDrawing) {
        synchronized (lock) {
            drawnCallbacks.add(finishDrawing);
            renderRequested = true;
            lock.notifyAll();
        }
    }

    public void queueEvent(Runnable event) {
        synchronized (lock) {
            events.add(event);
            lock.notifyAll();
        }
    }

    /** Runs the event on the GL thread, then ends the thread. */
    public void queueEventAndExit(Runnable event) {
        synchronized (lock) {
            events.add(event);
            exitAfterEvents = true;
            lock.notifyAll();
        }
    }

    public void requestExitAndWait() {
        synchronized (lock) {
            exitRequested = true;
            lock.notifyAll();
            // Waits in 100 ms slices and stops once the thread is no longer alive; it never waits
            // when called on the GL thread itself, which would be waiting for its own exit.
            while (!exited && isAlive() && Thread.currentThread() != this) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without waiting any further.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void surfaceCreated() {
        synchronized (lock) {
            hasSurface = true;
            eglFailed = false;
            lock.notifyAll();
        }
    }

    public void onWindowResize(int width, int height) {
        synchronized (lock) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            // A resize also asks for a frame, so the new size is drawn at once.
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * @param releaseContext true to free the EGL context with the surface, false to keep it for the next surface
     */
    public void surfaceDestroyed(boolean releaseContext) {
        synchronized (lock) {
            hasSurface = false;
            releaseContextOnDestroy = releaseContext;
            lock.notifyAll();
            // Blocks the caller, unless interrupted, until the GL thread has destroyed the EGL
            // surface, so nothing draws to the view's surface after this returns. It does not wait
            // when called on the GL thread, which could not do the teardown while waiting.
            while (surfaceReady && !exited && isAlive() && Thread.currentThread() != this) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
