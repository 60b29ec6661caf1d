package cn.com.talletia.rn.bridge.rnview.sl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import cn.com.talletia.rn.bridge.rnmodel.RnTestHost;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.UIManagerModule;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * An activity with a React instance on it, whose UIManager makes and commands the player views by the names JS uses,
 * and the events that reach JS.
 */
public final class PlayerHost {
    public final ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).setup();
    public final Activity activity = activityController.get();
    public final RnTestHost rn;
    public final ReactApplicationContext context;
    public final Ui ui;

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
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ui = new Ui(context, context.getNativeModule(UIManagerModule.class).addRootView(root));
    }

    /** JS's side of the instance's UIManager under one root view: views made, commanded and dropped by tag. */
    public static final class Ui {
        private final UIManagerModule manager;
        private final int root;
        private final Map<Integer, String> classNames = new HashMap<>();
        private int views;

        public Ui(ReactContext context, int root) {
            this.manager = context.getNativeModule(UIManagerModule.class);
            this.root = root;
        }

        /** A view of the view manager JS names, added to the root view; its id is its tag. */
        @SuppressWarnings("unchecked")
        public <V extends View> V create(String className) {
            int tag = root + ++views;
            manager.createView(tag, className, root, null);
            classNames.put(tag, className);
            manager.setChildren(root, args(tag));
            return (V) manager.resolveView(tag);
        }

        /** The command JS sends by name, with the id the UIManager's constants give for the view's manager. */
        @SuppressWarnings("unchecked")
        public void command(View view, String command, Object... values) {
            Map<String, Object> config = (Map<String, Object>) manager.getConstants().get(classNames.get(view.getId()));
            int id = ((Map<String, Integer>) config.get("Commands")).get(command);
            manager.dispatchViewManagerCommand(view.getId(), id, args(values));
        }

        /** The views leave the screen: each is dropped by its manager. */
        public void drop() {
            manager.removeSubviewsFromContainerWithID(root);
        }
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
        return events(context, name);
    }

    /** The arguments of each event of that name sent to the JS of that context, in order. */
    public static List<Object> events(ReactContext context, String name) {
        List<Object> values = new ArrayList<>();
        for (CatalystInstance.JSCall call : context.getCatalystInstance().getJSCalls()) {
            if ("emit".equals(call.method) && name.equals(call.args[0])) {
                values.add(call.args[1]);
            }
        }
        return values;
    }

    /** Runs the main looper while the players' threads work, until the condition holds (at most 30 s). */
    public static void settle(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 1500 && !until.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * Runs the main looper under the players' lock: a v2 player's start task holds it while it asks the player to
     * prepare and then marks it preparing, so the prepared callback, which lands on the looper, can't come in between.
     */
    public static void idle() {
        synchronized (IjkPlayerController.class) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void close() {
        ui.drop();
        context.onHostDestroy();
        // the app's status service is process-wide: the next test starts without this RN activity
        AppStatusService.getInstance().unregisterIJKModule2(activity.toString());
        AppStatusService.getInstance().unregisterListener();
        activityController.pause().stop().destroy();
    }
}
