package com.talletia.smarthome.nas.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;

import com.talletia.smarthome.nas.NasSamba;
import com.talletia.smarthome.nas.NasWorld;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.event.NasEvent;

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
import java.util.Collections;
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
    public void setUp() {
        world.reset();
    }

    @After
    public void tearDown() {
        world.unregister();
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

        NasEvent scan = world.events.stream().filter(e -> e.getKey().equals("nasStateMap") && e.getValue().contains("NASOTHER1")).findFirst().get();
        JSONArray found = new JSONArray(scan.getValue());
        Map<String, String> addresses = new HashMap<>();
        for (int i = 0; i < found.length(); i++) {
            addresses.put(found.getJSONObject(i).getString("Oid"), found.getJSONObject(i).getString("ipAddress"));
        }
        assertEquals(world.router.ip, addresses.get(world.router.oid));
        assertEquals(other.ip, addresses.get("NASOTHER1"));
        NASTaskManager manager = NASTaskManager.getsInstance();
        assertTrue(manager.nasLocalStateList.contains(world.router.oid));
        assertEquals(1, manager.getMeetConditionDevices().size());
        assertEquals(world.router.oid, manager.getMeetConditionDevices().iterator().next().getString("oid"));
        assertTrue(manager.searchRouterList.get(world.router.oid).IsInLAN());
    }

    @Test
    public void aNasOffTheLanIsReachedOverMqtt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MQTTMgrService service = Robolectric.buildService(MQTTMgrService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MQTTMgrService.class), service.onBind(null));
        String broker = RouterTests.broker();
        NASTaskManager.getsInstance();
        String uuid = ZTERouterSDK.getM_MobileDevInfo().getUUID();
        other = new RouterStandIn("NASAWAY" + Math.abs(uuid.hashCode() % 1000), "127.0.0.1");
        new RouterNasAgent(world.samba.address, NasSamba.USER, NasSamba.PASSWORD, world.samba.share).install(other);
        other.bindPhone(uuid);
        other.startMqtt(broker, RouterTests.tls(app), "router/" + other.oid);
        JSONObject connector = new JSONObject().put("url", broker).put("acckey", other.cookie);
        JSONArray devices = new JSONArray(world.deviceInfo()).put(new JSONObject().put("oid", other.oid)
                .put("nasAccount", "acc2").put("topic", "router/" + other.oid).put("connector", connector));
        world.logIn(devices.toString());

        // a download from it needs no answer from the router, but sets up its MQTT session
        TransferData notes = new TransferData();
        notes.nasFileId = "F9";
        notes.nasFilePath = "Media";
        notes.nasfileName = "sunset.png";
        notes.fileType = "file";
        notes.taskType = "Download";
        notes.nasIp = world.samba.address;
        NASTaskManager.getsInstance().downloadFiles(other.oid, "acc2", NasSamba.USER, NasSamba.PASSWORD, false, Collections.singletonList(notes));
        String session = uuid + "_" + other.oid;
        RouterTests.await(() -> NetUtils.mqttService != null && NetUtils.mqttService.getMQTTClient(session) != null
                && NetUtils.mqttService.getMQTTClient(session).isConnected(), 20000);
        MQTTClient client = NetUtils.mqttService.getMQTTClient(session);
        RouterTests.await(() -> Boolean.TRUE.equals(client.subscriptions.get(uuid)), 10000);
        world.awaitIdle();
        assertFalse(NASTaskManager.getsInstance().searchRouterList.containsKey(other.oid));

        File memo = new File(Environment.getExternalStorageDirectory(), "Documents/memo.txt");
        memo.getParentFile().mkdirs();
        Files.write(memo.toPath(), "over mqtt".getBytes());
        TransferData upload = new TransferData();
        upload.originalFilePath = memo.getAbsolutePath();
        upload.originalFileName = memo.getName();
        upload.fileSize = String.valueOf(memo.length());
        upload.fileType = "file";
        upload.taskType = "upLoad";
        upload.uri = "";
        NASTaskManager.getsInstance().uploadFiles(other.oid, "acc2", false, Collections.singletonList(upload));
        RouterTests.await(() -> world.events("NASupLoad").stream().anyMatch(e -> e.optInt("status") == 4), 30000);
        assertTrue(other.received.stream().anyMatch(r -> r.toString().contains("SET_FILE_UPLOAD")));
        File[] onNas = new File(world.samba.share, RouterNasAgent.FILE_FOLDER).listFiles((d, n) -> n.endsWith(".txt"));
        assertEquals(1, onNas.length);
        assertArrayEquals(Files.readAllBytes(memo.toPath()), Files.readAllBytes(onNas[0].toPath()));
        world.awaitIdle();
    }
}
