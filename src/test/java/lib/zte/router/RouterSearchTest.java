/*
 * Checks router discovery over UDP on the loopback network, where two RouterStandIn routers, one
 * marked encrypted, answer searches sent to the loopback broadcast address. One test drives
 * RouterSearchTask through a MessageData handler and checks that each router is listed once with
 * its address, encryption and host name. Two more tests bind the search port themselves through
 * answerWithThenOidC. They answer the search first with a bad reply and then with a third router,
 * and check that DeviceSearchTask and the callback form of RouterSearchTask still list that later
 * router.
 */
package lib.zte.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvitor.homecare.smartrouter.bussiness.MessageData;
import com.welvitor.homecare.smartrouter.bussiness.RouterSearchTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lib.zte.router.net.ZTE_Message;
import lib.zte.router.net.udp.DeviceSearchTask;
import lib.zte.router.util.ZNetResult;

import org.json.JSONArray;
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
public class RouterSearchTest {

    RouterStandIn first;
    RouterStandIn second;

    @Before
    public void twoRouters() throws Exception {
        ZTERouterSDK.init(RuntimeEnvironment.getApplication(), null);
        // the search stays on this machine: loopback's broadcast address
        ZTERouterSDK.setSearchAddress("127.255.255.255");
        first = new RouterStandIn("OID-A", "127.0.0.2").start(0);
        second = new RouterStandIn("OID-B", "127.0.0.3").start(0);
        // Marks this router encrypted; its search reply is expected to carry Encryption "1".
        second.encrypted = true;
    }

    @After
    public void close() {
        first.close();
        second.close();
    }

    /**
     * Indexes the found routers by Oid; a duplicate Oid overwrites the earlier entry, which is why
     * the first test compares the map's size with the list's length.
     */
    static Map<String, JSONObject> byOid(JSONArray list) throws Exception {
        Map<String, JSONObject> found = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            found.put(list.getJSONObject(i).getString("Oid"), list.getJSONObject(i));
        }
        return found;
    }

    /** The search that NAS runs lists both routers once each, with their addresses. */
    @Test
    public void routerSearchTaskListsBothRouters() throws Exception {
        AtomicReference<Message> got = new AtomicReference<>();
        MessageData data = new MessageData();
        data.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            // Copied because the looper recycles a message once its handler returns, which would
            // clear what and obj before the test reads them.
            got.set(Message.obtain(msg));
            return true;
        }));
        data.setTryTimes(2);
        data.setType(1);
        new RouterSearchTask().execute(data);
        // The handler runs on the main looper, which RouterTests.await keeps turning; without that
        // the result would never be delivered.
        RouterTests.await(() -> got.get() != null, 30000);

        assertEquals(1, got.get().what);
        Map<String, JSONObject> found = byOid((JSONArray) got.get().obj);
        assertEquals("127.0.0.2", found.get("OID-A").getString("ipAddress"));
        assertEquals("127.0.0.3", found.get("OID-B").getString("ipAddress"));
        assertEquals("1", found.get("OID-B").getString("Encryption"));
        assertEquals("Router-OID-A", found.get("OID-A").getString("Hostname"));
        // Equal sizes mean no router was listed twice.
        assertEquals(((JSONArray) got.get().obj).length(), found.size());
    }

    /** A reply that is no JSON does not end the listening: a router answering after it is still listed. */
    @Test
    public void deviceSearchTaskSkipsAReplyThatIsNoJson() throws Exception {
        // MulticastSocket turns on address reuse before binding, so this socket can take the
        // search port beside other listeners and see the search the task sends.
        try (MulticastSocket network = new MulticastSocket(RouterStandIn.SEARCH_PORT)) {
            answerWithThenOidC(network, "not json");
            AtomicReference<ZNetResult> got = new AtomicReference<>();
            Handler handler = new Handler(Looper.getMainLooper(), msg -> {
                got.set((ZNetResult) msg.obj);
                return true;
            });
            new DeviceSearchTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new ZTE_Message(handler, 2));
            RouterTests.await(() -> got.get() != null, 30000);

            assertEquals(ZNetResult.RESULT_TYPE.RESULT_OK, got.get().resultTpe);
            Map<String, JSONObject> found = byOid(got.get().response.getJSONArray("result"));
            // OID-C is only sent after the bad reply, so its presence shows the listening went on
            // past it.
            assertTrue(found.containsKey("OID-A") && found.containsKey("OID-B") && found.containsKey("OID-C"));
        }
    }

    /** A reply whose result is no device object does not end the listening: a router answering after it is still listed. */
    @Test
    public void routerSearchTaskKeepsListeningAfterAReplyWithoutADevice() throws Exception {
        try (MulticastSocket network = new MulticastSocket(RouterStandIn.SEARCH_PORT)) {
            answerWithThenOidC(network, "{\"id\":\"0\",\"result\":\"busy\"}");
            AtomicReference<JSONArray> got = new AtomicReference<>();
            new RouterSearchTask(got::set).execute();
            RouterTests.await(() -> got.get() != null, 30000);

            assertTrue(got.get().toString().contains("OID-C"));
        }
    }

    /** Answers the next search with the given reply from 127.0.0.4, then with router OID-C from 127.0.0.5. */
    private static void answerWithThenOidC(MulticastSocket network, String first) throws Exception {
        // Built before the thread starts, so a failing searchReply fails the test instead of
        // ending unseen inside the thread.
        JSONObject late = new JSONObject().put("result", new RouterStandIn("OID-C", "127.0.0.5").searchReply());
        new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                // Waits for the search itself, so both replies go out only once the searcher is
                // sending, and p then holds the searcher's address.
                network.receive(p);
                send(first, "127.0.0.4", p);
                // Sent after the first reply and from its own address, so the searcher meets the
                // bad reply first.
                send(late.toString(), "127.0.0.5", p);
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Sends from the given loopback address on a free port, so the reply's source is that address,
     * and aims at the searcher's host on REPLY_PORT rather than the port the search came from.
     */
    static void send(String text, String from, DatagramPacket to) throws Exception {
        byte[] data = text.getBytes();
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(from, 0))) {
            out.send(new DatagramPacket(data, data.length, to.getAddress(), RouterStandIn.REPLY_PORT));
        }
    }
}
