/*
 * Robolectric tests of how the app reaches a NAS router: by the LAN search for the account's own
 * router, and over MQTT for one that is not on the LAN. Each test starts from a reset NasWorld;
 * tearDown destroys it, stops the MQTT service, clears NetUtils.mqttService and closes the second
 * RouterStandIn if a test made one. The first test runs a second router on the same subnet and
 * checks the "nasStateMap" event and NASTaskManager's lists. The second binds a Robolectric
 * MQTTMgrService, logs in with a device entry carrying a broker connector, then downloads and
 * uploads through it.
 */
package com.talletia.smarthome.nas.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;

import com.facebook.react.bridge.PromiseImpl;
import com.talletia.smarthome.nas.NasSamba;
import com.talletia.smarthome.nas.NasWorld;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import lib.zte.router.RouterTests;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.net.NetUtils;
import lib.zte.router.net.mqtt.MQTTClient;
import lib.zte.router.net.mqtt.MQTTMgrService;
import standin.nas.RouterNasAgent;
import standin.router.RouterStandIn;

/** LAN: the NAS's router is found by the UDP search; a NAS that is not on the LAN is reached over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class NasLanTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static NasWorld world;
    /**
     * Second router of a test; null when a test makes none, hence the check in tearDown.
     */
    private RouterStandIn other;

    @BeforeClass
    public static void startNas() throws Exception {
        world = NasWorld.start(tmp.getRoot());
    }

    @AfterClass
    public static void stopNas() {
        world.close();
    }

    @Before
    public void setUp() throws Exception {
        // Resets without logging in; each test logs in itself with the device list it needs.
        world.reset(tmp.newFolder());
    }

    @After
    public void tearDown() {
        world.destroy();
        // Stopping MQTT and clearing the static service makes the next test wait for a new service
        // instead of finding the old one.
        ZTERouterSDK.netUtils.stopMqttService(RuntimeEnvironment.getApplication());
        NetUtils.mqttService = null;
        if (other != null) {
            other.close();
        }
    }

    @Test
    public void searchFindsTheRoutersAndKeepsTheAccountsNas() throws Exception {
        other = new RouterStandIn("NASOTHER1", world.router.ip.replaceAll("\\.\\d+$", ".254")).start(0);
        world.logIn(world.deviceInfo());

        // Takes the first "nasStateMap" event whose text mentions NASOTHER1, i.e. a search result
        // that includes the second router; get() fails the test if none came. Its payload is a
        // JSON array string.
        Object scan = world.rn.events("nasStateMap").stream().filter(e -> e.toString().contains("NASOTHER1")).findFirst().get();
        JSONArray found = new JSONArray((String) scan);
        // Maps each found entry's "Oid" to its "ipAddress", so each router's address can be
        // checked by oid.
        Map<String, String> addresses = new HashMap<>();
        for (int i = 0; i < found.length(); i++) {
            addresses.put(found.getJSONObject(i).getString("Oid"), found.getJSONObject(i).getString("ipAddress"));
        }
        assertEquals(world.router.ip, addresses.get(world.router.oid));
        assertEquals(other.ip, addresses.get("NASOTHER1"));
        NASTaskManager manager = NASTaskManager.getsInstance();
        assertTrue(manager.nasLocalStateList.contains(world.router.oid));
        // Both routers answered, but only the one in the logged-in device list meets the
        // conditions.
        assertEquals(1, manager.getMeetConditionDevices().size());
        assertEquals(world.router.oid, manager.getMeetConditionDevices().iterator().next().getString("oid"));
        assertTrue(manager.searchRouterList.get(world.router.oid).IsInLAN());
    }

    @Test
    public void aNasOffTheLanIsReachedOverMqtt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service and registers its binder, so the app's bindService call for
        // MQTTMgrService connects to this instance.
        MQTTMgrService service = Robolectric.buildService(MQTTMgrService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MQTTMgrService.class), service.onBind(null));
        String broker = RouterTests.broker();
        NASTaskManager.getsInstance();
        String uuid = ZTERouterSDK.getM_MobileDevInfo().getUUID();
        // The name comes from the phone's UUID: hashCode() % 1000 lies in -999..999 and Math.abs
        // makes it 0..999, e.g. a hash of -12345 gives -345 and the name "NASAWAY345".
        other = new RouterStandIn("NASAWAY" + Math.abs(uuid.hashCode() % 1000), "127.0.0.1");
        // The second router gets an agent serving the same Samba share with the Samba login, so
        // files it places land where the test can read them.
        new RouterNasAgent(world.samba.address, NasSamba.USER, NasSamba.PASSWORD, world.samba.share).install(other);
        other.bindPhone(uuid);
        // The router listens on the broker over TLS at topic "router/" plus its oid, the same
        // topic the device entry below gives the app.
        other.startMqtt(broker, RouterTests.tls(app), "router/" + other.oid);
        JSONObject connector = new JSONObject().put("url", broker).put("acckey", other.cookie);
        // The world's own devices plus one for the second router: account "acc2", its topic, and a
        // connector holding the broker URL and the router's cookie as acckey.
        JSONArray devices = new JSONArray(world.deviceInfo()).put(new JSONObject().put("oid", other.oid)
                .put("nasAccount", "acc2").put("topic", "router/" + other.oid).put("connector", connector));
        world.logIn(devices.toString());

        // a download from it needs no answer from the router, but sets up its MQTT session
        world.nas.downloadFiles(other.oid, "acc2", NasSamba.USER, NasSamba.PASSWORD, false, NasWorld.files(new String[]{
                "nasFileId", "F9", "nasFilePath", "Media", "nasfileName", "sunset.png", "fileType", "file",
                "taskType", "Download", "nasIP", world.samba.address}), new PromiseImpl());
        // The MQTT client key is the UUID and the oid joined by "_".
        String session = uuid + "_" + other.oid;
        RouterTests.await(() -> NetUtils.mqttService != null && NetUtils.mqttService.getMQTTClient(session) != null
                && NetUtils.mqttService.getMQTTClient(session).isConnected(), 30000);
        MQTTClient client = NetUtils.mqttService.getMQTTClient(session);
        // Waits until the client marks its subscription for the UUID as true.
        RouterTests.await(() -> Boolean.TRUE.equals(client.subscriptions.get(uuid)), 30000);
        world.awaitIdle();
        // The LAN search never added this router, so the upload below can only go over MQTT.
        assertFalse(NASTaskManager.getsInstance().searchRouterList.containsKey(other.oid));

        File memo = new File(Environment.getExternalStorageDirectory(), "Documents/memo.txt");
        memo.getParentFile().mkdirs();
        Files.write(memo.toPath(), "over mqtt".getBytes());
        world.nas.uploadFiles(other.oid, "acc2", false, NasWorld.files(new String[]{"originalFilePath", memo.getAbsolutePath(),
                "originalFileName", memo.getName(), "fileSize", String.valueOf(memo.length()), "fileType", "file",
                "taskType", "upLoad", "uri", ""}), new PromiseImpl());
        RouterTests.await(() -> world.events("NASupLoad").stream().anyMatch(e -> e.optInt("status") == 4), 30000);
        // The router received SET_FILE_UPLOAD, so the upload request travelled over MQTT.
        assertTrue(other.received.stream().anyMatch(r -> r.toString().contains("SET_FILE_UPLOAD")));
        // Exactly one .txt file on the share: the memo, sent once.
        File[] onNas = new File(world.samba.share, RouterNasAgent.FILE_FOLDER).listFiles((d, n) -> n.endsWith(".txt"));
        assertEquals(1, onNas.length);
        assertArrayEquals(Files.readAllBytes(memo.toPath()), Files.readAllBytes(onNas[0].toPath()));
        world.awaitIdle();
    }
}
