/*
 * Exposes IJKMultiPlayerView to React Native under the component name IJKMultiReactVideo. Commands
 * sent from JavaScript by name arrive here as integer ids. They are forwarded to the view's
 * vPause, vStart, vStop and vResume, which handle locking and player state.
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

public class IJKMultiReactVideo extends SimpleViewManager<IJKMultiPlayerView> {

    private static final String TAG = "IJKMultiReactVideo";
    private static final String COMMAND_PAUSE_NAME = "pause";

    private static final String COMMAND_START_NAME = "start";

    private static final String COMMAND_STOP_NAME = "stop";

    private static final String COMMAND_RESUME_NAME = "resume";

    private static final int COMMAND_PAUSE_ID = 1;

    private static final int COMMAND_START_ID = 2;

    private static final int COMMAND_STOP_ID = 3;

    private static final int COMMAND_RESUME_ID = 4;

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // These ids are local to this manager, so the same command name can carry a different id
        // in another manager.
        return MapBuilder.of(
                COMMAND_PAUSE_NAME,COMMAND_PAUSE_ID,
                COMMAND_START_NAME,COMMAND_START_ID,
                COMMAND_STOP_NAME,COMMAND_STOP_ID,
                COMMAND_RESUME_NAME,COMMAND_RESUME_ID
        );
    }

    @Override
    public void receiveCommand(@NonNull IJKMultiPlayerView root, int commandId, @Nullable ReadableArray args) {
        Log.d(TAG, "receiveCommand: commandId = " + commandId);
        Log.d(TAG, "receiveCommand: args = " + args);

        // Unknown ids match no case and are ignored.
        switch (commandId) {
            case COMMAND_PAUSE_ID:
                root.vPause();
                break;
            case COMMAND_START_ID:
                // start needs exactly [url, viewId]. Null args or any other count are ignored, and
                // a non-string element makes the cast throw.
                if (args!=null){
                    List<Object> arr = args.toArrayList();
                    if (args.size() == 2) {
                        String url = (String) arr.get(0);
                        String viewId = (String) arr.get(1);
                        Log.d(TAG, "receiveCommand: path = " + url);
                        Log.d(TAG, "receiveCommand: viewId = " + viewId);
                        root.vStart(url,viewId);
                    }
                }
                break;
            case COMMAND_STOP_ID:
                root.vStop();
                break;
            case COMMAND_RESUME_ID:
                root.vResume();
                break;
        }
    }


    @NonNull
    @Override
    public String getName() {
        // TAG doubles as the component name, so changing the log tag also renames the component
        // that JavaScript uses.
        return TAG;
    }

    @NonNull
    @Override
    public IJKMultiPlayerView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance");

        return new IJKMultiPlayerView(reactContext);
    }
}
