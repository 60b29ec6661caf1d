package com.talletia.homegatewaycamera.ijk.widget.media.opengl.egl.renderer;

/**
 * What MyGLThread calls on its GL thread, with the view's EGL context current.
 */
public interface MyGLRenderer {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onDrawFrame();

    /**
     * @param isContextLost true when the EGL context is already gone, so its GL objects need no deleting
     */
    void onRelease(boolean isContextLost);
}
