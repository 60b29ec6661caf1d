/*
 * Connects a React Native native component named "IJKReactVideo" to IJKPlayerView instances,
 * creating one per JS element and running its cleanup when React drops it. JS resolves command
 * names to integer ids through getCommandsMap, and receiveCommand switches on those ids to call
 * the matching v-prefixed method on the target view. The name constants, id constants, map entries
 * and switch cases must stay in step: a command added to only one of them is either unreachable
 * from JS or silently ignored.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.mars.xlog.Log;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class IJKReactVideo extends SimpleViewManager<IJKPlayerView> {


    private static final String TAG = "IJKReactVideo";

    private static final String COMMAND_PAUSE_NAME = "pause";
    private static final String COMMAND_START_NAME = "start";
    private static final String COMMAND_STOP_NAME = "stop";
    private static final String COMMAND_SEEK_TO_NAME = "seekTo";
    private static final String COMMAND_RESUME_NAME = "resume";
    private static final String COMMAND_SPEED_AT_NAME = "speedAt";


    /**
     * Ids run consecutively from 1: pause=1, start=2, stop=3, seekTo=4, resume=5, speedAt=6.
     */
    private static final int COMMAND_PAUSE_ID = 1;
    private static final int COMMAND_START_ID = COMMAND_PAUSE_ID + 1;
    private static final int COMMAND_STOP_ID = COMMAND_START_ID + 1;
    private static final int COMMAND_SEEK_TO_ID = COMMAND_STOP_ID + 1;
    private static final int COMMAND_RESUME_ID = COMMAND_SEEK_TO_ID + 1;
    private static final int COMMAND_SPEED_AT_ID = COMMAND_RESUME_ID + 1;

    @Override
    @NonNull
    public String getName() {
        // React Native matches this string against the component name requested from JS, so
        // renaming it breaks the JS side.
        return "IJKReactVideo";
    }

    @Override
    @NonNull
    public IJKPlayerView createViewInstance(@NonNull ThemedReactContext reactContext) {

        Log.d(TAG, "createViewInstance");

        return new IJKPlayerView(reactContext);
    }

    @Override
    public void onDropViewInstance(@NonNull IJKPlayerView view) {

        // The player view's own removal step runs first, then the base manager's drop handling;
        // the log prints the instance only afterwards.
        view.removeIJKVideoView();

        super.onDropViewInstance(view);

        Log.i(TAG, "onDropViewInstance: view = " + view);
    }

    /**
     * Ids not in the switch, such as 0 or 7, match no case and do nothing.
     */
    @Override
    public void receiveCommand(@NonNull IJKPlayerView root, int commandId, @Nullable ReadableArray args) {
        Log.d(TAG, "receiveCommand: commandId = " + commandId);
        Log.d(TAG, "receiveCommand: args = " + args);


        /**
         * 1   获取参数并处理
         * 2    分发代码
         */


        switch ((commandId)) {

            case COMMAND_PAUSE_ID:
                root.vPause();
                break;
            case COMMAND_START_ID:

                // Start needs arguments; a null array returns before any conversion or call.
                if (args == null) {
                    return;
                }


                // Elements are cast to String below, so a number in any position throws
                // ClassCastException.
                List objects = args.toArrayList();

                // Two elements are read as type then url, e.g. ["a", "b"] calls vStart("a", "b").
                // An array of any size other than 2 or 4 starts nothing.
                if (args.size() == 2) {
                    String type = (String) objects.get(0);
                    String url = (String) objects.get(1);

                    Log.d(TAG, "receiveCommand: type = " + type);
                    Log.d(TAG, "receiveCommand: url = " + url);

                    root.vStart(type, url);
                } else if (args.size() == 4) {


                    // Four elements are read in the order video, type, img, paramInfo; the log
                    // labels "path", "devId" and "jsonData" belong to the first, third and fourth
                    // of these.
                    String video = (String) objects.get(0);
                    String type = (String) objects.get(1);
                    String img = (String) objects.get(2);
                    String paramInfo = (String) objects.get(3);

                    Log.d(TAG, "receiveCommand: path = " + video);
                    Log.d(TAG, "receiveCommand: type = " + type);
                    Log.d(TAG, "receiveCommand: devId = " + img);
                    Log.d(TAG, "receiveCommand: jsonData = " + paramInfo);

                    root.vStart(video, type, img, paramInfo);
                }


                break;
            case COMMAND_STOP_ID:
                root.vStop();
                break;
            case COMMAND_SEEK_TO_ID:

                if (args == null) {
                    return;
                }

                // Only the first element is read, as an int; extra elements are ignored.
                root.vSeekTo(args.getInt(0));
                break;
            case COMMAND_RESUME_ID:
                root.vResume();
                break;
            case COMMAND_SPEED_AT_ID:

                if (args == null) {
                    return;
                }

                // The JS number arrives as a double and is narrowed to float for the view.
                root.vSpeedAt((float) args.getDouble(0));
                break;
        }
    }


    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // These six name-to-id pairs are what JS sees as the callable commands on this component.
        return MapBuilder.of(
                COMMAND_PAUSE_NAME, COMMAND_PAUSE_ID,
                COMMAND_START_NAME, COMMAND_START_ID,
                COMMAND_STOP_NAME, COMMAND_STOP_ID,
                COMMAND_SEEK_TO_NAME, COMMAND_SEEK_TO_ID,
                COMMAND_RESUME_NAME, COMMAND_RESUME_ID,
                COMMAND_SPEED_AT_NAME, COMMAND_SPEED_AT_ID
        );
    }
}
