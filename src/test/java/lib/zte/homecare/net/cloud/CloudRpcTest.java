/*
 * Exercises CloudRpc's Retrofit services against the local server with a signed-in user. It covers
 * linkage add, query, delete and record lookup; scene add, run and member listing; home-host
 * document put and get; and the failures caused by an expired token. Every call runs synchronously
 * with onSync except one onAsync call, whose callback is awaited through the main looper. setUp
 * signs in and clears the account-error flag before it builds CloudRpc.
 */
package lib.zte.homecare.net.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import lib.zte.homecare.CloudTests;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.cloud.CloudAnswerAsync;
import lib.zte.homecare.entity.cloud.CloudAnswerSync;
import lib.zte.homecare.entity.cloud.CloudError;
import lib.zte.homecare.entity.linkage.Linkage;
import lib.zte.homecare.entity.scene.SceneMember;
import lib.zte.homecare.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Retrofit RPC services (linkages, scenes, home-host documents) and their errors. */
@RunWith(RobolectricTestRunner.class)
public class CloudRpcTest {
    private CloudServer server;
    private CloudRpc rpc;

    @Before
    public void setUp() throws Exception {
        server = CloudTests.startServer();
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        // Cleared so that each test starts with the account-error flag off.
        ZTEHomecareSDK.setAccountError(false);
        // The base url ends in a slash, as Retrofit needs for resolving relative endpoint paths.
        rpc = new CloudRpc(server.url() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkagesScenesAndDocumentsRoundTrip() {
        Linkage linkage = new Linkage();
        linkage.name = "door opens, light on";
        CloudAnswerSync added = rpc.linkageAPI.add(linkage).onSync();
        assertTrue(added.isSucc());
        // The new linkage's id comes back in the answer's content and keys the delete and get
        // calls below.
        String id = added.getContent().get("id").getAsString();
        assertEquals(1, rpc.linkageAPI.query().onSync().getContent().get("total").getAsInt());
        assertTrue(rpc.linkageAPI.del(id).onSync().isSucc());
        // Once the linkage is deleted, a get answers with an error whose code is 404, not an empty
        // success.
        assertEquals(404, rpc.linkageAPI.get(id).onSync().getError().getCode());

        // the trigger records come back for the locks asked and no others
        for (String mac : new String[]{"02:00:00:00:0A:01", "02:00:00:00:0A:02", "02:00:00:00:0A:03"}) {
            Linkage lock = new Linkage();
            lock.name = "lock " + mac + " opens, light on";
            lock.trigger = new JsonObject();
            lock.trigger.addProperty("mac", mac);
            assertTrue(rpc.linkageAPI.add(lock).onSync().isSucc());
        }
        // Asks for locks 01 and 03 only, so the record for 02 must be left out: the total is 2 and
        // each mac ends in 1 or 3.
        JsonObject records = rpc.linkageAPI.queryRecord(Arrays.asList("02:00:00:00:0A:01", "02:00:00:00:0A:03")).onSync().getContent();
        assertEquals(2, records.get("total").getAsInt());
        for (int i = 0; i < 2; i++) {
            String mac = records.getAsJsonArray("list").get(i).getAsJsonObject().getAsJsonObject("trigger").get("mac").getAsString();
            assertTrue(mac, mac.endsWith("1") || mac.endsWith("3"));
        }

        SceneMember member = new SceneMember();
        member.oid = CloudTests.ROUTER;
        member.method = "wifi.off";
        // A one-member scene that turns the router's wifi off, so running it reports one member
        // executed.
        String scene = rpc.sceneAPI.add("night", Collections.singletonList(member)).onSync().getContent().get("id").getAsString();
        assertEquals(1, rpc.sceneAPI.execute(scene).onSync().getContent().get("executed").getAsInt());
        assertEquals(CloudTests.ROUTER, rpc.sceneAPI.queryMembers(scene).onSync().getContent()
                .getAsJsonArray("sceneMembers").get(0).getAsJsonObject().get("oid").getAsString());

        JsonObject doc = new JsonObject();
        doc.addProperty("mode", "away");
        // The put's answer is not checked; the get by the same path that follows shows the
        // document was stored.
        rpc.homeHostAPI.operatePut("homehost/h1/mode", doc).onSync();
        assertEquals("away", rpc.homeHostAPI.operateGet("homehost/h1/mode").onSync().getContent().get("mode").getAsString());
    }

    @Test
    public void anExpiredSessionFailsBothWaysAndTellsTheGlobalListenerOnce() {
        AtomicInteger told = new AtomicInteger();
        // Counts every call of the global error listener, to show that the two failing requests
        // below reach it only once.
        ZTEHomecareSDK.setErrorListener((url, code, msg) -> told.incrementAndGet());
        // Expiring the user's tokens on the server makes the next calls fail with 9101, the code
        // that both the sync and async paths must report.
        server.expireTokens(CloudTests.USER);
        CloudAnswerSync sync = rpc.sceneAPI.query().onSync();
        assertFalse(sync.isSucc());
        assertEquals(9101, sync.getError().getCode());
        CloudError[] async = new CloudError[1];
        rpc.sceneAPI.query().onAsync(new CloudRpcCallback() {
            @Override
            public void onSucc(CloudAnswerAsync succ) {
            }

            @Override
            public void onFail(CloudError fail) {
                async[0] = fail;
            }
        });
        // The async failure is delivered through the main looper, and waiting here runs that
        // looper.
        CloudTests.waitFor(() -> async[0] != null);
        assertEquals(9101, async[0].getCode());
        // Two calls failed but the listener was called once.
        assertEquals(1, told.get());
    }
}
