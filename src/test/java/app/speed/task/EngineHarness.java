package app.speed.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.network.phone.PhoneInfo;
import app.network.phone.PrefStore;
import app.speedtest.model.ServerConfig;

import com.caict.speed.api.SpeedTaskListener;
import com.caict.speed.standin.PlatformServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the engine the way an SDK user would, behind the licence check: the device is on a
 * validated Wi-Fi network, the platform stand-in answers on loopback, the settings file is the
 * test's own, and SpeedSystemImpl is brought up as init() would after an accepted token.
 */
public class EngineHarness implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlatformServer server;
    public final SpeedSystemImpl sdk;
    public final List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> qos = Collections.synchronizedList(new ArrayList<>());

    /** settingsXml may name the stand-in as BASE; null keeps the bundled settings. */
    public EngineHarness(String settingsXml) throws Exception {
        wifiNetwork(app);
        server = new PlatformServer();
        server.rateLimit = 1024 * 1024;
        PrefStore.appContext = app;
        PhoneInfo.instance = null;
        if (settingsXml != null) {
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "settings_v3.xml"))) {
                out.write(settingsXml.replace("BASE", server.baseUrl()).getBytes(StandardCharsets.UTF_8));
            }
        }
        ServerConfig.serverBaseUrl = server.baseUrl();
        sdk = new SpeedSystemImpl(app);
        // init() passes this point only after Jni.aa accepted the token, which the stand-in never does
        sdk.tokenChecked = true;
        sdk.taskListener = new SpeedTaskListener() {
            @Override
            public void report_result(String json) {
                results.add(parse(json));
            }

            @Override
            public void report_qos(String json) {
                qos.add(parse(json));
            }
        };
        sdk.initSdk();
        // none of the built-in platform hosts answers here, so init reports 993 and keeps the base URL
        JSONObject init = awaitResult("init", 30000);
        if (init.getInt("result") != 993) throw new AssertionError(init.toString());
        // what the init thread does once a platform server has answered
        sdk.createMembers();
        sdk.startSystem();
        sdk.hasInited = true;
    }

    /** A connected, validated Wi-Fi network whose DNS server is 127.0.0.1. */
    public static void wifiNetwork(Application app) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(cm).setLinkProperties(network, lp);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new AssertionError("not JSON: " + json, e);
        }
    }

    /** Runs the main looper, with its clock kept to real time, until done or timeout. */
    public static void pump(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next result of a test type and takes it from the list. */
    public JSONObject awaitResult(String testtype, long timeoutMs) {
        JSONObject[] found = new JSONObject[1];
        pump(() -> {
            synchronized (results) {
                for (JSONObject o : results) {
                    if (testtype.equals(o.optString("testtype"))) {
                        found[0] = o;
                        results.remove(o);
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMs);
        return found[0];
    }

    /** Starts a test as the SDK user does and waits until the runner is idle again. */
    public JSONObject run(String task, String resultType, long timeoutMs) {
        int code = sdk.do_task(task, null);
        if (code != 0) throw new AssertionError("do_task " + task + " gave " + code);
        JSONObject r = awaitResult(resultType, timeoutMs);
        pump(() -> !sdk.taskExecutor.isRunning(), timeoutMs);
        return r;
    }

    @Override
    public void close() throws Exception {
        if (sdk.taskExecutor != null) pump(() -> !sdk.taskExecutor.isRunning(), 30000);
        sdk.uninit();
        server.close();
    }
}
