/*
 * Runs the device cards RouterHost and ScpHost against a CloudServer started by CloudTests. setUp
 * signs in, fetches server info and registers model K549 with a shade feature of 1. card sets a
 * host's oid, odm and access type and counts data update callbacks in updates. In each flow the
 * first dataReflash fills in the URL and a second one loads the device data into the reside user
 * data. The tests cover that, shade control, a router without the new-page query, failure and
 * stale replies.
 */
package com.welvitor.homecare.entity.DevHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import lib.zte.homecare.CloudTests;
import lib.zte.homecare.entity.DevData.Camera.Camera;
import lib.zte.homecare.entity.DevData.Router.Router;
import lib.zte.homecare.server.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device cards poll their state through HttpAdapterManger until their data is ready. */
@RunWith(RobolectricTestRunner.class)
public class DevHostTest {
    private CloudServer server;
    /**
     * A new test instance starts this at 0, so updates > 0 counts only callbacks from the current
     * test.
     */
    private int updates;

    @Before
    public void setUp() throws Exception {
        server = CloudTests.startServer();
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        CloudTests.fetchServerInfo();
        JsonObject features = new JsonObject();
        features.addProperty("shade", 1);
        JsonObject model = new JsonObject();
        model.addProperty("_id", "K549");
        model.add("features", features);
        // The model is stored in server.models under its own _id, K549.
        server.models.put("K549", model);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends DevHost> T card(T host, String oid, String odm, String accessType) {
        host.setOid(oid);
        host.setOdm(odm);
        host.setAccessType(accessType);
        // The finished flag is ignored; any callback counts as an update.
        host.setDataUpdateCallback(finished -> updates++);
        return host;
    }

    @Test
    public void routerCardFetchesItsUrlThenItsRouterAndNewPageFlag() {
        RouterHost router = card(new RouterHost(), CloudTests.ROUTER, "5", AccessProtocolTypes.FM_ROUTER1);
        router.dataReflash();
        // The URL has to arrive before the second dataReflash, which loads the router data.
        CloudTests.waitFor(() -> router.getUrl() != null);
        assertEquals("Living room router", router.getName());
        router.dataReflash();
        CloudTests.waitFor(() -> router.getResideMenuState() == ResideMenuState.RESIDE_MENU_STATE_OK);
        Router data = (Router) router.getResideUserData();
        assertEquals("R9000", data.getType());
        // The router data must report type R9000 and a new-page flag of TRUE, and the card must be
        // ONLINE and manageable.
        assertEquals(Boolean.TRUE, data.getNewRouter());
        assertEquals(DevHost.ONLINE, router.getDevState());
        assertTrue(router.canManageDevice());
        assertTrue(updates > 0);
    }

    @Test
    public void cameraCardGetsHostInfoAndCapabilityAndSwitchesItsShade() {
        ScpHost camera = card(new ScpHost(), CloudTests.CAMERA, "1", AccessProtocolTypes.FM_CAMERA1);
        camera.dataReflash();
        CloudTests.waitFor(() -> camera.getUrl() != null);
        camera.dataReflash();
        // The wait needs the capability as well as the OK menu state, because isSupportShade is
        // checked right after.
        CloudTests.waitFor(() -> camera.hasGetCapAbility && camera.getResideMenuState() == ResideMenuState.RESIDE_MENU_STATE_OK);
        Camera data = (Camera) camera.getResideUserData();
        assertEquals("C1.4", data.getCameraState().getFwversion());
        assertTrue(camera.isSupportShade());
        assertTrue(camera.canManageDevice());
        assertEquals(3, camera.getDevState());

        camera.controlCamera(true);
        // inControl turns false once the request ends. The server's device then has shade set and
        // the card reports it too.
        CloudTests.waitFor(() -> !camera.inControl);
        assertTrue(server.devices.get(CloudTests.CAMERA).shade);
        assertTrue(camera.isShade());

        // asking again for the state it is in keeps it
        camera.controlCamera(true);
        CloudTests.waitFor(() -> !camera.inControl);
        assertTrue(server.devices.get(CloudTests.CAMERA).shade);
    }

    @Test
    public void aRouterThatSkipsTheNewPageQueryCanBeManaged() {
        // Adds a second router for the signed-in user with its own oid, name, model and protocol
        // string.
        server.addDevice(CloudTests.USER, "RT-PRO", "5", "Study router", "MC888 Pro", "FM-Router1.0");
        RouterHost router = card(new RouterHost(), "RT-PRO", "5", AccessProtocolTypes.FM_ROUTER1);
        router.dataReflash();
        CloudTests.waitFor(() -> router.getUrl() != null);
        router.dataReflash();
        // Waiting only for the reside data to be present, without checking the menu state, is
        // enough for this router.
        CloudTests.waitFor(() -> router.getResideUserData() != null);
        assertTrue(router.canManageDevice());
    }

    @Test
    public void aFailedRequestEndsTheCycleAndAStaleReplyIsIgnored() throws Exception {
        RouterHost unknown = card(new RouterHost(), "RT-NOT-MINE", "5", AccessProtocolTypes.FM_ROUTER1);
        unknown.dataReflash();
        // An oid the server does not hold for the user makes the request fail. The error count
        // rises, the state for the current step is false and the menu state becomes FAILT.
        CloudTests.waitFor(() -> unknown.getErrorTimes() > 0);
        assertFalse(unknown.getDevState(unknown.getRequestStep()));
        assertEquals(ResideMenuState.RESIDE_MENU_STATE_FAILT, unknown.getResideMenuState());

        // a reply tagged with the step before cancel() no longer counts
        RouterHost router = card(new RouterHost(), CloudTests.ROUTER, "5", AccessProtocolTypes.FM_ROUTER1);
        // After cancel, a reply tagged host-info0 leaves the URL null while host-info1 sets it, so
        // the trailing digit must match the card's current request step.
        router.cancel();
        router.onSuccess("/api/host-info0", new JSONObject("{\"result\":{\"oid\":\"" + CloudTests.ROUTER + "\",\"url\":\"http://x\"}}"));
        assertEquals(null, router.getUrl());
        router.onSuccess("/api/host-info1", new JSONObject("{\"result\":{\"oid\":\"" + CloudTests.ROUTER + "\",\"url\":\"http://x\"}}"));
        assertEquals("http://x", router.getUrl());
    }
}
