/*
 * Exposes EXOPlayerView to React Native as the native component EXOReactVideo and maps JavaScript
 * commands onto it. JavaScript sends commands by the names in getCommandsMap, and they arrive here
 * as integer ids. receiveCommand then starts, pauses, resumes, seeks, changes speed or releases
 * the view's ExoPlayer. A view that React Native drops has its player released.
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

public class EXOReactVideo extends SimpleViewManager<EXOPlayerView> {

    private static final String TAG = "EXOReactVideo";
    private static final String COMMAND_PAUSE_NAME = "pause";

    private static final String COMMAND_START_NAME = "start";

    private static final String COMMAND_STOP_NAME = "stop";

    private static final String COMMAND_SEEK_TO_NAME = "seekTo";

    private static final String COMMAND_RESUME_NAME = "resume";

    private static final String COMMAND_SPEED_AT_NAME = "speedAt";

    private static final int COMMAND_PAUSE_ID = 1;

    private static final int COMMAND_START_ID = 2;

    private static final int COMMAND_STOP_ID = 3;

    private static final int COMMAND_SEEK_TO_ID = 4;

    private static final int COMMAND_RESUME_ID = 5;

    private static final int COMMAND_SPEED_AT_ID = 6;

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // The ids only need to be unique within this manager; receiveCommand switches on the same
        // constants.
        return MapBuilder.of(
                COMMAND_PAUSE_NAME,COMMAND_PAUSE_ID,
                COMMAND_START_NAME,COMMAND_START_ID,
                COMMAND_STOP_NAME,COMMAND_STOP_ID,
                COMMAND_SEEK_TO_NAME,COMMAND_SEEK_TO_ID,
                COMMAND_RESUME_NAME,COMMAND_RESUME_ID,
                COMMAND_SPEED_AT_NAME,COMMAND_SPEED_AT_ID
        );
    }

    @Override
    public void receiveCommand(@NonNull EXOPlayerView root, int commandId, @Nullable ReadableArray args) {
        Log.d(TAG, "receiveCommand: commandId = " + commandId);
        Log.d(TAG, "receiveCommand: args = " + args);

        // Unknown ids match no case and are ignored.
        switch (commandId) {
            case COMMAND_PAUSE_ID:
                root.pause();
                break;
            case COMMAND_START_ID:
                // start accepts two argument shapes and uses only the URL from either. Null args
                // or any other count change nothing, and a non-string element makes the cast
                // throw.
                if (args!=null){
                    List<Object> arr = args.toArrayList();
                    if (args.size() == 2) {
                        // With two arguments the layout is [type, url].
                        String type = (String) arr.get(0);
                        String url = (String) arr.get(1);
                        Log.d(TAG, "receiveCommand: type = " + type);
                        Log.d(TAG, "receiveCommand: url = " + url);

                        root.setVideoUrl(url);
                    } else if (args.size() == 4){
                        // With four arguments the layout is [uri, type, deviceIp, videoList]; the
                        // uri is played and the rest is only logged.
                        String uri = (String) arr.get(0);
                        String type = (String) arr.get(1);
                        String deviceIp = (String) arr.get(2);
                        String videoList = (String) arr.get(3);
                        Log.d(TAG, "receiveCommand: path = " + uri);
                        Log.d(TAG, "receiveCommand: type = " + type);
                        Log.d(TAG, "receiveCommand: devId = " + deviceIp);
                        Log.d(TAG, "receiveCommand: jsonData = " + videoList);

                        root.setVideoUrl(uri);
                    }
                }
                break;
            case COMMAND_STOP_ID:
                    // This releases and nulls the player, so seekTo, resume and speedAt do nothing
                    // until the next start.
                    root.releasePlayer();
                break;
            case COMMAND_SEEK_TO_ID:

                if (args != null && root.player != null) {
                    // The first argument is read as an int position for ExoPlayer.seekTo, which
                    // counts in milliseconds.
                    int seekTime = args.getInt(0);
                    root.player.seekTo(seekTime);
                }
                break;
            case COMMAND_RESUME_ID:
                if (root.player != null) {
                    root.player.play();
                }
                break;
            case COMMAND_SPEED_AT_ID:
                if (args != null && root.player != null) {
                    // JavaScript numbers arrive as double and are narrowed to float; 1.0 is normal
                    // speed.
                    double speedAt = args.getDouble(0);
                    root.player.setPlaybackSpeed((float) speedAt);
                }
                break;
        }
    }


    @NonNull
    @Override
    public String getName() {
        // JavaScript must use this exact string to require the component.
        return "EXOReactVideo";
    }

    @NonNull
    @Override
    public EXOPlayerView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createExoViewInstance");

        return new EXOPlayerView(reactContext);
    }

    @Override
    public void onDropViewInstance(@NonNull EXOPlayerView view) {
        super.onDropViewInstance(view);
        // Releases the player when React Native drops the view, so no ExoPlayer outlives its view.
        view.releasePlayer();
    }
}
