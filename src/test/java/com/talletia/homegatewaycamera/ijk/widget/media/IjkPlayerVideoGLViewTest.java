/*
 * An activity is set up per test instance and torn down after each test. The view and controller
 * are linked both ways before the view goes into the activity, which starts the GL thread. The
 * test then calls the surface callbacks and the renderer's create, change and draw steps in the
 * order the GL thread would, plays a clip, and ends by leaving GL.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.talletia.homegatewaycamera.ijk.widget.media.opengl.MyGLDrawer;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The GL view: its GL thread, the renderer that makes the video's SurfaceTexture and hands its
 * Surface to the controller and the player, and the drawer's buffers. Robolectric has no EGL
 * display, so the GL thread gets no context; the renderer's calls are made here as that thread
 * makes them once it has one.
 */
@RunWith(RobolectricTestRunner.class)
public class IjkPlayerVideoGLViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).setup();

    @After
    public void closeActivity() {
        // Takes the activity through pause, stop and destroy after each test.
        activityController.pause().stop().destroy();
    }

    @Test
    public void glViewGivesTheVideoItsSurfaceAndDrawsFramesThroughItsBuffers() throws Exception {
        PlaybackDevice.install();
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.loadIjkPlayer();
        Activity activity = activityController.get();
        IjkPlayerController controller = new IjkPlayerController(activity, new IjkMediaPlayerStatusHelper());
        IjkPlayerVideoGLView view = new IjkPlayerVideoGLView(activity, controller);
        controller.setIjkPlayerVideoGLView(view);
        activity.setContentView(view);
        assertTrue(view.glThread.isAlive());
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 320, 180);
        assertNull("no frame can be read without a video size", controller.getBitmapFromGLView());

        // onSurfaceCreated makes the view's surface and stores that same object in the
        // controller's glSurfaceRef.
        view.renderer.onSurfaceCreated();
        assertSame(view.getGLSurface(), controller.glSurfaceRef.get());
        IjkMediaPlayerHelper helper = new IjkMediaPlayerHelper();
        helper.init(new IjkMediaPlayer(false), 9);
        helper.setVideoPath(controller, PlaybackDevice.clip(tmp.getRoot()).getPath(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IjkPlayerController.STATE_PLAYING, controller.getPlayerState());
        Bitmap snapshot = null;
        for (int i = 0; i < 300 && snapshot == null; i++) {   // the GL thread has 100 ms to answer; a loaded one may not
            snapshot = controller.getBitmapFromGLView();
        }
        // The snapshot width, 32, is the clip's width rather than the 320 by 180 view's.
        assertEquals("a snapshot has the video's size", 32, snapshot.getWidth());

        view.renderer.onSurfaceChanged(320, 180);
        view.renderer.onDrawFrame();
        MyGLDrawer drawer = view.renderer.drawer;
        // After the first drawn frame, the drawer's vertex buffer and framebuffer are both set,
        // and neither is left at -1.
        assertNotEquals(-1, drawer.vbo);
        assertNotEquals(-1, drawer.framebuffer);
        // Video aspect 32/24 is about 1.333 and view aspect 320/180 about 1.778, a ratio of 0.75.
        // Multiplying by 2/180 gives about 0.00833, so the top vertex y is 1 plus 0.00833 times
        // STRETCH_FACTOR.
        assertEquals(1f + 2f / 180 * ((32f / 24) / (320f / 180)) * MyGLDrawer.STRETCH_FACTOR, drawer.topVertices[1], 1e-6);

        helper.init(new IjkMediaPlayer(false), 9);
        helper.setVideoPath(controller, "http://127.0.0.1:9/none.mp4", true);
        // No looper idle comes before this check: the failed open has already left the controller
        // in STATE_ERROR.
        assertEquals(IjkPlayerController.STATE_ERROR, controller.getPlayerState());
        assertSame("the view keeps its surface for the next video", view.getGLSurface(), controller.glSurfaceRef.get());

        view.exitGL();
        // exitGL ends the GL thread, which is joined for up to 30 s, and clears the view's
        // surface.
        view.glThread.join(30_000);
        assertFalse(view.glThread.isAlive());
        assertNull(view.getGLSurface());
    }
}
