/*
 * Runs the ping, DNS, file download, game-server and server-match jobs through EngineHarness, each
 * once with a reachable target and once with an unreachable one. Most cases use h.run, which waits
 * for the result and then for the runner to go idle. The server-match test calls do_task and
 * awaitResult directly, because it needs the match result before the speed test starts.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caict.speed.standin.DnsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

/** The ping, DNS, file download, game-server and server-match jobs, each on a reachable and an unreachable target. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskJobsTest {
    /**
     * BASE points the file item at the harness server. The game items' targets are bare host
     * names. The .invalid host never resolves.
     */
    static final String SETTINGS = "<settings><autotest><wifi_speedtest_thread>2,2</wifi_speedtest_thread></autotest>"
            + "<module_list>"
            + "<module id=\"4\"><item id=\"1\" name=\"file-local\">BASE/files/512k.bin</item>"
            + "<item id=\"2\" name=\"file-down\">http://unreachable.invalid/files/1k.bin</item></module>"
            + "<module id=\"23\"><item id=\"1\" name=\"game-local\" type=\"moba\">127.0.0.1</item>"
            + "<item id=\"2\" name=\"game-down\" type=\"moba\">unreachable.invalid</item></module>"
            + "</module_list></settings>";

    EngineHarness h;

    @Before
    public void setUp() throws Exception {
        h = new EngineHarness(SETTINGS);
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void pingReportsRoundTripsAndFailsForUnknownHost() throws Exception {
        // Three 8-byte packets to loopback should all come back, so sent and received counts are
        // both 3.
        JSONObject ok = h.run("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":3,\"pkg_size\":8}", "ping", 20000);
        assertEquals(0, ok.getInt("result"));
        assertEquals("127.0.0.1", ok.getString("target"));
        assertEquals(3, ok.getInt("sendpkg_count"));
        assertEquals(3, ok.getInt("recvpkg_count"));
        assertTrue(ok.getDouble("rtt_avg") > 0);
        assertTrue(h.qos.stream().anyMatch(q -> q.optInt("recvpkg_count") == 3));

        // An unresolvable host gives 999 with no packets received.
        JSONObject down = h.run("{\"testtype\":\"ping\",\"params\":\"unreachable.invalid\"}", "ping", 20000);
        assertEquals(999, down.getInt("result"));
        assertEquals(0, down.getInt("recvpkg_count"));
    }

    @Test
    public void dnsLooksUpThroughTheNetworksServer() throws Exception {
        try (DnsServer dns = new DnsServer("127.0.0.1", 53)) {
            dns.names.put("speed.example.net", InetAddress.getByName("198.51.100.20"));
            JSONObject ok = h.run("{\"testtype\":\"dns\",\"params\":\"speed.example.net\"}", "dns", 20000);
            assertEquals(0, ok.getInt("result"));
            assertEquals("198.51.100.20", ok.getString("ip"));
            assertTrue(ok.getLong("delay") >= 0);

            JSONObject missing = h.run("{\"testtype\":\"dns\",\"params\":\"unreachable.invalid\"}", "dns", 20000);
            // A name missing from the map gives 201.
            assertEquals(201, missing.getInt("result"));
        }
    }

    @Test
    public void fileDownloadMeasuresTheFileAndNamesAFailedOne() throws Exception {
        // 512 KiB at 1 MiB/s takes about 0.5 s, which is 524288 × 8 / 0.5 ≈ 8.4 Mbit/s. The 2–30
        // range allows for timing slack.
        JSONObject ok = h.run("{\"testtype\":\"filedown\",\"params\":\"file-local\"}", "filedown", 30000);
        assertEquals("file-local", ok.getString("file_name"));
        assertEquals(0, ok.getInt("result"));
        // 512 KiB at the stand-in's 1 MiB/s line rate: about 8 Mbit/s
        assertTrue(ok.toString(), ok.getDouble("avg_speed") > 2 && ok.getDouble("avg_speed") < 30);

        JSONObject down = h.run("{\"testtype\":\"filedown\",\"params\":\"file-down\"}", "filedown", 30000);
        assertEquals("file-down", down.getString("file_name"));
        // A download that fails still reports its file name, with a speed of 0 and a rating of
        // "0".
        assertEquals(0.0, down.getDouble("avg_speed"), 0);
        assertEquals("0", down.getString("rating"));
    }

    @Test
    public void gameServerPingRatesTheServerAndFailsAnUnresolvedOne() throws Exception {
        JSONObject ok = h.run("{\"testtype\":\"game\",\"params\":\"game-local\"}", "game", 30000);
        assertEquals("game-local", ok.getString("game_name"));
        assertEquals(0, ok.getInt("result"));
        assertTrue(ok.getDouble("rtt_avg") > 0);
        // Loopback's round trip earns a rating of 3.
        assertEquals(3, ok.getInt("rating"));
        // A QoS report at 100 percent progress shows that progress updates reach the listener.
        assertTrue(h.qos.stream().anyMatch(q -> "game".equals(q.optString("testtype")) && q.optInt("cur_progress") == 100));

        JSONObject down = h.run("{\"testtype\":\"game\",\"params\":\"game-down\"}", "game", 30000);
        assertEquals(999, down.getInt("result"));
    }

    @Test
    public void serverMatchChoosesAListedServerAndReportsAnEmptyList() throws Exception {
        // No speed hosts are listed yet, so the match gives 122 and the speed test that was asked
        // for gives 139.
        assertEquals(0, h.sdk.do_task(SpeedTestJobsTest.SPEEDTEST, null));
        JSONObject none = h.awaitResult("server_match", 30000);
        assertEquals(122, none.getInt("result"));
        // the requested speed test still gets its one result
        assertEquals(139, h.awaitResult("speedtest", 30000).getInt("result"));
        // The runner must be idle before the second speedtest is started.
        EngineHarness.pump(() -> !h.sdk.taskExecutor.isRunning(), 30000);

        SpeedTestJobsTest.listServers(h);
        assertEquals(0, h.sdk.do_task(SpeedTestJobsTest.SPEEDTEST, null));
        JSONObject match = h.awaitResult("server_match", 20000);
        assertEquals(0, match.getInt("result"));
        assertEquals("loopback-speed", match.getString("server"));
        // The net class comes from the Wi-Fi network that EngineHarness sets up.
        assertEquals("WIFI", match.getString("netclass_name"));
        // the match hands on to the speed test; cancel it once it runs
        EngineHarness.pump(() -> h.sdk.taskExecutor.currentTask != null, 30000);
        h.sdk.cancel_task();
        // Cancelling the running speed test gives 990.
        assertEquals(990, h.awaitResult("speedtest", 20000).getInt("result"));
    }
}
