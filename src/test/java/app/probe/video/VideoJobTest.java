/*
 * Tests the video probe against a fake media player that really fetches the stream it is given. In
 * setUp, Robolectric's ShadowMediaPlayer gets a provider that reads each data source's URL by
 * reflection and downloads it on its own thread. That download raises the shadow traffic counters,
 * which is the only traffic the probe can measure here. The test runs the local clip, waits for
 * the task runner to go idle, and then runs a clip on an unreachable host, whose fetch fails
 * before any bytes are received.
 */
package app.probe.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.TrafficStats;
import android.view.SurfaceView;

import app.speed.task.EngineHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/** The video playback probe, timed from the traffic the player makes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoJobTest {
    /**
     * EngineHarness replaces BASE with its local server's base URL before writing the settings
     * file. The second item's host ends in .invalid, a name that never resolves, so its download
     * always fails.
     */
    static final String SETTINGS = "<settings><module_list><module id=\"3\">"
            + "<item id=\"1\" name=\"clip-local\" quality=\"2\" height=\"720\" bitrate=\"2000000\">BASE/video/clip.mp4|sd</item>"
            + "<item id=\"2\" name=\"clip-down\" quality=\"2\" height=\"720\" bitrate=\"2000000\">http://unreachable.invalid/video/clip.mp4</item>"
            + "</module></module_list></settings>";

    EngineHarness h;

    @Before
    public void setUp() throws Exception {
        h = new EngineHarness(SETTINGS);
        // Both counters start at zero, so every byte the probe sees comes from stream() calls made
        // in this test.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        // the media player: it buffers the stream it is given, and the device's traffic counters see it
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String url = source(ds);
            // The download runs on a separate thread so the provider returns at once and the
            // player's preparation does not wait for the whole clip.
            new Thread(() -> stream(url)).start();
            // The player reports a 10000 ms clip that prepares with no delay.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
    }

    /**
     * The path the engine gave the player is kept in DataSource's private dataSource field. Any
     * reflection failure becomes an AssertionError, which fails the test instead of silently
     * playing nothing.
     */
    static String source(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(ds);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void stream(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Each request counts as 300 sent bytes, added before the response is read.
            ShadowTrafficStats.setTotalTxBytes((int) TrafficStats.getTotalTxBytes() + 300);
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Each read adds its byte count to the received total. For example, reads of
                    // 16384 and then 1000 bytes raise it by 17384. The loop also stops on a read
                    // of 0, not only at end of stream.
                    ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + n);
                }
            }
        } catch (Exception e) {
            // a stream that cannot be fetched moves no traffic
        }
    }

    @After
    public void tearDown() throws Exception {
        // close() waits up to 30 s for the runner to go idle, then uninitialises the SDK and stops
        // the local server.
        h.close();
    }

    @Test
    public void videoProbeTimesBufferingAndSpeedAndFailsAnUnresolvedSource() throws Exception {
        SurfaceView view = new SurfaceView(h.app);
        assertEquals(0, h.sdk.do_task("{\"testtype\":\"video\",\"params\":\"clip-local\"}", view));
        // awaitResult takes the result out of the harness list, so the later wait for "video" can
        // only match the second run.
        JSONObject ok = h.awaitResult("video", 40000);
        assertEquals(ok.toString(), 0, ok.getInt("result"));
        assertEquals("clip-local", ok.getString("video_name"));
        assertTrue(ok.toString(), ok.getLong("initbuff_delay") > 0);
        assertTrue(ok.toString(), ok.getDouble("avg_speed") > 0);
        assertTrue(ok.toString(), Integer.parseInt(ok.getString("rating")) > 0);
        assertTrue(h.qos.stream().anyMatch(q -> "video".equals(q.optString("testtype"))));
        // The second task is started only once the first has fully finished on the runner.
        EngineHarness.pump(() -> !h.sdk.taskExecutor.isRunning(), 30000);

        assertEquals(0, h.sdk.do_task("{\"testtype\":\"video\",\"params\":\"clip-down\"}", view));
        JSONObject down = h.awaitResult("video", 40000);
        assertEquals("clip-down", down.getString("video_name"));
        assertEquals("0", down.getString("rating"));
    }
}
