/*
 * Same bridge as the "IJKReactVideo" manager, but registered as "IJKReactVideo2" and driving
 * IJKPlayerView2 instances instead. JS turns command names into ids via getCommandsMap, then
 * receiveCommand dispatches each id to a v-prefixed method on the view, parsing the argument array
 * per command. Names, ids, map entries and switch cases must be changed together or a command
 * becomes unreachable or ignored.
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

public class IJKReactVideo2 extends SimpleViewManager<IJKPlayerView2> {


    private static final String TAG = "IJKReactVideo2";

    private static final String COMMAND_PAUSE_NAME = "pause";
    private static final String COMMAND_START_NAME = "start";
    private static final String COMMAND_STOP_NAME = "stop";
    private static final String COMMAND_SEEK_TO_NAME = "seekTo";
    private static final String COMMAND_RESUME_NAME = "resume";
    private static final String COMMAND_SPEED_AT_NAME = "speedAt";


    /**
     * Consecutive ids from 1: pause=1, start=2, stop=3, seekTo=4, resume=5, speedAt=6.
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
        // JS must request the component by exactly this name to reach this manager.
        return "IJKReactVideo2";
    }

    @Override
    @NonNull
    public IJKPlayerView2 createViewInstance(@NonNull ThemedReactContext reactContext) {

        // Unlike the first manager, the new instance is logged after creation, so its identity can
        // be matched against the drop log.
        IJKPlayerView2 ijkPlayerView2 = new IJKPlayerView2(reactContext);

        Log.i(TAG, "createViewInstance: view = " + ijkPlayerView2);

        return ijkPlayerView2;
    }

    @Override
    public void onDropViewInstance(@NonNull IJKPlayerView2 view) {

        // View cleanup happens before the base drop handling, and the log line comes last.
        view.removeIJKVideoView();

        super.onDropViewInstance(view);

        Log.i(TAG, "onDropViewInstance: view = " + view);
    }

    @Override
    public void receiveCommand(@NonNull IJKPlayerView2 root, int commandId, @Nullable ReadableArray args) {
        // Unknown ids fall through the switch without effect.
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

                // A null argument array ends the start command with no call.
                if (args == null) {
                    return;
                }


                // Every element is cast to String below; a non-string element throws
                // ClassCastException.
                List objects = args.toArrayList();

                // With two elements, e.g. ["a", "b"], vStart("a", "b") is called with type then
                // url; sizes other than 2 or 4 start nothing.
                if (args.size() == 2) {
                    String type = (String) objects.get(0);
                    String url = (String) objects.get(1);

                    Log.d(TAG, "receiveCommand: type = " + type);
                    Log.d(TAG, "receiveCommand: url = " + url);

                    root.vStart(type, url);
                } else if (args.size() == 4) {


                    // Four elements map by position to video, type, img, paramInfo; the logs label
                    // the first as "path", the third as "devId" and the fourth as "jsonData".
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

                // The first element is read as an int; any further elements are ignored.
                root.vSeekTo(args.getInt(0));
                break;
            case COMMAND_RESUME_ID:
                root.vResume();
                break;
            case COMMAND_SPEED_AT_ID:

                if (args == null) {
                    return;
                }

                // The speed arrives as a JS double and is narrowed to float.
                root.vSpeedAt((float) args.getDouble(0));
                break;
        }
    }


    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Exposes these six commands to JS by name.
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
