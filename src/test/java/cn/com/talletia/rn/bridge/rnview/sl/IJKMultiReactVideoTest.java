/*
 * Checks that two IJK views run at once, each with its own stream, and that each reports its
 * statuses separately under the name given at start. The helper `statuses` reads every
 * "getMultiPlayerStatus" event as a JSON object and keeps only the codes stored under one name.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import static cn.com.talletia.rn.bridge.rnview.sl.PlayerHost.settle;
import static org.junit.Assert.assertEquals;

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

/** Several camera videos at once, each view with its own player, reported by view id. */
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
        // Events with no key for this name are skipped, so a view's list holds only its own codes,
        // in the order they were sent.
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
        // the view manager that the instance made from the package list, as JS names it
        host.resume();
        String url = "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath();
        IJKMultiPlayerView one = host.ui.create("IJKMultiReactVideo");
        IJKMultiPlayerView two = host.ui.create("IJKMultiReactVideo");

        // The last start argument is the name under which this view's status events are keyed.
        host.ui.command(one, "start", url, "one");
        host.ui.command(two, "start", "file:///none.mp4", "two");
        // This waits for both views, because each player works on its own thread.
        settle(() -> statuses("one").contains(3) && statuses("two").contains(-1));
        assertEquals(Arrays.asList(1, 2, 3), statuses("one"));
        assertEquals(Arrays.asList(-1), statuses("two"));

        // This is a second start with no stop before it: the list asserted below shows a 6 before
        // the new 1, 2, 3.
        host.ui.command(one, "start", url, "one");
        // Seven codes are the four from the first run (1, 2, 3, 6) plus the three from the new
        // start.
        settle(() -> statuses("one").size() == 7);
        host.ui.command(one, "pause");
        host.ui.command(one, "resume");
        host.ui.command(one, "stop");
        // The list is asserted with no settle after stop, so pause, resume and stop each add their
        // code (4, 3, 6) before their command returns.
        assertEquals(Arrays.asList(1, 2, 3, 6, 1, 2, 3, 4, 3, 6), statuses("one"));
    }
}
