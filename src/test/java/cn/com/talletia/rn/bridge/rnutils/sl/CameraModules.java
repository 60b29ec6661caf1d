package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.com.talletia.rn.bridge.rnmodel.RnTestHost;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnview.sl.PlayerHost;

import android.widget.FrameLayout;
import android.widget.ImageView;


import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera modules as JS reaches them: a React instance on the app's package list (PackageManager), resumed in
 * an activity. Events that the modules send to JS are read back by name.
 */
public final class CameraModules implements AutoCloseable {
    private final ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
    public final Activity activity = host.get();
    public final ReactContext context;
    public final IOTCameraIJKModule module1;
    public final IOTCameraIJKModule2 module2;

    public CameraModules() {
        PlaybackDevice.install();
        // the app reads the storage root once (FileUtil.BASE_PATH); the phone keeps it, emptied, for every test
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtil.BASE_PATH).toPath());
        delete(new File(FileUtil.BASE_PATH, FileUtil.DCIM_PATH));
        // new modules take over the helpers of the modules registered before them: those of earlier tests' RN
        // screens are not this test's (as close() leaves it)
        ReflectionHelpers.setStaticField(IOTCameraIJKModule.class, "me", null);
        ReflectionHelpers.setStaticField(IOTCameraIJKModule.class, "rnCtx", null);
        ReflectionHelpers.setStaticField(AppStatusService.class, "appStatusService", null);
        RnTestHost host = new RnTestHost(activity);
        context = host.getContext();
        module1 = host.module("IOTCameraIJKModule");
        module2 = host.module("IOTCameraIJKModule2");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A view made as JS makes it, in a root view of the activity, with one string property. */
    public ImageView view(String className, String prop, String value) {
        UIManagerModule ui = context.getNativeModule(UIManagerModule.class);
        if (root == 0) {
            FrameLayout layout = new FrameLayout(activity);
            activity.setContentView(layout);
            root = ui.addRootView(layout);
        }
        int tag = root + ++views;
        WritableNativeMap props = new WritableNativeMap();
        props.putString(prop, value);
        ui.createView(tag, className, root, props);
        WritableNativeArray children = new WritableNativeArray();
        children.pushInt(tag);
        ui.setChildren(root, children);
        return (ImageView) ui.resolveView(tag);
    }

    private int root;
    private int views;

    /** The data of each event of that name sent to JS so far. */
    public List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (CatalystInstance.JSCall call : context.getCatalystInstance().getJSCalls()) {
            if ("emit".equals(call.method) && name.equals(call.args[0])) {
                data.add(call.args[1]);
            }
        }
        return data;
    }

    /** Waits (running the main looper) until the event has been sent count times; returns the last data. */
    public Object awaitEvent(String name, int count) throws InterruptedException {
        for (int i = 0; i < 1500 && events(name).size() < count; i++) {
            PlayerHost.idle();
            Thread.sleep(20);
        }
        List<Object> data = events(name);
        if (data.size() < count) {
            throw new AssertionError("no " + name + " event");
        }
        return data.get(data.size() - 1);
    }

    /** Plays the file in IOTCameraIJKModule2's player, as its live view does, until it plays. */
    public IjkPlayerController play(File video) {
        module2.getCameraIJKMediaService().setVideoIsPlaying(true);
        module2.getCameraIJKMediaService().setVideoIsStopped(false);
        module2.getCameraIJKMediaService().startIJKVideo(video.getPath());
        return untilPlaying(module2.getCameraIJKMediaService().getIjkPlayerController());
    }

    /** Plays the file in IOTCameraIJKModule's player until it plays. */
    public IjkPlayerController play1(File video) {
        module1.getCameraIJKMediaService().setVideoIsPlaying(true);
        module1.getCameraIJKMediaService().startIJKVideo(video.getPath());
        return untilPlaying(module1.getCameraIJKMediaService().getIjkPlayerController());
    }

    private static IjkPlayerController untilPlaying(IjkPlayerController controller) {
        waitFor(controller::isPlayerPlaying);
        return controller;
    }

    /** Waits (at most 30 s) running the main looper (as PlayerHost runs it), where players and cloud replies call back. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            PlayerHost.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What JS's callback got first, once it is called. */
    public static Object await(com.facebook.react.bridge.CallbackImpl callback) {
        waitFor(callback::isInvoked);
        return callback.getArgs()[0];
    }

    @Override
    public void close() {
        shadowOf(Looper.getMainLooper()).idle();
        module1.getCameraIJKMediaService().disableRealtimeSpeech();
        module1.getCameraIJKMediaService().disableSound(true);
        module1.getCameraIJKMediaService().stopIJKVideo();
        module2.ijkModuleDestroy();
        module2.unregisterAppStatusChangeListener();
        context.onHostDestroy();
        context.destroy();
        ReflectionHelpers.setStaticField(IOTCameraIJKModule.class, "me", null);
        ReflectionHelpers.setStaticField(IOTCameraIJKModule.class, "rnCtx", null);
        ReflectionHelpers.setStaticField(AppStatusService.class, "appStatusService", null);
        ThreadPoolUtil.clearPool();
        host.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
