/*
 * Tests the OssxRequest calls, and the reply handling under them, against the local server. It
 * covers sign-in with a wrong and a right password, listing hosts, and moving the router between
 * rooms of a new home. It also covers sharing the camera with the second account, an expired
 * token, firmware upgrade commands, and calls to the hosts named by server info. Finally it checks
 * how reply codes, HTTP failures and retries are delivered. Each call hands a fresh Reply to the
 * request and waits on the main looper for it, and tests that reach the server-info hosts sign in
 * and fetch server info first.
 */
package lib.zte.homecare.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import lib.zte.homecare.CloudTests;
import lib.zte.homecare.CloudTests.Reply;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.okhttp.HomecareRequest.AdvRequest;
import lib.zte.homecare.okhttp.HomecareRequest.CapabilityRequest;
import lib.zte.homecare.okhttp.HomecareRequest.Diagnostics;
import lib.zte.homecare.okhttp.HomecareRequest.Discoveryrequest;
import lib.zte.homecare.okhttp.HomecareRequest.OssxRequest;
import lib.zte.homecare.server.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account, devices, sharing and commands through BaseRequest and ResponseHandler. */
@RunWith(RobolectricTestRunner.class)
public class OssxRequestTest {
    private CloudServer server;
    private final OssxRequest ossx = OssxRequest.getInstence();

    @Before
    public void setUp() throws Exception {
        server = CloudTests.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Reply call(java.util.function.Consumer<Reply> send) {
        Reply r = new Reply();
        send.accept(r);
        return r.await();
    }

    @Test
    public void signInListsTheTwoDevicesAndSharesOne() throws Exception {
        // A wrong password fails without storing a token, so the token stays the empty string that
        // resetResource left.
        Reply wrong = call(r -> ossx.oauth(CloudTests.USER, "not-it", new ZResponse("/oauth/token", r)));
        assertFalse(wrong.ok);
        assertEquals("", ZTEHomecareSDK.getAccessToken());

        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        assertFalse(ZTEHomecareSDK.getAccessToken().isEmpty());
        // The uid is read from the sign-in info that the SDK kept after signing in.
        String uid = ZTEHomecareSDK.getSigninfo().getUser().getUid();
        JSONArray hosts = call(r -> ossx.listHostsApp(uid, new ZResponse("/api/app/list-hosts", 1, r))).result().getJSONArray("hosts");
        // Both devices that startServer gave the user, the router and the camera, are listed.
        assertEquals(2, hosts.length());

        // the router moves to a room of a new home, to another room and back
        String home = call(r -> ossx.createHome("Home", new ZResponse(OssxRequest.CreateHomeUrl, 1, r))).result().getString("homeId");
        String living = call(r -> ossx.createRoom("Living", home, new ZResponse(OssxRequest.CreateRoomUrl, 1, r))).result().getString("roomId");
        String study = call(r -> ossx.createRoom("Study", home, new ZResponse(OssxRequest.CreateRoomUrl, 1, r))).result().getString("roomId");
        // Moving the router to living, then study, then back to living checks that after each move
        // it is the only device in the room it was moved to.
        for (String room : new String[]{living, study, living}) {
            assertTrue(call(r -> ossx.setHomeRoom(CloudTests.ROUTER, "5", home, room, new ZResponse(OssxRequest.SetHomeRoom, 1, r))).ok);
            JSONArray inRoom = call(r -> ossx.getDeviceByHomeAndRoom(home, room,
                    new ZResponse(OssxRequest.GetHomeDeviceListUrl, 1, r))).result().getJSONArray("hosts");
            assertEquals(1, inRoom.length());
            assertEquals(CloudTests.ROUTER, inRoom.getJSONObject(0).getString("oid"));
        }
        // The router ended in living, so study now lists no devices: the last move took the router
        // out of study.
        assertEquals(0, call(r -> ossx.getDeviceByHomeAndRoom(home, study, new ZResponse(OssxRequest.GetHomeDeviceListUrl, 1, r)))
                .result().getJSONArray("hosts").length());

        // The invitation's messageId is what the friend needs to accept the share.
        String messageId = call(r -> ossx.getShareCarmerInvitaionV2(CloudTests.CAMERA, "1", CloudTests.FRIEND,
                new ZResponse("/api/share-device/share", 1, r))).result().getString("messageId");
        // Signing in as the friend replaces the user's session, so the accept and the list below
        // are made as the friend.
        CloudTests.signIn(CloudTests.FRIEND, "bob-pass");
        assertTrue(call(r -> ossx.shareDevice(messageId, CloudTests.CAMERA, 1, 1, 0, new ZResponse("/api/share-device/accept", 1, r))).ok);
        JSONArray shared = call(r -> ossx.listHostsApp("", new ZResponse("/api/app/list-hosts", 1, r))).result().getJSONArray("hosts");
        assertEquals(1, shared.length());
        assertEquals(CloudTests.CAMERA, shared.getJSONObject(0).getString("oid"));
        // The friend sees only the camera, and it is flagged as shared.
        assertTrue(shared.getJSONObject(0).getBoolean("share"));
    }

    @Test
    public void anExpiredTokenResetsTheSessionAndReachesTheGlobalListener() {
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        AtomicInteger global = new AtomicInteger();
        // Keeps the last code the global listener received.
        ZTEHomecareSDK.setErrorListener((url, code, msg) -> global.set(code));
        server.expireTokens(CloudTests.USER);
        Reply r = call(x -> ossx.getHomeList(new ZResponse("/api/home-manage/query-list", x)));
        assertEquals(9101, r.code);
        assertEquals(9101, global.get());
        // Besides failing with 9101, the expired token clears both the stored token and the
        // sign-in info.
        assertEquals("", ZTEHomecareSDK.getAccessToken());
        assertEquals(null, ZTEHomecareSDK.getSigninfo());
    }

    @Test
    public void upgradeCommandAndServiceCallsReachTheirHosts() throws Exception {
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        // Server info names the hosts that the discovery, ad and diagnostics calls below are sent
        // to.
        call(r -> ossx.getServerInfo(new ZResponse("/api/server-info", r)));
        assertTrue(call(r -> ossx.postUpgradeCmd(Collections.singletonMap(CloudTests.ROUTER, "V3.0"),
                new ZResponse(OssxRequest.PostUpgradeCMD, 1, r))).ok);
        JSONObject state = call(r -> ossx.getUpgradeCmdResult(Collections.singletonList(CloudTests.ROUTER),
                new ZResponse(OssxRequest.PostUpgradeCmdResult, 1, r))).result().getJSONArray("list").getJSONObject(0);
        // Right after the command, the router reports that it is upgrading to the requested V3.0.
        assertEquals("upgrading", state.getString("state"));
        assertEquals("V3.0", state.getString("newVersion"));

        // discovery, ad statistics and diagnostics go to the hosts that server-info named
        assertNotNull(call(r -> Discoveryrequest.getInstence().getDiscovery(new ZResponse("/api/v1/marketall", 1, r))).result());
        call(r -> new AdvRequest().sendAdvState("banner", "", 1, true, "", new ZResponse("/api/ad-stat/v1/report", r)));
        // The ad statistics call is checked on the server side, through the one report it
        // recorded.
        assertEquals(1, server.reports.size());
        call(r -> Diagnostics.getInstance().SetdiagEnable(CloudTests.ROUTER, "1", new ZResponse("/api/v3/set-diag-enable", r)));
        assertEquals("1", call(r -> Diagnostics.getInstance().GetDiagChanStatus(CloudTests.ROUTER, "",
                new ZResponse("/api/v3/get-diag-chan-status", 1, r))).result().getString("enable"));
    }

    @Test
    public void replyCodesFollowTheEnvelopeRules() {
        // 1000 (user exists) is delivered as a success
        assertTrue(call(r -> ossx.signupMobile(CloudTests.USER, "1234", "x", new ZResponse("/api/signup-mobile", r))).ok);
        // an HTTP failure is -1; the retry interceptor re-sends a failed request
        AtomicInteger hits = new AtomicInteger();
        // Fails the first two requests and answers the third, so the call succeeds only if the
        // client re-sends at least twice.
        server.on("GET", "/flaky", req -> {
            if (hits.incrementAndGet() < 3) throw new IllegalStateException("busy");
            return null;
        });
        assertTrue(call(r -> ossx.sendGetRequest(server.url() + "/flaky?", new ResponseHandler(new ZResponse("/flaky", r)))).ok);
        // Three hits in all: two failures, then the success.
        assertEquals(3, hits.get());
        // A path with no handler on the server fails over HTTP, and the failure comes back as code
        // -1.
        assertEquals(-1, call(r -> ossx.sendGetRequest(server.url() + "/nothing?", new ResponseHandler(new ZResponse("/nothing", r)))).code);
        // a request after sign-in carries the new token in its header, not the one of its creation
        CapabilityRequest capability = CapabilityRequest.getInstence();
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        // An empty model record for K549 is enough for the capability reply to be parsed into a
        // CameraModel of that type.
        server.models.put("K549", new com.google.gson.JsonObject());
        // Fetched again after the new sign-in so that the capability call's host comes from server
        // info.
        call(r -> ossx.getServerInfo(new ZResponse("/api/server-info", r)));
        Reply model = call(r -> capability.getDevCapability("K549", "C1.4", new ZResponse("/api/ability", r)));
        assertTrue(model.ok);
        assertEquals("K549", ((lib.zte.homecare.entity.DevData.Camera.CameraModel) model.data).getType());
    }
}
