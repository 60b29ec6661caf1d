/*
 * Checks the SDK state that the application sets up and the calls that change it. It covers init
 * running with the test application, the user-agent format and the default server info. It also
 * covers which host strings changeServerHost accepts, that fetching server info rewrites its urls
 * to the local server, and that resetResource clears the access token.
 */
package lib.zte.homecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import lib.zte.homecare.entity.ServerInfo;
import lib.zte.homecare.okhttp.HomecareRequest.OssxRequest;
import lib.zte.homecare.okhttp.ServerAPI;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK as the Application starts it, its host setting, server info and token. */
@RunWith(RobolectricTestRunner.class)
public class ZTEHomecareSDKTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // startServer has already pointed the SDK at the local server, which the host assertions
        // below compare against.
        server = CloudTests.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void applicationStartsTheSdkAndServerInfoMovesItToTheCloud() {
        // BaseApp.onCreate ran ZTEHomecareSDK.init
        assertSame(RuntimeEnvironment.getApplication(), ZTEHomecareSDK.getContext());
        assertTrue(ZTEHomecareSDK.getUserAgent().startsWith("Homecare/"));
        assertTrue(ZTEHomecareSDK.getUserAgent().contains(";Android "));
        // defaults come from R.raw.serverinfo until the cloud sends its own
        assertEquals("https://cloud.example:5443", new ServerInfo().getHcmurl());
        // only http(s) hosts are taken
        assertFalse(ZTEHomecareSDK.changeServerHost("ftp://127.0.0.1"));
        assertEquals(server.url(), ServerAPI.getHOSTNAME());

        CloudTests.Reply r = new CloudTests.Reply();
        OssxRequest.getInstence().getServerInfo(new ZResponse("/api/server-info", r));
        r.await();
        assertTrue(r.ok);
        assertTrue(r.data instanceof ServerInfo);
        // After the reply, both the hcm and dis urls name the local server, since its server-info
        // answer lists its own address.
        assertEquals(server.url(), ZTEHomecareSDK.getServerInfo().getHcmurl());
        assertEquals(server.url(), ZTEHomecareSDK.getServerInfo().getDisUrl());

        ZTEHomecareSDK.setAccessToken("t-1");
        assertEquals("t-1", ZTEHomecareSDK.getAccessToken());
        // resetResource clears the token to an empty string, not to null.
        ZTEHomecareSDK.resetResource();
        assertEquals("", ZTEHomecareSDK.getAccessToken());
    }
}
