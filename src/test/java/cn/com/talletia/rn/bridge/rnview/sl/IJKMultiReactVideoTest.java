package cn.com.talletia.rn.bridge.rnview.sl;

import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.args;
import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.settle;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 2: several camera videos at once, each view with its own player, reported by view id. */
@RunWith(RobolectricTestRunner.class)
public class IJKMultiReactVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final PlayerHost host = new PlayerHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** The statuses reported for one view id. */
    private List<Integer> statuses(String viewId) {
        List<Integer> codes = new ArrayList<>();
        for (Object event : host.events("getMultiPlayerStatus")) {
            JSONObject status = JSON.parseObject((String) event);
            if (status.containsKey(viewId)) {
                codes.add(status.getIntValue(viewId));
            }
        }
        return codes;
    }

    @Test
    public void eachViewPlaysItsOwnStreamAndARestartCanStillBePausedAndStopped() throws Exception {
        // the module that the instance created from the package list
        host.resume();
        String url = "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath();
        IJKMultiReactVideo manager = new IJKMultiReactVideo();
        Map<String, Integer> commands = manager.getCommandsMap();
        IJKMultiPlayerView one = manager.createViewInstance(host.themed);
        IJKMultiPlayerView two = manager.createViewInstance(host.themed);
        LinearLayout grid = new LinearLayout(host.activity);
        grid.addView(one);
        grid.addView(two);
        host.activity.setContentView(grid);

        manager.receiveCommand(one, commands.get("start"), args(url, "one"));
        manager.receiveCommand(two, commands.get("start"), args("file:///none.mp4", "two"));
        settle(() -> statuses("one").contains(3) && statuses("two").contains(-1));
        assertEquals(Arrays.asList(1, 2, 3), statuses("one"));
        assertEquals(Arrays.asList(-1), statuses("two"));

        manager.receiveCommand(one, commands.get("start"), args(url, "one"));
        settle(() -> statuses("one").size() == 7);
        manager.receiveCommand(one, commands.get("pause"), null);
        manager.receiveCommand(one, commands.get("resume"), null);
        manager.receiveCommand(one, commands.get("stop"), null);
        assertEquals(Arrays.asList(1, 2, 3, 6, 1, 2, 3, 4, 3, 6), statuses("one"));
        grid.removeAllViews();
    }
}
