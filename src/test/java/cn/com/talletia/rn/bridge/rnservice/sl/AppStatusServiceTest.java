/*
 * Checks that the app lifecycle, reported to the AppStatusService singleton, drives the IJK
 * players: a stop pauses, a resume plays again and a destroy returns the player to idle. The first
 * two tests use a PlayerHost that supplies the RN context and UI and reads by name the events sent
 * to JS; each status change is made directly through changeAppStatus. The third opens a real
 * RNServiceActivity for a camera bundle written to external storage. It drives that activity's
 * lifecycle through the ActivityController the helper started and brings the screen back through a
 * tapped download notification. Player states are read from the IjkPlayerController of each
 * module's media service.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.com.talletia.rn.RNServiceActivity;
import cn.com.talletia.rn.RNServiceActivityTest;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView2;
import cn.com.talletia.router.rn.RNContainerConfig;
import cn.com.talletia.router.rn.RNServiceParams;
import com.alibaba.fastjson.JSON;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnview.sl.CameraConstant;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;
import cn.com.talletia.rn.bridge.rnview.sl.PlayerHost;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadService;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadServiceHelper;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback pauses when the app goes to the background and goes on when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class AppStatusServiceTest {
    /**
     * Holds the generated playback clip for the duration of a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new host per test, closed after it.
     */
    private final PlayerHost host = new PlayerHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void appGoingToTheBackgroundPausesTheVideoAndComingBackResumesIt() throws Exception {
        IOTCameraIJKModule module = host.context.getNativeModule(IOTCameraIJKModule.class);
        // The host is resumed before the view is made and started.
        host.resume();
        module.setVideoType(CameraConstant.VIDEO_TYPE_LOCAL);
        IJKPlayerView view = host.ui.create("IJKReactVideo");
        host.ui.command(view, "start", "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath(), "online", "", "");
        // Waits until status 3 has reached JS before any lifecycle change.
        settle(() -> host.events("getPlayerStatus").contains(3));
        IjkPlayerController controller = module.getCameraIJKMediaService().getIjkPlayerController();

        // The same singleton and the same tag "home" are used for each change in these tests.
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_STOP);
        assertEquals(IjkPlayerController.STATE_PAUSED, controller.getPlayerState());
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_RESUME);
        assertEquals(IjkPlayerController.STATE_PLAYING, controller.getPlayerState());
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_DESTROY);
        assertEquals(IjkPlayerController.STATE_IDLE, controller.getPlayerState());
        // One getAppStatus event per change, in call order: 2 for the stop, 1 for the resume, 3
        // for the destroy.
        assertEquals(Arrays.asList(2, 1, 3), host.events("getAppStatus"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 3, 6), host.events("getPlayerStatus"));
    }

    @Test
    public void aVideoAskedForInTheBackgroundIsOpenedOnlyWhenTheAppComesBack() throws Exception {
        // This module is made directly instead of being fetched from the context.
        IOTCameraIJKModule module = new IOTCameraIJKModule(host.context);
        host.resume();
        module.setVideoType(CameraConstant.VIDEO_TYPE_LOCAL);
        IJKPlayerView view = host.ui.create("IJKReactVideo");
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_STOP);
        // Asked to start while the app is stopped, with a file that does not exist.
        host.ui.command(view, "start", "file:///none.mp4", "online", "", "");
        settle(() -> true);
        // A condition that already holds just gives queued work a chance to run; no player status
        // reaches JS while the app is in the background.
        assertEquals(Arrays.asList(), host.events("getPlayerStatus"));
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_RESUME);
        // On resume the deferred start is opened, and the missing file produces the single status
        // -1.
        settle(() -> host.events("getPlayerStatus").contains(-1));
        assertEquals(Arrays.asList(-1), host.events("getPlayerStatus"));
        AppStatusService.getInstance().changeAppStatus("home", AppStatusService.APP_ON_DESTROY);
    }

    /**
     * The camera's RN screen reports its lifecycle; the v2 player of its module pauses, goes on and ends with it. Brought
     * back by a tap on the download notification, it stays paused.
     */
    @Test
    public void cameraRnScreenInTheBackgroundPausesTheV2PlayerAndComingBackResumesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "rn/CAM");
        dir.mkdirs();
        Files.write(new File(dir, "main.jsbundle").toPath(), "// camera".getBytes());
        // The bundle and its app.json sit under rn/CAM in the external files folder, a directory
        // named after the app id set below.
        Files.write(new File(dir, "app.json").toPath(), "{\"versionCode\":1,\"capsuleType\":0}".getBytes());
        RNServiceParams params = new RNServiceParams();
        params.setAppId("CAM");
        params.setComponentName("com.talletia.smarthome.camera");
        params.setSupportRNUpdate(false);
        List<ActivityController<?>> started = new ArrayList<>();
        // Params and config are serialised with fastjson; the helper records each
        // ActivityController it starts in started.
        RNServiceActivity activity = RNServiceActivityTest.Companion.open(new Intent(app, RNServiceActivity.class)
                .putExtra("rn_param1", JSON.toJSONString(params))
                .putExtra("rn_config1", JSON.toJSONString(new RNContainerConfig())), started);
        ReactRootView root = activity.findViewById(cn.com.talletia.rn.R.id.rn_root_view);
        // The RN context of the opened screen, from which the v2 module and the UI for its root
        // view are taken.
        ReactContext rn = root.getReactInstanceManager().getCurrentReactContext();
        IOTCameraIJKModule2 module = rn.getNativeModule(IOTCameraIJKModule2.class);
        PlayerHost.Ui ui = new PlayerHost.Ui(rn, root.getRootViewTag());
        IJKPlayerView2 view = ui.create("IJKReactVideo2");
        ui.command(view, "start", "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath(), "online", "", "");
        IjkPlayerController controller = module.getCameraIJKMediaService().getIjkPlayerController();
        // Waits until the v2 player is actually playing before the activity goes to the
        // background.
        settle(() -> controller.getPlayerState() == IjkPlayerController.STATE_PLAYING);

        ActivityController<?> lifecycle = started.get(0);
        // Pausing and stopping the activity pauses the player; restarting and resuming it plays
        // again.
        lifecycle.pause().stop();
        assertEquals(IjkPlayerController.STATE_PAUSED, controller.getPlayerState());
        lifecycle.restart().resume();
        assertEquals(IjkPlayerController.STATE_PLAYING, controller.getPlayerState());

        // in the background again, a finished download's notification is tapped: the screen comes back, paused
        lifecycle.pause().stop();
        VideoDownloadServiceHelper.getInstance().sendNotification(app, "CM00000002", 6, 100);
        Intent notified = null;
        // Drains every started service intent and keeps the last one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            notified = next;
        }
        // Runs that intent through a real VideoDownloadService, created and given one start
        // command, so that it posts its foreground notification.
        VideoDownloadService service = Robolectric.buildService(VideoDownloadService.class, notified).create().startCommand(0, 1).get();
        // Tapping is simulated by sending the notification's content intent, then idling the main
        // looper so that the activity start is delivered.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent brought = shadowOf(app).getNextStartedActivity();
        assertEquals(RNServiceActivity.class.getName(), brought.getComponent().getClassName());
        // The intent is delivered as a new intent to the existing activity before it restarts and
        // resumes.
        lifecycle.newIntent(brought).restart().resume();
        // Brought back this way, the player stays paused instead of resuming.
        assertEquals(IjkPlayerController.STATE_PAUSED, controller.getPlayerState());
        // its JS is told to show that device's local page
        assertEquals(Arrays.asList("{\"cate\":32,\"action\":2025202,\"devId\":\"CM00000002\"}"), PlayerHost.events(rn, "getNotifyClick"));
        lifecycle.pause().stop().destroy();
        // the first resume reaches the v1 listener too, until the v2 view unregisters it
        assertEquals(Arrays.asList(1, 1, 2, 1, 2, 1, 2, 3), PlayerHost.events(rn, "getAppStatus"));
    }
}
