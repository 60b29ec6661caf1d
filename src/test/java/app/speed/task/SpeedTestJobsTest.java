/*
 * Tests the TCP speed test, which a "speedtest" task starts after a server match. listServers adds
 * one loopback host on the harness server's port and one unreachable host; TaskJobsTest reuses it.
 * The test waits for the server_match result, then the speedtest result, and then checks the
 * result fields, the QoS reports and the server's request log.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caict.speed.standin.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The TCP speed test, which a "speedtest" task runs after a server match. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeedTestJobsTest {
    /**
     * The autotest thread setting is read here as two connections, which gives the expected
     * download rate below.
     */
    static final String SETTINGS = "<settings><autotest><wifi_speedtest_thread>2,2</wifi_speedtest_thread></autotest>"
            + "<module_list/></settings>";
    /**
     * The params are empty, so the server comes only from the match.
     */
    static final String SPEEDTEST = "{\"testtype\":\"speedtest\",\"params\":\"\"}";

    EngineHarness h;

    @Before
    public void setUp() throws Exception {
        h = new EngineHarness(SETTINGS);
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    static void listServers(EngineHarness h) {
        h.server.speedHosts.add(new PlatformServer.SpeedHost("7", "loopback-speed", "江苏", "南京", "127.0.0.1", h.server.port()));
        // This host never resolves, so the loopback host is the only one that can be chosen.
        h.server.speedHosts.add(new PlatformServer.SpeedHost("8", "down-speed", "江苏", "南京", "unreachable.invalid", 9));
    }

    @Test
    public void speedTestMeasuresDownloadAndUploadThroughTheQueue() throws Exception {
        listServers(h);
        assertEquals(0, h.sdk.do_task(SPEEDTEST, null));
        // The match result must arrive before the speed test result. Each awaitResult takes one
        // entry off the results list.
        assertEquals(0, h.awaitResult("server_match", 20000).getInt("result"));
        JSONObject r = h.awaitResult("speedtest", 45000);
        assertEquals(r.toString(), 0, r.getInt("result"));
        assertEquals("loopback-speed", r.getString("server"));
        // two connections at the stand-in's 1 MiB/s line rate each: about 17 Mbit/s down
        assertTrue(r.toString(), r.getDouble("down_speed") > 8 && r.getDouble("down_speed") < 35);
        assertTrue(r.toString(), r.getDouble("up_speed") > 1);
        // loopback answers every ping, by ICMP or by the TCP-connect fallback
        assertEquals(0.0, r.getDouble("pkg_loss"), 0);
        assertTrue(h.qos.stream().anyMatch(q -> "download".equals(q.optString("qos_type"))));
        assertTrue(h.qos.stream().anyMatch(q -> "upload_result".equals(q.optString("qos_type"))));
        // the queue key was taken and given back
        assertTrue(h.server.requests.stream().filter(x -> x.equals("GET /speed/dovalid")).count() >= 2);
    }
}
