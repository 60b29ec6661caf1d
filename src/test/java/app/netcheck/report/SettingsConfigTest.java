/*
 * Tests the settings worker against a local platform server. Local config files are written first,
 * the server offers newer ones with advertised md5 sums, and after start2 the test waits for the
 * SettingsAction broadcast before checking which files were taken. A second test checks that a
 * probe template's [random] marker becomes eight lowercase letters.
 */
package app.netcheck.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.dnstest.RandomTextTask;
import app.netcheck.report.action.SettingsAction;
import app.network.phone.PrefStore;
import app.speed.task.EngineHarness;
import app.speedtest.model.ServerConfig;
import app.util.TextUtil;

import com.caict.speed.api.Jni;
import com.caict.speed.standin.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The settings worker: it fetches the md5 list, downloads changed files and takes only verified ones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsConfigTest {
    /**
     * The local settings before the update: module 2 holds one item, old-portal.
     */
    static final String OLD = "<settings><module_list><module id=\"2\">"
            + "<item id=\"1\" name=\"old-portal\" catg=\"news\">http://old.example/</item></module></module_list></settings>";
    /**
     * The served settings add an autotest section and module 7; the test expects 6, the first
     * value of "6,3", and a true flag.
     */
    static final String NEW = "<settings><autotest><log_upload_enable>true</log_upload_enable>"
            + "<wifi_speedtest_thread>6,3</wifi_speedtest_thread></autotest><module_list><module id=\"2\">"
            + "<item id=\"1\" name=\"new-portal\" catg=\"news\">http://new.example/</item></module>"
            + "<module id=\"7\"><item id=\"1\" name=\"dns-a\">a.example</item></module></module_list></settings>";
    /**
     * Two hosts in the same province, which the test expects to form one server group holding
     * both.
     */
    static final String SERVERS = "[{\"cityid\":\"1\",\"geoid\":\"320100\",\"hostid\":\"11\",\"hostip\":\"198.51.100.11\",\"hostname\":\"nj-1\","
            + "\"location\":\"南京\",\"oper\":\"电信\",\"pname\":\"江苏\",\"port\":\"8080\"},"
            + "{\"cityid\":\"2\",\"geoid\":\"320200\",\"hostid\":\"12\",\"hostip\":\"198.51.100.12\",\"hostname\":\"wx-1\","
            + "\"location\":\"无锡\",\"oper\":\"联通\",\"pname\":\"江苏\",\"port\":\"8080\"}]";
    /**
     * The local place list; it must survive because the served replacement fails its md5 check.
     */
    static final String OLD_PLACES = "[{\"city\":\"南京\",\"scene\":\"商场\",\"type\":\"室内\",\"pos\":\"一层\"}]";

    @Test
    public void verifiedFilesReplaceTheLocalOnesAndABadMd5IsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineHarness.wifiNetwork(app);
        File dir = app.getFilesDir();
        // Writing both files before the helper is built lets the first assertions see the old
        // values.
        Files.write(new File(dir, "settings_v3.xml").toPath(), OLD.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "changsuo.json").toPath(), OLD_PLACES.getBytes(StandardCharsets.UTF_8));
        try (PlatformServer server = new PlatformServer()) {
            server.addConfigFile("setting", "settings_v3.xml", NEW.getBytes(StandardCharsets.UTF_8));
            // The server list is served encrypted with the scheme that encrypt below uses.
            server.addConfigFile("serverlist_encrypt", "serverlist.bin", encrypt(SERVERS));
            byte[] places = "[{\"city\":\"苏州\",\"scene\":\"车站\",\"type\":\"室外\",\"pos\":\"广场\"}]".getBytes(StandardCharsets.UTF_8);
            server.addConfigFile("changsuo", "changsuo.json", places);
            // Advertising the md5 of other bytes makes the downloaded place list fail
            // verification.
            server.advertisedMd5.put("changsuo.json", PlatformServer.md5("something else".getBytes(StandardCharsets.UTF_8)));
            // the app's own platform settings: this server, and the tag that takes the server list too
            ServerConfig.globalTag = "globalspeed";
            ServerConfig.serverBaseUrl = server.baseUrl();
            ServerConfig.initUrls();
            PrefStore.appContext = app;

            List<String> hooks = new ArrayList<>();
            // Overrides both start hooks to record whether the worker thread had been made at each
            // point.
            SettingsHelper settings = new SettingsHelper(app) {
                @Override
                public void onBeforeStart() {
                    hooks.add("before start, thread made: " + (thread != null));
                }

                @Override
                public void onStarted() {
                    hooks.add("started, thread made: " + (thread != null));
                }
            };
            assertEquals("old-portal", settings.getDeviceConfig().getServices().get(0).getName());
            assertTrue(settings.changsuoConfig.cityScenesMap.containsKey("南京"));
            // start2 runs the update on a worker thread; the test pumps until the SettingsAction
            // broadcast appears, giving up after 30000 ms.
            settings.start2();
            // one hook before the worker thread is made, the other once it has started
            assertEquals(Arrays.asList("before start, thread made: false", "started, thread made: true"), hooks);
            EngineHarness.pump(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> SettingsAction.action.equals(i.getAction())), 30000);

            DeviceConfig config = settings.getDeviceConfig();
            assertEquals("new-portal", config.getServices().get(0).getName());
            assertEquals("a.example", config.getModuleItems().get(0).getTarget());
            assertEquals(Integer.valueOf(6), config.getAutoTest().getFirst());
            assertTrue(config.getAutoTest().getFlag());
            SpeedServerConfig list = settings.serverListConfig;
            assertEquals(2, list.allHosts.size());
            assertEquals(1, list.servers.size());
            // A lookup by the full province name finds the group built from the short name in the
            // data, and its second host is wx-1.
            assertEquals("wx-1", list.findServerGroup("江苏省").hosts.get(1).getName());
            // the place list was downloaded but its md5 did not match: the old one stays
            assertTrue(settings.changsuoConfig.cityScenesMap.containsKey("南京"));
            assertEquals(OLD_PLACES, new String(Files.readAllBytes(new File(dir, "changsuo.json").toPath()), StandardCharsets.UTF_8));
            // an unchanged file is not fetched again
            server.requests.clear();
            // downloadFile returns false when the given md5 matches the local file, without
            // contacting the server.
            assertEquals(false, settings.downloadFile(server.baseUrl() + "/mobileapp/Config/settings_v3.xml",
                    PlatformServer.md5(NEW.getBytes(StandardCharsets.UTF_8)), dir + "/settings_v3.xml"));
            assertTrue(server.requests.isEmpty());
        }
    }

    @Test
    public void aProbeTemplateGetsRandomLettersForItsPlaceholder() {
        // Only the [random] marker is replaced; the rest of the template stays as it was.
        String text = new RandomTextTask().replaceRandomDefault("[random].probe.example");
        assertTrue(text, text.matches("[a-z]{8}\\.probe\\.example"));
    }

    /**
     * Uses AES/CBC/PKCS5 with the first 16 bytes of the key material from Jni.e as key and the
     * next 16 as IV.
     */
    static byte[] encrypt(String text) throws Exception {
        byte[] key = TextUtil.toKeyBytes(Jni.e());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(key, 16, 32)));
        return c.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
}
