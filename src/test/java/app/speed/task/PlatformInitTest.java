package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import app.speedtest.model.ServerConfig;

import com.caict.speed.standin.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.BindException;

/**
 * Init's own success path, behind the licence check: the platform host it probes answers (the pom
 * runs this class alone with src/test/platform-hosts, which puts server-b.example on loopback).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlatformInitTest {
    @Test
    public void initTakesTheAnsweringPlatformHostAndReportsSuccessOnceAServerMatches() throws Exception {
        try (EngineHarness h = new EngineHarness("<settings><module_list/></settings>", platformHost())) {
            h.server.outerAddress = "203.0.113.45";
            h.server.ipInfo.put("203.0.113.45", new PlatformServer.IpInfo(1, "移动", "江苏", "南京"));
            h.server.speedHosts.add(new PlatformServer.SpeedHost("7", "loopback-speed", "江苏", "南京", "127.8.0.96", 8096));
            // the device reports its network to the callback that init's startSystem registers
            EngineHarness.pump(() -> h.sdk.started, 5000);
            ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onAvailable(cm.getActiveNetwork());
            }
            assertEquals(0, h.awaitResult("init", 10000).getInt("result"));
            assertEquals("http://server-b.example:8096", ServerConfig.serverBaseUrl);
            assertTrue(h.sdk.validHttpServer && h.sdk.hasInited);
            assertEquals("loopback-speed", h.awaitResult("server_match", 1000).getString("server"));
            assertEquals(0, h.sdk.getStatus());
        }
    }

    /** server-b.example's port; a concurrent run of this test elsewhere holds it for a few seconds. */
    static PlatformServer platformHost() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new PlatformServer("127.8.0.96", 8096);
            } catch (BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }
}
