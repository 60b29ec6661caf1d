package com.talletia.smarthome.nas;

import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.event.NasEvent;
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
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.zte.router.RouterTests;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.business.CPEManage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import standin.nas.RouterNasAgent;
import standin.router.RouterStandIn;

/**
 * The NAS's surroundings for a test class: its Samba, the router stand-in (on its own loopback
 * address, port 18991 as the app expects after a search) with the router's NAS commands, and the
 * NAS events the app posts.
 */
public final class NasWorld implements Closeable {
    public static final String USER = "7user";
    public static final String ACCOUNT = "acc1";

    public final NasSamba samba;
    public final RouterStandIn router;
    public final RouterNasAgent agent;
    public final List<NasEvent> events = new CopyOnWriteArrayList<>();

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

    /** Fresh app-side singletons for a test (each test has its own Application), events recorded. */
    public void reset() {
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
        events.clear();
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(NasEvent event) {
        events.add(event);
    }

    /** The values of the events posted under key, as JSON where they are JSON objects. */
    public List<JSONObject> events(String key) {
        List<JSONObject> out = new ArrayList<>();
        for (NasEvent e : events) {
            if (key.equals(e.getKey()) && e.getValue().startsWith("{")) {
                try {
                    out.add(new JSONObject(e.getValue()));
                } catch (Exception ignored) {
                    // not an object
                }
            }
        }
        return out;
    }

    /**
     * What JS does when the user's NAS list arrives: stores it and the user, which starts a LAN
     * search; runs until that search is over and the tasks it started have ended.
     */
    public void logIn(String devices) throws Exception {
        NASSettings.getInstance().initNasDeviceInfo(USER, devices);
        NASTaskManager.getsInstance().onDeviceInfoChange(USER, devices);
        NASSettings.getInstance().setUserInfo(USER);
        NASTaskManager.getsInstance().onUserChange(USER);
        RouterTests.await(() -> NASTaskManager.getsInstance().nasLocalStateList.contains(router.oid), 15000);
        awaitIdle();
    }

    /** Runs until the NAS task list is empty (tasks started by a search or a request have ended). */
    public void awaitIdle() throws InterruptedException {
        RouterTests.await(() -> NASTaskManager.getsInstance().taskList.isEmpty(), 20000);
    }

    @Override
    public void close() {
        router.close();
        samba.close();
    }
}
