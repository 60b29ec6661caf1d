/*
 * Helpers shared by the router tests. await drives Robolectric's paused main looper in step with
 * the wall clock until a condition holds, and workThread hands out a running RouterWorkThread.
 * broker finds or launches an MQTT broker from mosquitto/mosquitto.conf and caches its address.
 * tls builds an SSL socket factory from the app's raw BKS keystores.
 */
package lib.zte.router;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import lib.zte.router.logic.RouterWorkThread;

/** Shared by the router tests: waiting while the main looper runs, the local broker, TLS. */
public class RouterTests {

    /**
     * The one password for both raw keystores, client and CA; ZTERouterSDKTest opens the CA with
     * it too.
     */
    public static final String BKS_PASSWORD = "<bks-keystore-password>";
    static Process broker;
    /**
     * Cached once found; broker is synchronized, so concurrent callers start at most one process.
     */
    static String brokerAddress;

    /** Runs the main looper until cond holds, the fake clock keeping pace with real time; fails after ms. */
    public static void await(BooleanSupplier cond, long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (!cond.getAsBoolean()) {
            // Checked only after the condition, so a condition that already holds returns without
            // running the looper.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Advances the looper by the real time since the last pass, so delayed messages fire
            // on schedule: if 12 ms passed, every task due within those 12 ms runs now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** A started router work thread (a new one when an earlier test's looper was ended). */
    public static RouterWorkThread workThread() {
        // A Thread can't be started twice, so an ended instance is dropped before getInstance is
        // asked again.
        if (RouterWorkThread.instance != null && !RouterWorkThread.instance.isAlive()) {
            RouterWorkThread.instance = null;
        }
        RouterWorkThread.getInstance().start();
        return RouterWorkThread.getInstance();
    }

    /** The broker of mosquitto/mosquitto.conf: the one .ci/run started, else one started here on a free port. */
    public static synchronized String broker() throws Exception {
        if (brokerAddress != null) {
            return brokerAddress;
        }
        File conf = new File("mosquitto/mosquitto.conf");
        String text = new String(Files.readAllBytes(conf.toPath()));
        // With DOTALL and a greedy prefix this keeps the digits of the last listener line that
        // follows a newline: "...\nlistener 1884\n..." gives 1884, while no such line leaves the
        // text whole and parseInt throws.
        int port = Integer.parseInt(text.replaceAll("(?s).*\nlistener (\\d+).*", "$1"));
        if (!open(port)) {
            // Port 0 asks the system for a free port, which is read and released at once for the
            // broker to take.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            String root = new File("").getAbsolutePath() + "/";
            // Every listener line gets the new port, and paths written as " mosquitto/..." become
            // absolute under the working directory.
            text = text.replaceAll("\nlistener \\d+", "\nlistener " + port).replace(" mosquitto/", " " + root + "mosquitto/");
            File tmp = File.createTempFile("mosquitto", ".conf");
            tmp.deleteOnExit();
            Files.write(tmp.toPath(), text.getBytes());
            broker = new ProcessBuilder("mosquitto", "-c", tmp.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            long end = System.currentTimeMillis() + 30000;
            // Waits up to 30 s for the broker to accept connections; the address is returned even
            // if the port never opens.
            while (!open(port) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        brokerAddress = "127.0.0.1:" + port;
        return brokerAddress;
    }

    /**
     * True only if a TCP connect to the local port succeeds within 500 ms; any failure counts as
     * closed.
     */
    static boolean open(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** TLS with the app's own client key and CA (res/raw), for the router stand-in's MQTT link. */
    public static SSLSocketFactory tls(Context context) throws Exception {
        KeyStore client = KeyStore.getInstance("BKS");
        KeyStore ca = KeyStore.getInstance("BKS");
        try (InputStream in = context.getResources().openRawResource(ZTERouterSDK.getRawID("client"))) {
            client.load(in, BKS_PASSWORD.toCharArray());
        }
        try (InputStream in = context.getResources().openRawResource(ZTERouterSDK.getRawID("ca"))) {
            ca.load(in, BKS_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        kmf.init(client, BKS_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(ca);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Presents the client keystore's key and trusts only the CA keystore's certificates; null
        // leaves the random source to the default.
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }
}
