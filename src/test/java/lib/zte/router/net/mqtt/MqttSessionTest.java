/*
 * Exercises the SDK's MQTT path end to end against a broker reached over TLS. Before each test,
 * Robolectric is told to hand the binder of a freshly built MQTTMgrService to bindService, so
 * ZTERouterSDK.startMqttServer binds to it. The connect helper then creates and starts a client
 * for one session and waits for both its connect report and its subscription. Device calls report
 * their ZNetResult into result through a worker-thread handler, and connect reports collect in
 * connected. Each test stops the service and any router it started.
 */
package lib.zte.router.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import lib.zte.router.RouterTests;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.business.CPEDevice;
import lib.zte.router.business.CPEManage;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.net.NetUtils;
import lib.zte.router.util.ZBindDevInfo;
import lib.zte.router.util.ZCallback;
import lib.zte.router.util.ZGetParmResponse;
import lib.zte.router.util.ZNetResult;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import standin.router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MqttSessionTest {

    Application app;
    String broker;
    RouterStandIn router;
    final AtomicReference<ZNetResult> result = new AtomicReference<>();
    /**
     * A concurrent list, because the onConnect handler adds to it while await conditions read it;
     * the reconnect test counts two entries.
     */
    final List<ZNetResult> connected = new CopyOnWriteArrayList<>();
    Handler handler;

    @Before
    public void service() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ZTERouterSDK.init(app, null);
        broker = RouterTests.broker();
        // the host's part: Android creates the service for the bind
        MQTTMgrService service = Robolectric.buildService(MQTTMgrService.class).create().get();
        // bindService for this component now receives this service's binder, as the system would
        // give after creating the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MQTTMgrService.class), service.onBind(null));
        handler = RouterTests.workThread().getMyHandler(new ZCallback() {
            @Override
            public void handleMessage(ZNetResult r) {
                result.set(r);
            }
        });
    }

    @After
    public void close() {
        // Stopping the service after each test lets the next one bind a new service; router is set
        // only by the test that starts one.
        ZTERouterSDK.netUtils.stopMqttService(app);
        if (router != null) {
            router.close();
        }
    }

    /** Starts and binds the service, connects a session for the router (topic) and waits for its subscription. */
    String connect(String oid, String topic) throws Exception {
        AtomicReference<Boolean> bound = new AtomicReference<>();
        ZTERouterSDK.startMqttServer(bound::set);
        RouterTests.await(() -> bound.get() != null, 30000);
        assertTrue(bound.get());

        String uuid = ZTERouterSDK.getM_MobileDevInfo().getUUID();
        // The session id comes from the same oid, topic and broker that the tests later give
        // CPEDevice, so that device's calls run on this session, as the first test checks.
        String session = new ZBindDevInfo(oid, topic, "", "key", broker).getMqttSession();
        Handler onConnect = new Handler(Looper.getMainLooper(), msg -> {
            connected.add((ZNetResult) msg.obj);
            return true;
        });
        // The phone's UUID is the one topic subscribed, and the key later looked up in
        // client.subscriptions.
        NetUtils.mqttService.createMQTTClient(broker, new String[]{uuid}, topic, session, onConnect);
        NetUtils.mqttService.startConnect(session, broker);
        RouterTests.await(() -> !connected.isEmpty(), 30000);
        assertEquals(ZNetResult.RESULT_TYPE.RESULT_OK, connected.get(0).resultTpe);
        MQTTClient client = NetUtils.mqttService.getMQTTClient(session);
        // A non-retained MQTT message published before the subscription is active is not
        // delivered, so the helper waits for it before returning.
        RouterTests.await(() -> Boolean.TRUE.equals(client.subscriptions.get(uuid)), 30000);
        return session;
    }

    /** The SDK's MQTT service connects over TLS to the broker, and a bound router answers a read by id. */
    @Test
    public void routerAnswersOverMqtt() throws Exception {
        router = new RouterStandIn("OID-M", "127.0.0.2");
        router.bindPhone(ZTERouterSDK.getM_MobileDevInfo().getUUID());
        // The router listens on the same topic that the phone's session is created for below.
        router.startMqtt(broker, RouterTests.tls(app), "router/OID-M");
        String session = connect("OID-M", "router/OID-M");

        CPEDevice device = new CPEDevice(new ZBindDevInfo("OID-M", "router/OID-M", "", "key", broker));
        device.setBind(true);
        CPEManage.getInstance().setCurrentCPEDevice(device);
        // Reads Status under Device.Detect; the answer comes back to handler, and the router
        // replies with "1".
        device.callGetParmMethod(Collections.singletonMap("Device.Detect", Collections.singletonList("Status")), handler);
        RouterTests.await(() -> result.get() != null, 30000);

        ZNetResult r = result.get();
        assertEquals(ZNetResult.RESULT_TYPE.RESULT_OK, r.resultTpe);
        assertEquals(SmartAPI.SEND_TYPE.SEND_MQTT, r.getSendType());
        assertEquals(session, r.getMqttSessionId());
        assertEquals("1", ZGetParmResponse.parseResponse(r.response).getInstParmList().get("Device.Detect").get("Status"));
        assertTrue(device.isOnline());
    }

    /** No router answers on the topic: the timeout scan reports a timeout and the device goes offline. */
    @Test
    public void unansweredMessageTimesOut() throws Exception {
        connect("OID-N", "router/OID-N");
        CPEDevice device = new CPEDevice(new ZBindDevInfo("OID-N", "router/OID-N", "", "key", broker));
        // Set online first, so that the final check shows the timeout is what took the device
        // offline.
        device.setOnline(true);
        CPEManage.getInstance().setCurrentCPEDevice(device);
        device.callSetParmMethod(new JSONArray(), handler, 1, false, false);
        RouterTests.await(() -> result.get() != null, 30000);

        assertEquals(ZNetResult.RESULT_TYPE.RESULT_TIMEOUT, result.get().resultTpe);
        assertFalse(device.isOnline());
    }

    /** The broker drops the session (another client took its id): the client connects again and resubscribes. */
    @Test
    public void lostSessionReconnects() throws Exception {
        String session = connect("OID-R", "router/OID-R");
        MQTTClient client = NetUtils.mqttService.getMQTTClient(session);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(RouterTests.tls(app));
        options.setHttpsHostnameVerificationEnabled(false);
        // Connecting with the session as client id makes the broker drop the existing client with
        // that id, as MQTT requires.
        MqttAsyncClient intruder = new MqttAsyncClient("ssl://" + broker, session, new MemoryPersistence());
        intruder.connect(options).waitForCompletion(30000);
        // the client is down before its connection-lost callback schedules the reconnect, whose 10 s are skipped
        RouterTests.await(() -> !client.isConnected() && client.handler.hasCallbacks(client.connectRunnable), 30000);

        // Ten seconds covers the largest first retry delay, which is drawn from 1 to 10 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // A second connect report shows the scheduled retry ran.
        RouterTests.await(() -> connected.size() == 2 && client.isConnected(), 30000);
        String uuid = ZTERouterSDK.getM_MobileDevInfo().getUUID();
        RouterTests.await(() -> Boolean.TRUE.equals(client.subscriptions.get(uuid)), 30000);
        intruder.close(true);
    }

    /** Reconnect delays: five random ones of 1 to 10 s, then doubling up to two minutes. */
    @Test
    public void retryDelayBacksOff() {
        // Only nextRetryDelay is used, so the other arguments stay null and the client is never
        // connected.
        MQTTClient client = new MQTTClient(broker, "s", "t", null, null, null);
        for (int i = 0; i < 5; i++) {
            int d = client.nextRetryDelay();
            assertTrue(d >= 1 && d <= 10);
        }
        // Worked case: if the fifth delay is 7, the next are 14, 28, 56, 112, then 120 four times.
        // Even a start of 1 reaches 120 by the seventh doubling, so eight steps end at the cap.
        int last = client.retryDelay;
        for (int i = 0; i < 8; i++) {
            assertEquals(Math.min(last * 2, 120), client.nextRetryDelay());
            last = client.retryDelay;
        }
        assertEquals(120, last);
    }
}
