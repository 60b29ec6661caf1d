/*
 * Sends commands through CPEDevice to RouterStandIn routers over TCP. Two routers, plain and AES,
 * listen on one TCP port number at two loopback addresses, and the static CPEDevice port is set to
 * it. Each command gets a handler from the router work thread whose callback stores the ZNetResult
 * in result, and await takes it back out. Tests cover a parameter read, an agent message over AES,
 * a refusal copied to the error handler, an address nobody listens on, and a server that closes
 * without answering.
 */
package lib.zte.router.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lib.zte.router.RouterTests;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.util.ZCallback;
import lib.zte.router.util.ZGetParmResponse;
import lib.zte.router.util.ZNetResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CPEDeviceTest {

    RouterStandIn plain;
    RouterStandIn aes;
    /**
     * Written from the work thread's callback and read by the test; await clears it, so each await
     * waits for the next result.
     */
    final AtomicReference<ZNetResult> result = new AtomicReference<>();
    Handler handler;

    @Before
    public void routers() throws Exception {
        ZTERouterSDK.init(RuntimeEnvironment.getApplication(), null);
        plain = new RouterStandIn("OID-A", "127.0.0.2").start(0);
        aes = new RouterStandIn("OID-B", "127.0.0.3");
        aes.encrypted = true;
        // Started on plain's TCP port, so the one CPEDevice port reaches either router by address
        // alone.
        aes.start(plain.getTcpPort());
        CPEDevice.setPort(plain.getTcpPort());
        handler = RouterTests.workThread().getMyHandler(new ZCallback() {
            @Override
            public void handleMessage(ZNetResult r) {
                result.set(r);
            }
        });
    }

    @After
    public void close() {
        plain.close();
        aes.close();
        // The error handler is static, so it is cleared to keep it from reaching later tests.
        ZCallback.unSetOnErrorCallbackHandler();
    }

    /** A router as the search found it: in the LAN at its address. */
    static CPEDevice found(RouterStandIn router) throws Exception {
        JSONObject r = router.searchReply();
        CPEDevice device = new CPEDevice(r.getString("Oid"), r.getString("Hostname"), r.getString("ModelName"),
                router.ip, r.getString("Cookie"), r.getString("SoftwareVersion"), r.getString("Encryption"), r.getString("Status"));
        device.setInLAN(true);
        return device;
    }

    ZNetResult await() throws Exception {
        RouterTests.await(() -> result.get() != null, 30000);
        return result.getAndSet(null);
    }

    /** A parameter read goes over plain TCP and its answer comes back parsed, under the message's id. */
    @Test
    public void getParmOverTcp() throws Exception {
        found(plain).callGetParmMethod(Collections.singletonMap("Device.Detect", Arrays.asList("Status", "Type")), handler);
        ZNetResult r = await();

        assertEquals(ZNetResult.RESULT_TYPE.RESULT_OK, r.resultTpe);
        assertEquals(SmartAPI.SEND_TYPE.SEND_TCP, r.getSendType());
        // The result's id must equal the id of the first request the router received.
        assertEquals(Integer.parseInt(plain.received.get(0).getString("id")), r.getId());
        Map<String, String> detect = ZGetParmResponse.parseResponse(r.response).getInstParmList().get("Device.Detect");
        assertEquals("1", detect.get("Status"));
    }

    /** An encrypted router is reached over AES TCP; the caller's id comes back with the agent's reply. */
    @Test
    public void agentMessageOverAesTcp() throws Exception {
        // The agent answers SET_UPLOAD_NOTIFY with the length of MediaUploadList, here 2 from the
        // two empty objects.
        aes.agents.put("SET_UPLOAD_NOTIFY", p -> new JSONObject().put("Count", p.getJSONArray("MediaUploadList").length()));
        JSONObject parameter = new JSONObject().put("CmdType", "SET_UPLOAD_NOTIFY")
                .put("MediaUploadList", new org.json.JSONArray().put(new JSONObject()).put(new JSONObject()));
        JSONObject data = new JSONObject().put("request", new JSONObject().put("parameter", parameter));
        found(aes).sendRNDeviceMessage(77, "FttrAgent", data, handler);
        ZNetResult r = await();

        assertEquals(ZNetResult.RESULT_TYPE.RESULT_OK, r.resultTpe);
        assertEquals(77, r.getId());
        JSONObject reply = r.response.getJSONObject("reply");
        assertEquals("0", reply.getString("errCode"));
        // The reply's result arrives as a JSON string and is parsed a second time.
        assertEquals(2, new JSONObject(reply.getString("result")).getInt("Count"));
        assertEquals("FttrAgent", aes.received.get(0).getString("method"));
    }

    /** A command the router refuses carries its error, and ZCallback copies it to the error handler. */
    @Test
    public void refusedCommandReachesTheErrorHandler() throws Exception {
        AtomicReference<Object> copied = new AtomicReference<>();
        ZCallback.setOnErrorCallbackHandler(new Handler(Looper.getMainLooper(), msg -> {
            copied.set(msg.obj);
            return true;
        }));
        Map<String, Map<String, String>> set = new HashMap<>();
        set.put("Device.NoSuchThing", Collections.singletonMap("Enable", "1"));
        found(plain).callSetParmMethod(set, handler);
        ZNetResult r = await();

        // The exchange itself succeeded; the refusal rides inside the response as the router's
        // error code.
        assertEquals(ZNetResult.RESULT_TYPE.RESULT_OK, r.resultTpe);
        assertEquals(String.valueOf(RouterStandIn.ERR_NO_OBJECT), r.getZResponse().getError().getCode());
        // The copy is posted to the main looper, so it needs its own wait after the result
        // arrives.
        RouterTests.await(() -> copied.get() != null, 30000);
        assertSame(r, copied.get());
    }

    /** Nothing listens at the router's address: the handler hears a connect error. */
    @Test
    public void unreachableRouterGivesConnectError() throws Exception {
        CPEDevice gone = found(plain);
        // Nothing is bound at this address, so the connect fails.
        gone.setCPEAddress("127.0.0.9");
        gone.callGetParmMethod(Collections.singletonMap("Device.Detect", Arrays.asList("Status")), handler);
        ZNetResult r = await();

        assertEquals(ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR, r.resultTpe);
    }

    /** A router that ends the connection without answering: plain and AES TCP both hear a failure, not an empty OK. */
    @Test
    public void connectionEndedWithoutAnAnswerIsNoSuccess() throws Exception {
        // A server on the routers' port number at another loopback address, with a backlog of 2.
        try (ServerSocket silent = new ServerSocket(plain.getTcpPort(), 2, InetAddress.getByName("127.0.0.10"))) {
            new Thread(() -> {
                try {
                    // Loops until closing the socket at the end of the try makes accept throw,
                    // which ends the thread.
                    while (true) {
                        try (Socket s = silent.accept()) {
                            // Ends its output at once, then reads until the client closes, so the
                            // client meets end of stream.
                            s.shutdownOutput();
                            while (s.getInputStream().read() >= 0) {
                            }
                        }
                    }
                } catch (IOException closed) {
                }
            }).start();
            for (RouterStandIn router : Arrays.asList(plain, aes)) {
                CPEDevice device = found(router);
                // The same address for both routers, so plain and AES TCP each meet the silent
                // server.
                device.setCPEAddress("127.0.0.10");
                device.callGetParmMethod(Collections.singletonMap("Device.Detect", Arrays.asList("Status")), handler);
                ZNetResult r = await();

                assertNotEquals(ZNetResult.RESULT_TYPE.RESULT_OK, r.resultTpe);
                assertNull(r.response);
            }
        }
    }
}
