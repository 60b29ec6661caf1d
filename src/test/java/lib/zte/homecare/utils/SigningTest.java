/*
 * Exercises the homecare client against a local CloudServer that each test starts, signs into as
 * USER, and stops afterwards. The proof test fetches a challenge, answers it through bindUser with
 * a wrong password and then the right one, and checks both the replies and the server's account
 * state. It also round-trips text through Utils.encrypt and Utils.decrypt. The crash test drives
 * CrashHandlerSDK directly and checks the exit listener and the crash directory.
 */
package lib.zte.homecare.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.Consumer;

import lib.zte.homecare.CloudTests;
import lib.zte.homecare.CloudTests.Reply;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.Login.Challenage;
import lib.zte.homecare.okhttp.CrashHandlerSDK;
import lib.zte.homecare.okhttp.HomecareRequest.OssxRequest;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The challenge (Blowfish-hidden user name), the password proof (SHA and Base16 through
 * pwEncrypt) that the cloud checks, and the SDK's AES text encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningTest {
    private CloudServer server;
    private final OssxRequest ossx = OssxRequest.getInstence();

    @Before
    public void setUp() throws Exception {
        server = CloudTests.startServer();
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Turns the callback API into a blocking call: send starts a request wired to the fresh Reply,
     * and await holds the test until that Reply is filled.
     */
    private Reply call(Consumer<Reply> send) {
        Reply r = new Reply();
        send.accept(r);
        return r.await();
    }

    /**
     * Fetches a new challenge for FRIEND before each proof, so two binds in one test never answer
     * the same challenge.
     */
    private Reply bind(String password) {
        Challenage c = (Challenage) call(r -> ossx.challenge(CloudTests.FRIEND, "login", new ZResponse(OssxRequest.Challenge, r))).data;
        return call(r -> ossx.bindUser(CloudTests.FRIEND, password, c.salt, c.challenge, "app-7", "", new ZResponse(OssxRequest.BindUser, r)));
    }

    @Test
    public void thePasswordProofBindsOnlyWithTheRightPassword() throws Exception {
        assertEquals(1007, bind("wrong-pass").code);
        assertTrue(bind("bob-pass").ok);
        // The successful bind is recorded on the account stored under USER, with app-7 first in
        // its bound apps.
        assertEquals("app-7", server.accounts.get(CloudTests.USER).boundApps.get(0));
        // a challenge is good for one proof only
        assertFalse(call(r -> ossx.bindUser(CloudTests.FRIEND, "bob-pass", "x", "used", "app-8", "", new ZResponse(OssxRequest.BindUser, r))).ok);

        String hidden = Utils.encrypt("router admin");
        assertNotEquals("router admin", hidden);
        assertEquals("router admin", Utils.decrypt(hidden));
    }

    @Test
    public void anUncaughtExceptionLeavesACrashLogAndEndsTheApp() {
        boolean[] exited = new boolean[1];
        ZTEHomecareSDK.setAppExitListener(() -> exited[0] = true);
        CrashHandlerSDK handler = CrashHandlerSDK.getInstance();
        handler.init(RuntimeEnvironment.getApplication());
        // the JVM's other threads keep their handler: one that ended now would share this one's device info
        Thread.setDefaultUncaughtExceptionHandler(handler.defaultHandler);
        // Called directly rather than thrown, so the test thread keeps running to check the
        // results.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(exited[0]);
        File[] logs = new File(handler.crashDirectory()).listFiles();
        // listFiles gives null when the path is no directory, so this also fails when no crash
        // directory was made.
        assertTrue(logs != null && logs.length > 0);
    }
}
