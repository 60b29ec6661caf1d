package cn.com.talletia.rn.bridge.rnview.sl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.com.talletia.rn.bridge.rnmodel.RnTestHost;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * An activity with a React instance on it, as the RN container gives the player views, and the
 * events that reach JS.
 */
public final class PlayerHost {
    public final ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).setup();
    public final Activity activity = activityController.get();
    public final RnTestHost rn;
    public final ReactApplicationContext context;
    public final ThemedReactContext themed;

    public PlayerHost() {
        PlaybackDevice.install();
        // the app's status service is process-wide: RN activities of earlier tests (their camera modules register
        // on resume) are not this test's, so it starts with a new one
        try {
            java.lang.reflect.Field field = AppStatusService.class.getDeclaredField("appStatusService");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        rn = new RnTestHost(null);
        context = (ReactApplicationContext) rn.getContext();
        themed = new ThemedReactContext(context, activity);
    }

    /** The RN activity comes to the front, after the modules were made (as at an RN app's start). */
    public void resume() {
        context.onHostResume(activity);
    }

    public static ReadableArray args(Object... values) {
        return Arguments.fromJavaArgs(values);
    }

    /** The arguments of each event of that name sent to JS, in order. */
    public List<Object> events(String name) {
        List<Object> values = new ArrayList<>();
        for (CatalystInstance.JSCall call : context.getCatalystInstance().getJSCalls()) {
            if ("emit".equals(call.method) && name.equals(call.args[0])) {
                values.add(call.args[1]);
            }
        }
        return values;
    }

    /** Runs the main looper while the players' threads work, until the condition holds (at most 5 s). */
    public static void settle(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 250 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        context.onHostDestroy();
        // the app's status service is process-wide: the next test starts without this RN activity
        AppStatusService.getInstance().unregisterIJKModule2(activity.toString());
        AppStatusService.getInstance().unregisterListener();
        activityController.pause().stop().destroy();
    }
}
