/*
 * Tests the SDK's public API, first with the licence check refused and then, through
 * EngineHarness, as if the check had passed. With the check refused, every call gives its empty or
 * refusal value and no listener is called. Behind the check, the tests cover settings parsing into
 * JSON, status, route and location storage, log and result uploads to the local PlatformServer,
 * and history listing and clearing. They also cover a record queued behind a busy history executor
 * while the SDK stops, and history JSON under a locale that writes decimal commas. Most tests open
 * their own harness in try-with-resources, so each one gets a fresh server and settings file.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.collect.buffer.TestRecord;
import app.network.phone.PrefStore;
import app.speedtest.model.LocationData;
import app.speedtest.model.ServerConfig;

import com.caict.speed.api.SpeedLocation;
import com.caict.speed.api.SpeedTaskListener;
import com.caict.speed.standin.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The SDK's API: the refused licence check, and behind it settings, status, history and uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkApiTest {
    /**
     * Gives each of the modules 2, 3, 4 and 23 at least one item. The settings test relies on this
     * to fill each list getSettings builds. The autotest flag lets upload_log act.
     */
    static final String SETTINGS = "<settings><autotest><log_upload_enable>true</log_upload_enable></autotest><module_list>"
            + "<module id=\"2\"><item id=\"1\" name=\"portal-a\" catg=\"news\">BASE/a.html</item>"
            + "<item id=\"2\" name=\"portal-b\" catg=\"shop\">BASE/b.html</item></module>"
            + "<module id=\"3\"><item id=\"1\" name=\"clip\" quality=\"2\" height=\"720\" bitrate=\"2000000\">BASE/video/c.mp4</item></module>"
            + "<module id=\"4\"><item id=\"1\" name=\"file-1m\">BASE/files/1024k.bin</item></module>"
            + "<module id=\"23\"><item id=\"1\" name=\"moba\" type=\"moba\">127.0.0.1</item></module>"
            + "</module_list></settings>";
    /**
     * A two-packet ping to loopback, used wherever a quick successful run is needed.
     */
    static final String PING = "{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":2}";

    /**
     * No harness is used here, so init() goes through the real token check, which refuses the
     * token.
     */
    @Test
    public void initRefusesTheTokenAndTheApiStaysClosed() {
        SpeedSystemImpl sdk = new SpeedSystemImpl(RuntimeEnvironment.getApplication());
        List<String> reports = new ArrayList<>();
        SpeedTaskListener listener = new SpeedTaskListener() {
            @Override
            public void report_result(String json) {
                reports.add(json);
            }

            @Override
            public void report_qos(String json) {
                reports.add(json);
            }
        };
        assertFalse(sdk.init("A-TOKEN-MADE-HERE", listener));
        // Each call below must give its refusal value: status -1, an empty history array, empty
        // settings, and 991 from do_task.
        assertEquals(-1, sdk.getStatus());
        assertEquals("[]", sdk.get_history());
        assertEquals("{}", sdk.getSettings());
        assertEquals(991, sdk.do_task(PING, null));
        sdk.clear_history();
        sdk.uninit();
        // The listener got nothing, not even an init result, so the refusal is reported only
        // through init's return value.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void initTakesTheFirstServerThatThePlatformHolds() throws Exception {
        EngineHarness.wifiNetwork(RuntimeEnvironment.getApplication());
        try (PlatformServer server = new PlatformServer()) {
            // This host is added to the PlatformServer's platform list, the list the init thread
            // checks its built-in servers against.
            server.platformHosts.add("server-c.example:8088");
            SpeedSystemImpl sdk = new SpeedSystemImpl(RuntimeEnvironment.getApplication());
            List<String> reports = Collections.synchronizedList(new ArrayList<>());
            // init() passes this point only after Jni.aa accepted the token, which the stand-in never does
            sdk.tokenChecked = true;
            sdk.taskListener = new SpeedTaskListener() {
                @Override
                public void report_result(String json) {
                    reports.add(json);
                }

                @Override
                public void report_qos(String json) {
                }
            };
            // the built-in http servers reach the stand-in through the proxy setting
            System.setProperty("http.proxyHost", "127.0.0.1");
            // The JVM's standard http.proxyHost and http.proxyPort properties send every plain
            // HttpURLConnection request to the local server, whatever host it names.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            try {
                sdk.initSdk();
                // The loop ends as soon as the first report arrives, which is the init result.
                EngineHarness.pump(() -> !reports.isEmpty(), 30000);
                // server-b.example:8096, asked first, is not one of the platform's
                assertTrue(sdk.validHttpServer);
                assertEquals("http://server-c.example:8088", ServerConfig.serverBaseUrl);
            } finally {
                // The proxy properties are JVM-wide, so they are cleared whether or not the
                // assertions pass. Otherwise later tests would be proxied too.
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                sdk.uninit();
            }
        }
    }

    @Test
    public void settingsStatusLocationRouteAndLogUploadBehindTheCheck() throws Exception {
        try (EngineHarness h = new EngineHarness(SETTINGS)) {
            // getSettings gives "browser" as objects with name and catg, "video" and "filedown" as
            // arrays of names, and "game" as objects with a name.
            JSONObject settings = new JSONObject(h.sdk.getSettings());
            assertEquals("shop", settings.getJSONArray("browser").getJSONObject(1).getString("catg"));
            assertEquals("clip", settings.getJSONArray("video").getString(0));
            assertEquals("file-1m", settings.getJSONArray("filedown").getString(0));
            assertEquals("moba", settings.getJSONArray("game").getJSONObject(0).getString("name"));
            assertEquals(0, h.sdk.getStatus());

            h.sdk.setRouteInfo("02:1A:11:F0:00:01", "SN-0001");
            assertEquals("SN-0001", PrefStore.getRouteSn(h.app));
            // The latitude is Double.MIN_VALUE, which the stored location keeps as an empty
            // string, as the assertion below checks.
            h.sdk.setLocation(new SpeedLocation(118.78, Double.MIN_VALUE, "江苏", "南京", "玄武区", "中山路1号", 2));
            LocationData stored = PrefStore.loadLocation(h.app);
            assertEquals("118.78", stored.getLongitude());
            assertEquals("", stored.getLatitude());
            assertEquals("南京", stored.getCity());

            // upload_log acts once the init thread has found a platform server, and the settings allow it
            h.sdk.validHttpServer = true;
            h.sdk.upload_log();
            // The upload runs in the background, so the test pumps until the server has recorded a
            // file under the log path.
            EngineHarness.pump(() -> h.server.uploads.containsKey("/mobileapp/upload_log_std.php"), 30000);
            String zip = h.server.uploads.get("/mobileapp/upload_log_std.php").keySet().iterator().next();
            assertTrue(zip, zip.endsWith(".zip"));

            // Calling uninit inside the try block lets the status be checked after shutdown.
            // close() then calls uninit a second time.
            h.sdk.uninit();
            assertEquals(-1, h.sdk.getStatus());
        }
        // without the game list, the last list written still closes the object
        try (EngineHarness h = new EngineHarness(SETTINGS.replaceAll("<module id=\"(3|4|23)\">.*?</module>", ""))) {
            JSONObject settings = new JSONObject(h.sdk.getSettings());
            assertEquals(1, settings.length());
            assertEquals("portal-a", settings.getJSONArray("browser").getJSONObject(0).getString("name"));
        }
    }

    @Test
    public void historyKeepsEachRunAndClearsOneThenAll() throws Exception {
        try (EngineHarness h = new EngineHarness(SETTINGS)) {
            // h.run waits for each task's result and for the runner to go idle, so the two pings
            // run one after the other.
            h.run(PING, "ping", 20000);
            h.run("{\"testtype\":\"ping\",\"params\":\"unreachable.invalid\"}", "ping", 20000);
            // A history record can appear after its result has been reported, so the test waits
            // until both pings are listed.
            EngineHarness.pump(() -> pings(h).length() == 2, 30000);

            JSONArray history = pings(h);
            assertEquals(2, history.length());
            // both ran within a second, so their order is not fixed: take the failed one by its result
            int failed = history.getJSONObject(0).getJSONObject("kpis").getInt("result") == 999 ? 0 : 1;
            assertEquals(999, history.getJSONObject(failed).getJSONObject("kpis").getInt("result"));
            JSONObject ok = history.getJSONObject(1 - failed).getJSONObject("kpis");
            assertEquals("127.0.0.1", ok.getString("target"));
            assertEquals(0, ok.getInt("result"));

            String id = history.getJSONObject(failed).getString("id");
            // One record is removed by its test type and id. The check below confirms the other
            // record stays.
            h.sdk.clear_specific_history("{\"testtype\":\"ping\",\"testid\":\"" + id + "\"}");
            JSONArray left = pings(h);
            assertEquals(1, left.length());
            assertNotEquals(id, left.getJSONObject(0).getString("id"));

            h.sdk.clear_history();
            assertEquals("[]", h.sdk.get_history());
        }
    }

    /**
     * The history executor runs one task at a time, which is what this test relies on. The first
     * submitted task blocks, so the insert is still queued when uninit is called.
     */
    @Test
    public void aRecordQueuedWhenTheSdkStopsIsStillStored() throws Exception {
        try (EngineHarness h = new EngineHarness(SETTINGS)) {
            CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
            // queued behind the open task: once it runs, the database is open and the insert waits behind it
            h.sdk.historyBuffer.executor.submit(() -> {
                busy.countDown();
                release.await();
                return null;
            });
            // Waiting for busy ensures the blocking task has started before the insert is queued
            // behind it.
            busy.await();
            Future<Long> saved = h.sdk.historyBuffer.saveRecordAsync(new TestRecord());
            h.sdk.uninit();
            release.countDown();
            // The insert still completes after uninit and gives a positive row id.
            assertTrue(saved.get() > 0);
        }
    }

    @Test
    public void historyStaysJsonWhereTheLocaleWritesDecimalCommas() throws Exception {
        // The default locale is saved here and restored in the finally block, so the German locale
        // cannot leak into other tests.
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try (EngineHarness h = new EngineHarness(SETTINGS)) {
            assertEquals(0, h.run(PING, "ping", 20000).getInt("result"));
            // The loop waits until the ping record is in the history JSON. If decimal commas were
            // written into the numbers, parsing below would fail.
            EngineHarness.pump(() -> h.sdk.get_history().contains("\"test_type\":\"ping\""), 30000);
            JSONObject kpis = pings(h).getJSONObject(0).getJSONObject("kpis");
            assertEquals(0.0, kpis.getDouble("pkg_loss"), 0);
        } finally {
            Locale.setDefault(was);
        }
    }

    /** The ping records of the history, newest first. */
    static JSONArray pings(EngineHarness h) {
        try {
            // Keeps only entries whose test_type is ping and leaves their order unchanged. Any
            // parse error fails the test.
            JSONArray all = new JSONArray(h.sdk.get_history()), out = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if ("ping".equals(all.getJSONObject(i).getString("test_type"))) out.put(all.getJSONObject(i));
            }
            return out;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void validResultsAreUploadedAsZippedCsvRows() throws Exception {
        try (EngineHarness h = new EngineHarness(SETTINGS)) {
            h.sdk.setRouteInfo("02:1A:11:F0:00:01", "SN-0001");
            h.sdk.setLocation(new SpeedLocation(118.78, 32.04, "江苏", "南京", "玄武区", "中山路1号", 2));
            h.run(PING, "ping", 20000);
            // A valid ping result is uploaded without being asked for, so the test waits until the
            // server holds a file under the data path.
            EngineHarness.pump(() -> h.server.uploads.containsKey("/dataServer/upload_data_std.php"), 30000);

            Map<String, byte[]> files = h.server.uploads.get("/dataServer/upload_data_std.php");
            String name = files.keySet().iterator().next();
            assertTrue(name, name.endsWith("_ver_10_ping.zip"));
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(files.get(name)))) {
                ZipEntry entry = zip.getNextEntry();
                assertTrue(entry.getName().endsWith("_ping.csv"));
                // CRLF-separated lines: a header row and exactly one data row.
                String[] lines = new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\r\n");
                assertEquals(2, lines.length);
                assertTrue(lines[0].startsWith("event_time;ping_url;ping_tool;pkg_size;"));
                // With a limit of -1, split keeps trailing empty fields. For example, "a;b;"
                // splits into three parts rather than two, so the row's field count can be
                // compared with the header's.
                String[] row = lines[1].split(";", -1);
                assertEquals(lines[0].split(";").length, row.length);
                assertEquals("127.0.0.1", row[1]);
                assertTrue(lines[1].contains(";江苏;南京;中山路1号;118.78;32.04;2;"));
                assertTrue(lines[1].endsWith(";02:1A:11:F0:00:01;SN-0001"));
            }
        }
    }
}
