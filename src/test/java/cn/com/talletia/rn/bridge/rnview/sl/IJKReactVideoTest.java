/*
 * Drives the camera player views two ways, by the view's own JS commands and by the camera
 * modules' methods that find a view by its tag. Both ways are checked against the same stream of
 * "getPlayerStatus" events. Each test gets a new host and a fresh clip URL in setUp, and tearDown
 * closes the host. The modules are fetched before `host.resume()`, so they already exist when the
 * activity comes to the front. Player position and speed are read from the v2 module's controller,
 * not from the view.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.args;
import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import com.facebook.react.bridge.CallbackImpl;
import com.facebook.react.bridge.PromiseImpl;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A camera video played in an RN view, driven by the view's commands and by the camera modules. */
@RunWith(RobolectricTestRunner.class)
public class IJKReactVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlayerHost host;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new PlayerHost();
        url = "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * This waits until some event of that name has carried the value.
     */
    private void settleOn(String event, Object value) throws InterruptedException {
        settle(() -> host.events(event).contains(value));
    }

    @Test
    public void v2ViewPlaysUnderJsCommandsAndReportsEveryStatus() throws Exception {
        IOTCameraIJKModule2 module = host.context.getNativeModule(IOTCameraIJKModule2.class);
        host.resume();
        IJKPlayerView2 view = host.ui.create("IJKReactVideo2");

        host.ui.command(view, "start", url, "online", "", "");
        // An 8 is the last code of the start sequence, so once it arrives the start has fully gone
        // through.
        settleOn("getPlayerStatus", 8);
        assertEquals(Arrays.asList(1, 2, 3, 8), host.events("getPlayerStatus"));
        host.ui.command(view, "seekTo", 1000);
        // The seek adds a 7 and then a 9, as the full list below shows, so waiting for 9 waits for
        // the seek to finish.
        settleOn("getPlayerStatus", 9);
        IjkPlayerController controller = module.getCameraIJKMediaService().getIjkPlayerController();
        assertEquals(1000, controller.getCurrentPosition());
        host.ui.command(view, "speedAt", 2.0);
        // The speed is polled on the controller, because no status event marks a speed change.
        settle(() -> controller.getSpeed() == 2f);
        assertEquals(2f, controller.getSpeed(), 0f);
        host.ui.command(view, "pause");
        host.ui.command(view, "resume");
        host.ui.command(view, "stop");
        settleOn("getPlayerStatus", 6);
        assertEquals(Arrays.asList(1, 2, 3, 8, 7, 9, 4, 3, 6), host.events("getPlayerStatus"));
        host.ui.drop();
        // After the drop, the GL thread must have ended or the GL surface must be gone.
        assertTrue(!view.glView.glThread.isAlive() || view.glView.getGLSurface() == null);
    }

    @Test
    public void moduleCallsPlayTheViewFoundByItsTag() throws Exception {
        IOTCameraIJKModule2 module = host.context.getNativeModule(IOTCameraIJKModule2.class);
        host.resume();
        IJKPlayerView2 view = host.ui.create("IJKReactVideo2");
        int tag = view.getId();

        PromiseImpl started = new PromiseImpl();
        // The module finds the view by its tag and takes the same arguments as the view's "start"
        // command.
        module.startViewPlay(tag, args(url, "online", "", ""), started);
        settleOn("getPlayerStatus", 8);
        assertTrue(started.isResolved());
        module.seekViewPlay(tag, args(1500), new PromiseImpl());
        settleOn("getPlayerStatus", 9);
        CallbackImpl progress = new CallbackImpl();
        module.getIJKPlayerProgress(progress);
        // Progress and rate come back through the callbacks as strings, not numbers.
        assertEquals("1500", progress.getArgs()[0]);
        CallbackImpl rate = new CallbackImpl();
        module.getIJKPlayerRate(rate);
        assertEquals("0", rate.getArgs()[0]);
        module.speedViewPlay(tag, args(0.5), new PromiseImpl());
        IjkPlayerController controller = module.getCameraIJKMediaService().getIjkPlayerController();
        settle(() -> controller.getSpeed() == 0.5f);
        assertEquals(0.5f, controller.getSpeed(), 0f);
        module.pauseViewPlay(tag, new PromiseImpl());
        module.resumeViewPlay(tag, new PromiseImpl());
        module.stopViewPlay(tag, new PromiseImpl());
        settleOn("getPlayerStatus", 6);
        // The module path ends with the same list as the command path in the test above.
        assertEquals(Arrays.asList(1, 2, 3, 8, 7, 9, 4, 3, 6), host.events("getPlayerStatus"));
        PromiseImpl noView = new PromiseImpl();
        // This tag belongs to no view, so the promise is given the message "cannot find view".
        module.pauseViewPlay(99, noView);
        assertEquals("cannot find view", noView.getMessage());
    }

    @Test
    public void v1ViewAndModuleReportTheStateAndAFailingUrl() throws Exception {
        IOTCameraIJKModule module = host.context.getNativeModule(IOTCameraIJKModule.class);
        host.resume();
        // The video type is set on the module before the view is made.
        module.setVideoType(CameraConstant.VIDEO_TYPE_LOCAL);
        IJKPlayerView view = host.ui.create("IJKReactVideo");

        module.startViewPlay(view.getId(), args(url, "online", "", ""), new PromiseImpl());
        settleOn("getPlayerStatus", 3);
        CallbackImpl state = new CallbackImpl();
        module.getPlayerState(state);
        // The state callback gives the controller's playing constant once a 3 has been reported.
        assertEquals(IjkPlayerController.STATE_PLAYING, state.getArgs()[0]);
        host.ui.command(view, "stop");
        settleOn("getPlayerStatus", 6);

        host.ui.command(view, "start", "file:///none.mp4", "online", "", "");
        settleOn("getPlayerStatus", -1);
        // In the v1 view's list there is no 8 after 3, and a failing URL adds only -1.
        assertEquals(Arrays.asList(1, 2, 3, 6, -1), host.events("getPlayerStatus"));
    }
}
