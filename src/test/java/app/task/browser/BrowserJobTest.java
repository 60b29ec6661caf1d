/*
 * Tests the page-load job through EngineHarness, with the WebView drawn by RenderingWebViewShadow.
 * A local page load must give its delays, a positive rating and full progress, while an
 * unreachable site is rated "0". A cancel made while the test holds the WebView's lock must still
 * report the site name. A single TcpConnection against a server that replies in HTTP/1.0 must end
 * its transfer and notify its listener.
 */
package app.task.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.net.tcp.ConnectionListener;
import app.net.tcp.TcpConnection;
import app.speed.task.EngineHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** The page-load job: the raw fetch, then the page in the WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = RenderingWebViewShadow.class)
public class BrowserJobTest {
    /**
     * The local item loads portal.html from the harness server. The second item's host never
     * resolves.
     */
    static final String SETTINGS = "<settings><module_list><module id=\"2\">"
            + "<item id=\"1\" name=\"portal-local\" catg=\"portal\">BASE/portal.html</item>"
            + "<item id=\"2\" name=\"portal-down\" catg=\"portal\">http://unreachable.invalid/</item>"
            + "</module></module_list></settings>";

    EngineHarness h;

    @Before
    public void setUp() throws Exception {
        h = new EngineHarness(SETTINGS);
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void pageLoadTimesTheSiteAndRatesAnUnreachableOneZero() throws Exception {
        // The browser settings list each site as a name and catg pair, in that order.
        assertTrue(h.sdk.getSettings().contains("{\"name\":\"portal-local\",\"catg\":\"portal\"}"));
        JSONObject ok = h.run("{\"testtype\":\"browser\",\"params\":\"portal-local\"}", "browser", 40000);
        assertEquals("portal-local", ok.getString("site_name"));
        assertEquals(0, ok.getInt("result"));
        // The total page delay can never be shorter than the first-screen delay.
        assertTrue(ok.getLong("pagetotal_delay") >= ok.getLong("firstscreen_delay"));
        assertTrue(Integer.parseInt(ok.getString("rating")) > 0);
        assertTrue(h.qos.stream().anyMatch(q -> q.optInt("cur_progress") == 100));
        // no resource is reported, so a first-screen time above 0 is the script's console marker
        PageLoadWebView web = h.sdk.taskRunner.webView;
        // The WebView's own first-screen time must be positive and no later than the time the page
        // opened.
        assertTrue(web.getFirstScreenDelay() > 0 && web.getFirstScreenDelay() <= web.getPageOpenDelay());
        assertTrue(ok.getLong("firstscreen_delay") >= web.getFirstScreenDelay());

        // An unreachable site still reports its name, with a rating of "0".
        JSONObject down = h.run("{\"testtype\":\"browser\",\"params\":\"portal-down\"}", "browser", 40000);
        assertEquals("portal-down", down.getString("site_name"));
        assertEquals("0", down.getString("rating"));
    }

    @Test
    public void cancellingBeforeThePageLoadsStillReportsTheSite() throws Exception {
        // holding the WebView keeps the task from starting the load once it has taken the view
        synchronized (h.sdk.taskRunner.webView) {
            assertEquals(0, h.sdk.do_task("{\"testtype\":\"browser\",\"params\":\"portal-local\"}", null));
            // The loop waits until the runner's current task is a BrowserTask that has taken the
            // WebView. It is now blocked on the lock this test holds.
            EngineHarness.pump(() -> h.sdk.taskExecutor.currentTask instanceof BrowserTask
                    && ((BrowserTask) h.sdk.taskExecutor.currentTask).webView != null, 30000);
            // The cancel arrives before the load can start. The lock is released once the
            // synchronized block ends.
            h.sdk.cancel_task();
        }
        assertEquals("portal-local", h.awaitResult("browser", 40000).getString("site_name"));
    }

    @Test
    public void aReplyThatIsNotHttp11EndsTheTransfer() throws Exception {
        // a server that answers in HTTP/1.0
        try (ServerSocket old = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The server thread reads request lines up to the blank line that ends the head, then
            // sends a complete HTTP/1.0 reply and closes the socket.
            new Thread(() -> {
                try (Socket s = old.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // the request head
                    }
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nConnection: close\r\n\r\nold".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // the client went away
                }
            }).start();
            CountDownLatch ended = new CountDownLatch(1);
            TcpConnection conn = new TcpConnection(0, "http://127.0.0.1:" + old.getLocalPort() + "/", true, true, 1, "",
                    new ConnectionListener() {
                        @Override
                        public void cancel() {
                            ended.countDown();
                        }
                    });
            // The three steps run in order. If one fails, the && skips the rest and the assertion
            // fails.
            assertTrue(conn.openChannel() && conn.connect() && conn.sendRequest());
            // run() executes on the test thread and returns once the transfer has ended, so the
            // latch can be checked without waiting.
            conn.run();
            conn.close();
            // the listener, as the browser task's wait loop, hears the end
            assertEquals(0, ended.getCount());
        }
    }
}
