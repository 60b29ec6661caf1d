package cn.com.talletia.rn.bridge.rnservice.sl;

import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.args;
import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.settle;
import static org.junit.Assert.assertEquals;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnview.sl.CameraConstant;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;
import cn.com.talletia.rn.bridge.rnview.sl.IJKReactVideo;
import cn.com.talletia.rn.bridge.rnview.sl.PlayerHost;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 6: playback pauses when the app goes to the background and goes on when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class AppStatusServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final PlayerHost host = new PlayerHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void appGoingToTheBackgroundPausesTheVideoAndComingBackResumesIt() throws Exception {
        IOTCameraIJKModule module = host.context.getNativeModule(IOTCameraIJKModule.class);
        host.resume();
        module.setVideoType(CameraConstant.VIDEO_TYPE_LOCAL);
        IJKReactVideo manager = new IJKReactVideo();
        IJKPlayerView view = manager.createViewInstance(host.themed);
        host.activity.setContentView(view);
        manager.receiveCommand(view, manager.getCommandsMap().get("start"),
                args("file://" + PlaybackDevice.clip(tmp.getRoot()).getPath(), "online", "", ""));
        settle(() -> host.events("getPlayerStatus").contains(3));
        IjkPlayerController controller = module.getCameraIJKMediaService().getIjkPlayerController();

        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_STOP);
        assertEquals(IjkPlayerController.STATE_PAUSED, controller.getPlayerState());
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_RESUME);
        assertEquals(IjkPlayerController.STATE_PLAYING, controller.getPlayerState());
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_DESTROY);
        assertEquals(IjkPlayerController.STATE_IDLE, controller.getPlayerState());
        assertEquals(Arrays.asList(2, 1, 3), host.events("getAppStatus"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 3, 6), host.events("getPlayerStatus"));
        manager.onDropViewInstance(view);
    }

    @Test
    public void aVideoAskedForInTheBackgroundIsOpenedOnlyWhenTheAppComesBack() throws Exception {
        IOTCameraIJKModule module = new IOTCameraIJKModule(host.context);
        host.resume();
        module.setVideoType(CameraConstant.VIDEO_TYPE_LOCAL);
        IJKReactVideo manager = new IJKReactVideo();
        IJKPlayerView view = manager.createViewInstance(host.themed);
        host.activity.setContentView(view);
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_STOP);
        manager.receiveCommand(view, manager.getCommandsMap().get("start"), args("file:///none.mp4", "online", "", ""));
        settle(() -> true);
        assertEquals(Arrays.asList(), host.events("getPlayerStatus"));
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_RESUME);
        settle(() -> host.events("getPlayerStatus").contains(-1));
        assertEquals(Arrays.asList(-1), host.events("getPlayerStatus"));
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_DESTROY);
        manager.onDropViewInstance(view);
    }
}
