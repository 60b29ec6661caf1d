package com.talletia.smarthome.nas;

import cn.com.talletia.rn.RNServiceActivity;
import cn.com.talletia.rn.bridge.rnmodel.NASModule;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.samba.SambaManager;
import com.talletia.smarthome.nas.scan.FileScanUtil;
import com.talletia.smarthome.nas.scan.MediaScanUtil;
import com.talletia.smarthome.nas.settings.NASSettings;
import com.talletia.smarthome.nas.task.NASTaskManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lib.zte.router.RouterTests;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.business.CPEManage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.nas.RouterNasAgent;
import standin.router.RouterStandIn;

/**
 * The NAS's surroundings for a test class: its Samba, the router stand-in (on its own loopback
 * address, port 18991 as the app expects after a search) with the router's NAS commands, and the
 * React instance of the app's package list with its NASModule, which JS calls, on an RN screen
 * (where the module passes the NAS events on to JS).
 */
public final class NasWorld implements Closeable {
    public static final String USER = "7user";
    public static final String ACCOUNT = "acc1";

    public final NasSamba samba;
    public final RouterStandIn router;
    public final RouterNasAgent agent;
    public NasRn rn;
    public NASModule nas;

    private NasWorld(NasSamba samba, RouterStandIn router) {
        this.samba = samba;
        this.router = router;
        this.agent = new RouterNasAgent(samba.address, NasSamba.USER, NasSamba.PASSWORD, samba.share).install(router);
    }

    public static NasWorld start(File dir) throws Exception {
        NasSamba samba = NasSamba.start(dir);
        Random random = new Random();
        String ip;
        do {
            ip = "127." + (200 + random.nextInt(50)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
        } while (listening(ip));
        RouterStandIn router = new RouterStandIn("NASROUTER" + random.nextInt(100000), ip).start(18991);
        return new NasWorld(samba, router);
    }

    private static boolean listening(String ip) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, 18991), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The account's NAS devices as the cloud lists them to JS: this router with its NAS account. */
    public String deviceInfo() throws Exception {
        JSONObject connector = new JSONObject().put("url", "127.0.0.1:1").put("acckey", router.cookie);
        return new JSONArray().put(new JSONObject().put("oid", router.oid).put("nasAccount", ACCOUNT)
                .put("topic", "router/" + router.oid).put("connector", connector)).toString();
    }

    /** Fresh app-side singletons for a test (each test has its own Application), a new React instance. */
    public NASModule reset(File folder) throws IOException {
        if (NASTaskManager.instance != null) {
            NASTaskManager.instance.quit();
        }
        NASTaskManager.instance = null;
        NasDatabaseManager.instance = null;
        NASSettings.instance = null;
        SambaManager.instance = null;
        MediaScanUtil.instance = null;
        FileScanUtil.instance = null;
        CPEManage.instance = null;
        RouterTests.workThread();
        ZTERouterSDK.setSearchAddress("127.255.255.255");
        rn = new NasRn(folder);
        rn.context.onHostResume(Robolectric.buildActivity(RNServiceActivity.class).get());
        nas = rn.module("NASModule");
        return nas;
    }

    public void destroy() {
        rn.destroy();
    }

    /** The values of the NAS events JS got under this name that are JSON objects. */
    public List<JSONObject> events(String key) {
        List<JSONObject> out = new ArrayList<>();
        for (Object value : rn.events(key)) {
            if (value instanceof String && ((String) value).startsWith("{")) {
                try {
                    out.add(new JSONObject((String) value));
                } catch (Exception ignored) {
                    // not an object
                }
            }
        }
        return out;
    }

    /** A JS array of file maps; each entry gives keys and values in turn. */
    public static WritableNativeArray files(String[]... entries) {
        WritableNativeArray array = new WritableNativeArray();
        for (String[] entry : entries) {
            WritableNativeMap map = new WritableNativeMap();
            for (int i = 0; i < entry.length; i += 2) {
                map.putString(entry[i], entry[i + 1]);
            }
            array.pushMap(map);
        }
        return array;
    }

    /** The value a promise given to a module method settled with; fails on a rejection. */
    public static Object settled(PromiseImpl promise) throws InterruptedException {
        if (!promise.await(20000) || !promise.isResolved()) {
            throw new AssertionError("not resolved: " + promise.getMessage());
        }
        return promise.getValue();
    }

    /**
     * What JS does when the user's NAS list arrives: stores it and the user, which starts a LAN
     * search; runs until that search is over and the tasks it started have ended.
     */
    public void logIn(String devices) throws Exception {
        nas.initNasDeviceInfo(USER, devices);
        nas.setUserInfo(USER);
        RouterTests.await(() -> NASTaskManager.getsInstance().nasLocalStateList.contains(router.oid), 30000);
        awaitIdle();
    }

    /**
     * Runs until the NAS task list is empty and no other thread runs task code: a task leaves the list before it
     * has ended (the last one then closes the SMB connection, which a request after it may already use). The end of
     * a search queues its task refresh on the manager's executor, so what that holds has to have run too.
     */
    public void awaitIdle() throws InterruptedException {
        String tasks = NASTaskManager.class.getPackage().getName() + ".";
        BooleanSupplier idle = () -> NASTaskManager.getsInstance().taskList.isEmpty() && Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(thread -> thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith(tasks)));
        RouterTests.await(() -> idle.getAsBoolean() && drained() && idle.getAsBoolean(), 30000);
    }

    /** Waits for what the manager's executor holds to have run. */
    private static boolean drained() {
        try {
            NASTaskManager.getsInstance().executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        router.close();
        samba.close();
    }
}
