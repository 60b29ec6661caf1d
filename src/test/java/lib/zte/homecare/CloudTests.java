/*
 * Shared helpers for the cloud tests. startServer starts a local CloudServer with two accounts,
 * plus a router and a camera owned by the first; it then resets the SDK and points its hosts at
 * that server. signIn and fetchServerInfo drive the SDK's own requests. waitFor, which Reply.await
 * uses, runs the Robolectric main looper until a condition holds. Tests call startServer first,
 * then signIn before any call that needs a token, and fetchServerInfo before calls whose hosts
 * come from server info.
 */
package lib.zte.homecare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.server.CloudServer;

/**
 * Test support: a cloud stand-in with two accounts and two devices of the first, the SDK pointed
 * at it through its own host setting, and a wait that runs the main looper (where replies land).
 */
public class CloudTests {
    public static final String USER = "alice@example.test";
    public static final String PASSWORD = "alice-pass";
    public static final String FRIEND = "bob@example.test";
    public static final String ROUTER = "RT00000001";
    public static final String CAMERA = "CM00000002";

    public static CloudServer startServer() throws Exception {
        CloudServer server = new CloudServer().start();
        server.addAccount(USER, PASSWORD);
        server.addAccount(FRIEND, "bob-pass");
        // The router has device type 5 and the camera type 1; tests pass these same strings when
        // they address the devices.
        server.addDevice(USER, ROUTER, "5", "Living room router", "R9000", "FM-Router1.0").fwversion = "V2.1";
        CloudServer.Device cam = server.addDevice(USER, CAMERA, "1", "Door camera", "K549", "FM-Camera1.0");
        cam.fwversion = "C1.4";
        // The SDK is reset so that a token or server info left by an earlier test does not carry
        // over; setServerInfo(null) drops any cached info as well.
        ZTEHomecareSDK.resetResource();
        ZTEHomecareSDK.changeServerHost(server.url(), server.url());
        ZTEHomecareSDK.setServerInfo(null);
        return server;
    }

    /** Signs in as the user the way the app does: token, then signin. */
    public static void signIn(String user, String password) {
        Reply r = new Reply();
        lib.zte.homecare.okhttp.HomecareRequest.OssxRequest.getInstence().oauth(user, password, new ZResponse("/oauth/token", 1, r));
        r.await();
        // Signin is sent only after the token reply has arrived, because it runs on the token that
        // oauth obtained.
        Reply s = new Reply();
        lib.zte.homecare.okhttp.HomecareRequest.OssxRequest.getInstence().login(new ZResponse("/api/signin", 1, s));
        s.await();
    }

    /** Fetches the server info, which points every service url at the stand-in. */
    public static void fetchServerInfo() {
        Reply r = new Reply();
        lib.zte.homecare.okhttp.HomecareRequest.OssxRequest.getInstence().getServerInfo(new ZResponse("/api/server-info", r));
        r.await();
    }

    public static void waitFor(BooleanSupplier done) {
        // The 30-second limit turns a reply that never comes into a failed assertion instead of a
        // test that hangs.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs whatever was posted to the main looper, so a reply can set done between
            // two checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the reply a listener gets. */
    public static class Reply implements ResponseListener {
        public volatile boolean done;
        public volatile boolean ok;
        public String api;
        public Object data;
        public int code;
        public String msg;

        /**
         * done is set last in both callbacks, so by the time waitFor sees it, the other fields are
         * already filled.
         */
        @Override
        public void onSuccess(String api, Object data) {
            this.api = api;
            this.data = data;
            ok = true;
            done = true;
        }

        @Override
        public void onError(String api, int ret, String msg) {
            this.api = api;
            this.code = ret;
            this.msg = msg;
            done = true;
        }

        /**
         * Returns this so that a call can be chained straight into data or result().
         */
        public Reply await() {
            waitFor(() -> done);
            return this;
        }

        /**
         * Expects data to be the raw JSON reply; a missing result key becomes a test failure.
         */
        public org.json.JSONObject result() {
            try {
                return ((org.json.JSONObject) data).getJSONObject("result");
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}
