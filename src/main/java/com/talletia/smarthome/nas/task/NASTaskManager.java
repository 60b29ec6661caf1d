/*
 * Manages NAS file transfer tasks (upload, download and automatic backup), each keyed by user
 * account, device id and NAS account, and ties them to a LAN search for routers. A Wi-Fi broadcast
 * receiver starts a router search when Wi-Fi connects. The search result arrives in
 * FoundRouterHandler, which fills searchRouterList and calls onRouterScanFinished. That step, on
 * the single-thread executor, builds tasks for devices that are both in deviceList and found on
 * the LAN, then starts a waiting task. User requests (transfer, pause, resume, delete, backup
 * switch) are queued on the same executor; each updates the transfer database and then acts on
 * matching tasks. deviceList and userAccount must be set through onUserChange or
 * onDeviceInfoChange before any task can be built; startMqtt reads the same list to set up an MQTT
 * connection.
 */
package com.talletia.smarthome.nas.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;
import com.talletia.smarthome.nas.event.NasEvent;
import com.talletia.smarthome.nas.media.MediaManager;
import com.talletia.smarthome.nas.samba.SambaManager;
import com.talletia.smarthome.nas.settings.NASSettings;
import com.talletia.smarthome.nas.util.NasUtils;
import com.welvitor.homecare.entity.DevHost.UnbindRouterHost;
import com.welvitor.homecare.smartrouter.bussiness.MessageData;
import com.welvitor.homecare.smartrouter.bussiness.RouterSearchTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.DevData.Router.Router;
import lib.zte.homecare.entity.DevData.Router.RouterConnector;
import lib.zte.homecare.znative.ZTELib;
import lib.zte.router.AppRouterListener;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.business.CPEDevice;
import lib.zte.router.business.CPEManage;
import lib.zte.router.net.NetUtils;
import lib.zte.router.util.MqttServerInterface;
import lib.zte.router.util.ZBindDevInfo;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tasks are built with the static instance, not this, as their callback, so they report back to
 * the object that getsInstance created.
 */
public class NASTaskManager implements TaskCommonInterface, TaskCallback {
    public static final String LOG_TAG = "NAS NASTaskManager";
    /**
     * Non-null while a LAN search is in flight; startLocalScan uses it to refuse a second search,
     * and clearRouterTask resets it once results arrive.
     */
    public RouterSearchTask routerSearchTask;
    /**
     * Volatile so the double-checked locking in getsInstance never hands out a partly built
     * object.
     */
    public static volatile NASTaskManager instance;

    /**
     * One worker thread, so queued transfer, pause, resume, delete, backup-switch and post-scan
     * work runs one job at a time, in the order it was submitted.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Routers from the latest scan, keyed by their "Oid". A device counts as local only while its
     * oid is a key here; the map is emptied at the start of each result and when Wi-Fi drops.
     */
    public ConcurrentHashMap<String, CPEDevice> searchRouterList = new ConcurrentHashMap<>();
    /**
     * Snapshot of the searchRouterList keys taken when a scan finishes; resumeTasks checks a
     * device id against it to decide which tasks to quit.
     */
    public List<String> nasLocalStateList = new ArrayList<>();
    public FoundRouterHandler foundRouterHandler;
    /**
     * Every live task. findTasks matches tasks on type, device id and NAS account; removeTask also
     * passes the user account to taskEquals.
     */
    public ArrayList<NASBaseTask> taskList = new ArrayList<>();

    /**
     * Saved device records, read here by their "oid", "nasAccount", "topic" and "connector" keys.
     * It stays null until fillDeviceList parses valid JSON.
     */
    public JSONArray deviceList;
    public boolean lastWifiConnected = false;

    /**
     * The MQTT fields are reset and filled by startMqtt and read later by the connectMqtt
     * callback.
     */
    public String currentOid = "";
    public String mqttTopic = "";
    public String mqttUrl = "";
    public String mqttAccessKey = "";
    public JSONObject connectorObject = null;

    public ZBindDevInfo bindDevInfo = null;
    /**
     * Tag put on every task and every database call; set only by onUserChange.
     */
    public String userAccount;

    /**
     * Registers the receiver with the application context, so Wi-Fi changes are delivered as long
     * as the application runs.
     */
    public NASTaskManager() {
        initSdks();
        registerWifiReceiver();
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each building a manager.
     */
    public static NASTaskManager getsInstance() {
        if (instance == null) {
            synchronized (NASTaskManager.class) {
                if (instance == null) {
                    instance = new NASTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Built with the no-argument Handler constructor inside startLocalScan, so messages are
     * handled on the Looper of the thread that first calls startLocalScan.
     */
    public class FoundRouterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "FoundRouterHandler:" + msg.what);
            // Code 1 carries a JSONArray of found routers in msg.obj; every other code is ignored.
            switch (msg.what) {
                case 1:
                    // Cleared before the new entries are added, so a router missing from this
                    // result stops counting as local.
                    searchRouterList.clear();
                    JSONArray array = (JSONArray) msg.obj;
                    Log.d(LOG_TAG, "FoundRouterHandler msg.obj:" + msg.obj);
                    // The raw JSON text goes out as a "nasStateMap" event before parsing, so
                    // listeners get it even if some entries fail to parse.
                    postScanMessage(String.valueOf(msg.obj));
                    Log.d(LOG_TAG, "FoundRouterHandler array:" + array.toString() + ",array.length():" + array.length());
                    for (int i = 0; i < array.length(); ++i) {
                        try {
                            // A malformed entry throws JSONException, which is logged; the loop
                            // carries on with the remaining entries.
                            JSONObject router = array.getJSONObject(i);
                            String oid = router.optString("Oid");
                            RouterConnector connector = new RouterConnector();

                            UnbindRouterHost unbindRouterHost = new UnbindRouterHost();
                            Router routerItem = new Router();

                            unbindRouterHost.setOid(oid);
                            unbindRouterHost.setOdm("5");

                            String hostName = router.optString("Hostname");
                            String modeName = router.optString("ModelName");
                            unbindRouterHost.setUrl(router.optString("ipAddress"));
                            //设置Router
                            routerItem.setOid(oid);
                            routerItem.setType(modeName);
                            routerItem.setFwversion(router.optString("SoftwareVersion"));
                            routerItem.setHostname(hostName);
                            routerItem.setOdm("5");
                            if (router.has("Cookie")) {
                                connector.setAcckey(router.optString("Cookie"));
                            }
                            //设置RouterConnector
                            routerItem.setConnector(connector);
                            unbindRouterHost.setResideUserData(routerItem);
                            // Missing keys come through optString as empty strings, so a partial
                            // entry still yields a device.
                            CPEDevice cpeDevice = new CPEDevice(router.optString("Oid"), router.optString("Hostname"),
                                    router.optString("ModelName"), router.optString("ipAddress"), router.optString("Cookie"),
                                    router.optString("SoftwareVersion"), router.optString("Encryption"), router.optString("Status"));
                            cpeDevice.setInLAN(true);
                            cpeDevice.setBind(false);
                            cpeDevice.setOnline(true);
                            // DevRole falls back to -1 when absent; BindStatus falls back to 0
                            // through optInt.
                            cpeDevice.setDevRole(router.optInt("DevRole", -1));
                            cpeDevice.setBindStatusFromSearch(router.optInt("BindStatus"));
                            // The port is static, so this sets it for every CPEDevice, not only
                            // this one.
                            CPEDevice.setPort(18991);
                            Log.d(LOG_TAG, "setCurrentCPEDevice");
                            // Called once per router, so after the loop the last parsed router is
                            // the current CPE device; for [A, B], B is left current.
                            CPEManage.getInstance().setCurrentCPEDevice(cpeDevice);
                            searchRouterList.put(oid, cpeDevice);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Also reached with an empty array, so the search task is still cleared and
                    // tasks are still refreshed.
                    onRouterScanFinished();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called once from the constructor: it gives both SDKs the application context, turns off
     * debug logging and initialises MediaManager.
     */
    public final void initSdks() {
        ZTEHomecareSDK.setContext(BaseApp.Companion.getInstance());
        ZTEHomecareSDK.setDebugLog(false);
        ZTERouterSDK.setContext(BaseApp.Companion.getInstance());
        // Every listener callback returns false or does nothing, so the router SDK is told there
        // is no local device and no background run.
        ZTERouterSDK.init(BaseApp.Companion.getInstance(), new AppRouterListener() {

            @Override
            public boolean onLocalDevice(String oid) {
                return false;
            }

            @Override
            public void keepAlive(String oid) {

            }

            @Override
            public void onRefreshDevice(String oid) {

            }

            @Override
            public boolean isRunBack() {
                return false;
            }

        });
        ZTELib.setBuildDebug(false);
        ZTELib.getInstence().checkSignature();
        MediaManager.INSTANCE.init(BaseApp.Companion.getInstance());
    }

    /**
     * Clears the search task before the refresh runs, so a later Wi-Fi event can start a new scan
     * while the tasks are rebuilt on the executor.
     */
    public final void onRouterScanFinished() {
        // A new list replaces the old one rather than updating it. For a scan that found oids A
        // and B, it holds those two in the map's key order.
        nasLocalStateList = searchRouterList.keySet().stream().collect(Collectors.toList());
        clearRouterTask();
        executor.execute(() -> {
            // Runs on the executor thread, after any requests that were already queued, so every
            // task learns the scan is done before refreshAllTasks adds or starts tasks.
            for (NASBaseTask localTask : taskList) {
                localTask.setScanFinish();
            }
            refreshAllTasks();
        });
    }

    /**
     * On disconnect, clearing both collections makes getMeetConditionDevices return an empty set
     * and makes resumeTasks treat every device as remote.
     */
    public final void updateWifiState(boolean isWifiConnected) {
        if (isWifiConnected) {
            startLocalScan();
        } else {
            searchRouterList.clear();
            nasLocalStateList.clear();
        }
    }

    public final void postScanMessage(String msg) {
        Log.d(LOG_TAG, "postAndUpdateScanMsg msg:" + msg);
        EventBus.getDefault().post(new NasEvent("nasStateMap", msg));
    }

    /**
     * Both actions are sticky broadcasts, so the receiver gets the current Wi-Fi state soon after
     * it registers, which starts the first scan when Wi-Fi is already up.
     */
    public final void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        BaseApp.Companion.getInstance().registerReceiver(new WifiStateReceiver(), filter);
    }

    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            doWifiStateChange(intent);
        }
    }

    public final void doWifiStateChange(Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "doWifiStateChange getAction:" + action);
        // Starts false, so any case not set below counts as disconnected. For example, a
        // CONNECTING network state or a missing NetworkInfo clears the local router lists.
        boolean wifiConnectedNew = false;
        switch (action) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // A missing extra falls back to DISABLED. Any state other than ENABLED, ENABLING
                // for example, leaves the value false.
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
                    wifiConnectedNew = NasUtils.isWiFiConnected(BaseApp.Companion.getInstance());
                }
                Log.d(LOG_TAG, "doWifiStateChange wifistate:" + wifistate);
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        wifiConnectedNew = true;
                    } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        wifiConnectedNew = false;
                    }
                    Log.d(LOG_TAG, "doWifiStateChange getState:" + networkInfo.getState());
                }
                break;
            default:
                // Only reached if this method gets an action other than the two in the filter; the
                // live connection state is then read.
                wifiConnectedNew = NasUtils.isWiFiConnected(BaseApp.Companion.getInstance());
                break;
        }
        Log.d(LOG_TAG, "doWifiStateChange last:" + lastWifiConnected + "--wifiConnectedNew:" + wifiConnectedNew);
        // Called on every broadcast, even a repeated CONNECTED; the routerSearchTask guard in
        // startLocalScan keeps scans from overlapping.
        updateWifiState(wifiConnectedNew);
    }

    /**
     * Removes every matching task, not just the first. The iterator's own remove avoids a
     * ConcurrentModificationException during the loop.
     */
    public final void removeTask(String taskType, String userAccount, String deviceID, String nasAccountId) {
        Iterator<NASBaseTask> ir = taskList.iterator();
        Log.d(LOG_TAG, "removeTask taskList:" + taskList);
        while (ir.hasNext()) {
            NASBaseTask task = ir.next();
            if (task.taskEquals(taskType, userAccount, deviceID, nasAccountId)) {
                ir.remove();
                Log.d(LOG_TAG, "removeTask:" + task);
            }
        }

        Log.d(LOG_TAG, "removeTask end taskList:" + taskList);
    }

    /**
     * Only adds tasks and never starts them. For each device in both deviceList and the scan, it
     * makes sure an upload and a download task exist, then adds an autoBackup task where either
     * backup setting is on. For example, with oids A, B and C saved and only A and C found, A and
     * C get tasks and B gets none.
     */
    public final void updateTaskList(String samba, String sambaPassword) {
        Log.d(LOG_TAG, "updateTaskList sambaAccount = " + samba + ", sambaPassword = ***");
        Set<JSONObject> availableDevices = getMeetConditionDevices();
        // getMeetConditionDevices returns an empty set rather than null, so with no local devices
        // both loops do nothing.
        if (availableDevices != null) {
            try {
                for (Iterator<JSONObject> it = availableDevices.iterator(); it.hasNext(); ) {
                    JSONObject device = it.next();
                    String oid = device.optString("oid");
                    String nasAccount = device.optString("nasAccount");
                    // existTask ignores FINISHED tasks, so a finished task for the same key does
                    // not stop a new one from being added.
                    if (!existTask("upLoad", oid, nasAccount)) {
                        NASBaseTask uploadTask = new UploadTask("upLoad", instance);
                        uploadTask.setTaskTag(userAccount, oid, nasAccount);
                        addTask(uploadTask);
                    }
                    if (!existTask("Download", oid, nasAccount)) {
                        NASBaseTask downloadTask = new DownloadTask("Download", instance);
                        downloadTask.setTaskTag(userAccount, oid, nasAccount);
                        // Credentials are set only when both are non-empty; refreshAllTasks passes
                        // nulls, so download tasks built after a scan carry none.
                        if (!TextUtils.isEmpty(samba) && !TextUtils.isEmpty(sambaPassword)) {
                            downloadTask.setCommonData(samba, sambaPassword);
                        }
                        addTask(downloadTask);
                    }
                }
                // The backup pass runs only after the first loop has finished. An exception in
                // either loop skips all remaining devices.
                for (Iterator<JSONObject> it = availableDevices.iterator(); it.hasNext(); ) {
                    JSONObject device = it.next();
                    String oid = device.optString("oid");
                    String nasAccount = device.optString("nasAccount");
                    if (!(NASSettings.getInstance().getAutoFileBackup(userAccount, oid, nasAccount)
                            || NASSettings.getInstance().getAutoGalleryBackup(userAccount, oid, nasAccount))) {
                        Log.e(LOG_TAG, "auto backup not open deviceId:" + oid + "--nasAccount:" + nasAccount);
                        continue;
                    }
                    if (!existTask("autoBackup", oid, nasAccount)) {
                        addAutoBackupTask(oid, nasAccount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "updateLocalTaskList:" + e.getMessage());
            }
        }
    }


    public final void refreshAllTasks() {
        refreshTasks(null, null);
    }

    /**
     * Order matters: tasks are added first so autoScheduleNasTask can find the new WAIT tasks.
     */
    public final void refreshTasks(String sambaAccount, String sambaAccountPassword) {
        updateTaskList(sambaAccount, sambaAccountPassword);
        resetState();
        autoScheduleNasTask();
    }

    public final void resetState() {

    }

    /**
     * Does nothing while any task is DOING. Otherwise it walks taskList in insertion order and
     * acts on the first task that is WAIT or PAUSED_BY_MANAGER. For [upload FINISHED, download
     * PAUSED_BY_MANAGER, autoBackup WAIT], the download is resumed and the backup waits.
     */
    public void autoScheduleNasTask() {
        Log.d(LOG_TAG, "autoScheduleNasTask");
        if (hasTaskRunning()) {
            Log.d(LOG_TAG, "autoScheduleNasTask hasTaskRunning");
            return;
        }
        for (NASBaseTask task : taskList) {
            if (task.status == TaskStatus.WAIT) {
                Log.d(LOG_TAG, "autoScheduleNasTask startTask");
                task.startTask();
                break;
            } else if (task.status == TaskStatus.PAUSED_BY_MANAGER) {
                Log.d(LOG_TAG, "autoScheduleNasTask resumeTask");
                task.resumeTask();
                break;
            }
        }
    }

    /**
     * Downloads carry Samba credentials; uploadFiles passes nulls instead.
     */
    public void downloadFiles(String deviceId, String nasAccountId, String sambaAccount, String sambaAccountPassword, boolean selectAll, List<TransferData> list) {
        transferFiles("Download", deviceId, nasAccountId, sambaAccount, sambaAccountPassword, selectAll, list);
    }

    public void uploadFiles(String deviceId, String nasAccountId, boolean selectAll, List<TransferData> list) {
        Log.d(LOG_TAG, "uploadFiles");
        transferFiles("upLoad", deviceId, nasAccountId, null, null, selectAll, list);
    }

    /**
     * Queued on the executor, so the database writes and task changes stay in order with other
     * requests.
     */
    public final void transferFiles(final String taskType, final String deviceId, final String nasAccountId, final String samba, final String sambaAccountPassword, final boolean selectAll, final List<TransferData> list) {
        executor.execute(() -> handleTransferRequest(samba, sambaAccountPassword, deviceId, nasAccountId, selectAll, taskType, list));
    }

    /**
     * Steps: make sure the table exists, record the files, pause running autoBackup tasks, then
     * reuse a running task for this key or replace an idle one. A new task is started directly,
     * not through autoScheduleNasTask, so it starts even while another task is DOING.
     */
    private void handleTransferRequest(String samba, String sambaPassword, String deviceId, String nasAccountId, boolean selectAll, String taskType, List<TransferData> list) {
        Log.d(LOG_TAG, "transferRequest:" + samba + "--sambaPassword:***");
        NasDatabaseManager.getInstance().createTable(BaseApp.Companion.getInstance(), userAccount, deviceId, nasAccountId, "");
        // With selectAll, the given items have their status set to WAIT instead of being inserted
        // as new rows.
        if (selectAll) {
            NasDatabaseManager.getInstance().updateTransferListStatus(taskType, userAccount, deviceId, nasAccountId, list, TransferStatus.WAIT);
        } else {
            NasDatabaseManager.getInstance().insertTransferData(taskType, userAccount, deviceId, nasAccountId, list);
        }

        // getRunningTasks ignores its argument and returns every autoBackup task whatever its
        // state; isRunning below picks the ones to pause.
        List<NASBaseTask> autoTasks = getRunningTasks("autoBackup");
        if (autoTasks != null && !autoTasks.isEmpty()) {
            for (NASBaseTask autoTask : autoTasks) {
                if (autoTask.isRunning()) {
                    autoTask.pauseTask(true);
                }
            }
        }

        boolean createTask = true;
        // Only the first matching task is looked at.
        List<NASBaseTask> tasks = findTasks(taskType, deviceId, nasAccountId);
        if (tasks != null && !tasks.isEmpty()) {
            NASBaseTask task = tasks.get(0);
            // An idle task is quit and every task with its key removed, so a new one is created
            // below. A running task is kept; for downloads it only gets the new credentials.
            if (!task.isRunning()) {
                task.quit();
                removeTask(task.taskType, userAccount, deviceId, nasAccountId);
            } else {
                if (NASBaseTask.isDownload(taskType)) {
                    task.setCommonData(samba, sambaPassword);
                }
                createTask = false;
            }
        }


        if (createTask) {
            NASBaseTask baseTask = null;
            Log.d(LOG_TAG, "transferRequest createTask");
            // Only "upLoad" and "Download" build a task. Any other type leaves baseTask null, so
            // the rows are recorded but nothing starts.
            if ("upLoad".equals(taskType)) {
                baseTask = new UploadTask("upLoad", instance);
            } else if ("Download".equals(taskType)) {
                baseTask = new DownloadTask("Download", instance);
                baseTask.setCommonData(samba, sambaPassword);
            }

            if (baseTask != null) {
                baseTask.setTaskTag(userAccount, deviceId, nasAccountId);
                addTask(baseTask);
                baseTask.startTask();
            }
            Log.d(LOG_TAG, "transferRequest baseTask:" + baseTask);
        }
    }

    /**
     * The finished key is removed before scheduling, so the next WAIT task can start. Samba is
     * closed only when no task is left at all.
     */
    @Override
    public void onTaskFinish(String taskType, String userAccount, String deviceID, String nasAccount) {
        Log.d(LOG_TAG, "onTaskFinish");
        removeTask(taskType, userAccount, deviceID, nasAccount);
        autoScheduleNasTask();
        if (taskList.isEmpty()) {
            SambaManager.getInstance().closeSmb();
        }
    }

    /**
     * Returns true at once; the real work is queued, so true does not report the pause result.
     */
    @Override
    public boolean pauseFiles(String deviceId, String nasAccountId, String taskType, List<TransferData> list, boolean selectAll) {
        Log.d(LOG_TAG, "pauseFiles all = " + selectAll);
        executor.execute(() -> pauseTasks(selectAll, taskType, deviceId, nasAccountId, list));
        return true;
    }

    @Override
    public boolean resumeFiles(String deviceId, String nasAccountId, String sambaAccount, String sambaAccountPassword, String taskType, List<TransferData> list, boolean selectAll) {
        Log.d(LOG_TAG, "resumeFiles all = " + selectAll);
        executor.execute(() -> resumeTasks(selectAll, taskType, deviceId, nasAccountId, list, sambaAccount, sambaAccountPassword));
        return true;
    }

    /**
     * The database is updated before the tasks are told, so each task sees the new row states.
     * findTasks returns a list, possibly empty, never null.
     */
    private void pauseTasks(boolean selectAll, String taskType, String deviceId, String nasAccountId, List<TransferData> list) {
        if (selectAll) {
            Log.d(LOG_TAG, "pauseAllByType");
            NasDatabaseManager.getInstance().pauseAllByType(taskType, userAccount, deviceId, nasAccountId);
        } else {
            Log.d(LOG_TAG, "updateTransferListStatus");
            NasDatabaseManager.getInstance().updateTransferListStatus(taskType, userAccount, deviceId, nasAccountId, list, TransferStatus.PAUSE);
        }
        List<NASBaseTask> tasks = findTasks(taskType, deviceId, nasAccountId);
        for (NASBaseTask task : tasks) {
            if (task == null) {
                continue;
            }
            task.pauseFiles(deviceId, nasAccountId, taskType, list, selectAll);
        }
    }

    /**
     * Rows go back to status 0. If the device was in the last LAN scan, non-local tasks are quit.
     * Otherwise local tasks are quit. The matching tasks left are then asked to resume.
     */
    private void resumeTasks(boolean selectAll, String taskType, String deviceId, String nasAccountId, List<TransferData> list, String samba, String sambaAccountPassword) {

        if (selectAll) {
            Log.d(LOG_TAG, "resumeFiles resumeAllByType");
            NasDatabaseManager.getInstance().resumeAllByType(taskType, userAccount, deviceId, nasAccountId);
        } else {
            Log.d(LOG_TAG, "resumeFiles updateTransferListStatus");
            NasDatabaseManager.getInstance().updateTransferListStatus(taskType, userAccount, deviceId, nasAccountId, list, TransferStatus.WAIT);
        }
        List<NASBaseTask> tasks = findTasks(taskType, deviceId, nasAccountId);
        Log.d(LOG_TAG, "resumeFiles" + ":" + tasks);
        if (tasks != null && !tasks.isEmpty()) {
            // Uses the last scan snapshot. For example, if device A was found, A's non-local tasks
            // quit and its local tasks stay; if Wi-Fi has since dropped, the list is empty and A's
            // local tasks quit.
            if (nasLocalStateList.contains(deviceId)) {
                for (NASBaseTask task : tasks) {
                    if (!task.isLocalTask()) {
                        task.quit();
                    }
                }
            } else {
                for (NASBaseTask task : tasks) {
                    if (task.isLocalTask()) {
                        task.quit();
                    }
                }
            }
            // Looked up again after the quits, so tasks that removed themselves on quit are not
            // resumed.
            findTasks(taskType, deviceId, nasAccountId).forEach(t -> {
                resumeTaskFiles(deviceId, nasAccountId, samba, sambaAccountPassword, taskType, list, selectAll, t);
            });
        } else {
            // With no task for this key, tasks are rebuilt from the scan result with the given
            // credentials and then scheduled.
            refreshTasks(samba, sambaAccountPassword);
        }
    }

    public static void resumeTaskFiles(String deviceId, String nasAccountId, String samba, String sambaAccountPassword, String taskType, List<TransferData> list, boolean selectAll, NASBaseTask t) {
        t.resumeFiles(deviceId, nasAccountId, samba, sambaAccountPassword, taskType, list, selectAll);
    }

    /**
     * Like pauseFiles, returns true before the queued deletion has run.
     */
    @Override
    public boolean deleteFiles(String deviceId, String nasAccountId, String taskType, List<TransferData> list, boolean selectAll) {
        Log.d(LOG_TAG, "NASTaskManager deleteFiles all = " + selectAll);
        executor.execute(() -> deleteFilesAndTransferData(selectAll, taskType, deviceId, nasAccountId, list));
        return true;
    }

    /**
     * Rows are deleted first, then each matching task is told to drop the same files.
     */
    private void deleteFilesAndTransferData(boolean selectAll, String taskType, String deviceId, String nasAccountId, List<TransferData> list) {
        if (!selectAll) {
            Log.d(LOG_TAG, "NASTaskManager deleteFiles deleteTransferData");
            NasDatabaseManager.getInstance().deleteTransferData(taskType, userAccount, deviceId, nasAccountId, list, false);
        } else {
            Log.d(LOG_TAG, "NASTaskManager deleteFiles deleteAllByType");
            NasDatabaseManager.getInstance().deleteAllByType(taskType, userAccount, deviceId, nasAccountId);
        }
        List<NASBaseTask> task = findTasks(taskType, deviceId, nasAccountId);
        for (NASBaseTask nasTask : task) {
            nasTask.deleteFiles(deviceId, nasAccountId, taskType, list, selectAll);
        }
    }

    /**
     * With either backup setting on, an existing task prunes files: removeUnMeetFiles(false) in
     * every case, and also removeUnMeetFiles(true) when file backup is off. With no task yet, one
     * is added and scheduled. With both settings off, every matching task is quit.
     */
    private void handleAutoBackupSwitchChange(String userAccount, String deviceId, String nasAccountId) {
        Log.d(LOG_TAG, "onAutoBackupSwitchChange:" + deviceId);
        boolean autoGalleryBackup = NASSettings.getInstance().getAutoGalleryBackup(userAccount, deviceId, nasAccountId);
        boolean autoFileBackup = NASSettings.getInstance().getAutoFileBackup(userAccount, deviceId, nasAccountId);
        List<NASBaseTask> autoTasks = findTasks("autoBackup", deviceId, nasAccountId);
        if (autoGalleryBackup || autoFileBackup) {
            if (autoTasks != null && !autoTasks.isEmpty()) {
                for (NASBaseTask backupTask : autoTasks) {
                    // The cast holds because this class builds autoBackup tasks only as
                    // UploadTask, in addAutoBackupTask.
                    UploadTask uploadTask = (UploadTask) backupTask;
                    uploadTask.removeUnMeetFiles(false);
                    if (!autoFileBackup) {
                        uploadTask.removeUnMeetFiles(true);
                    }
                }
            } else {
                addAutoBackupTask(deviceId, nasAccountId);
                autoScheduleNasTask();
            }
        } else {
            if (autoTasks != null) {
                autoTasks.forEach(nasTask -> {
                    nasTask.quit();
                });
            }
        }
    }

    /**
     * Adds the task but never starts it; callers follow with autoScheduleNasTask or a refresh.
     */
    public final void addAutoBackupTask(String deviceId, String nasAccountId) {
        NASBaseTask uploadTask = new UploadTask("autoBackup", instance);
        uploadTask.setTaskTag(userAccount, deviceId, nasAccountId);
        addTask(uploadTask);
    }

    public void onAutoBackupSwitchChange(String userAccount, String deviceId, String nasAccountId) {
        executor.execute(() -> handleAutoBackupSwitchChange(userAccount, deviceId, nasAccountId));
    }

    /**
     * Every task is quit before the list is cleared, then the Samba connection is closed. A task
     * that quits removes itself from taskList, so the loop runs over a copy. Always returns true.
     */
    @Override
    public boolean quit() {
        Log.d(LOG_TAG, "quit：" + taskList);
        for (final NASBaseTask baseTask : new ArrayList<>(taskList)) {
            baseTask.quit();
        }
        taskList.clear();
        SambaManager.getInstance().closeSmb();
        return true;
    }

    /**
     * No duplicate check; callers use existTask or findTasks before adding.
     */
    public final void addTask(NASBaseTask task) {
        taskList.add(task);
        Log.d(LOG_TAG, "addTask:" + task);
    }

    public final void addTasks(List<NASBaseTask> list) {
        if (list != null && list.size() > 0) {
            taskList.addAll(list);
        }
        Log.d(LOG_TAG, "addTask:" + list);
    }

    /**
     * Returns the connector "acckey" of the device whose "oid" matches, and the last match if
     * there are several. A null deviceList, or a match without a connector, throws inside the try,
     * so the result is "" or the key from an earlier match.
     */
    public String getCookie(String deviceID) {
        Log.d(LOG_TAG, "getCookie:" + deviceID);
        String acckey = "";
        try {
            for (int i = 0; i < deviceList.length(); i++) {
                JSONObject device = deviceList.optJSONObject(i);
                String oid = device.optString("oid");
                if (oid.equals(deviceID)) {
                    JSONObject connector = device.optJSONObject("connector");
                    Log.d(LOG_TAG, "getCookie connector:" + connector);
                    acckey = connector.optString("acckey");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return acckey;
    }

    public volatile boolean isGuwangScanFinished = true;

    /**
     * The handler is created lazily and reused. The search runs with 3 tries and type 1. Until its
     * result reaches onRouterScanFinished, routerSearchTask stays set and further calls only log.
     */
    public void startLocalScan() {
        if (routerSearchTask == null) {
            if (foundRouterHandler == null) {
                foundRouterHandler = new FoundRouterHandler();
            }
            Log.d(LOG_TAG, "scanGuwangRouter start");
            MessageData data = new MessageData();
            data.setHandler(foundRouterHandler);
            data.setTryTimes(3);
            data.setType(1);
            routerSearchTask = new RouterSearchTask();
            routerSearchTask.execute(data);
        } else {
            Log.d(LOG_TAG, "scanGuwangRouter guwangRouterSearcher already exist");
        }
    }

    /**
     * Does nothing when no search is in flight; otherwise it cancels the search, drops it and
     * marks the scan finished.
     */
    public final void clearRouterTask() {
        if (routerSearchTask != null) {
            routerSearchTask.cancel(true);
            routerSearchTask = null;
            isGuwangScanFinished = true;
            Log.d(LOG_TAG, "clearRouterTask");
        }
    }

    /**
     * Saved devices whose lowercase "oid" matches a scanned router's "Oid" key. An empty or
     * unparsed list, or an exception, yields an empty set.
     */
    public final Set<JSONObject> getMeetConditionDevices() {
        Log.e(LOG_TAG, "getMeetConditionDevices:" + deviceList + "--isGuwangScanFinished:" + isGuwangScanFinished);
        if (deviceList != null && deviceList.length() > 0) {
            try {
                Set<JSONObject> availableNASList = new HashSet<>(deviceList.length());

                for (int i = 0; i < deviceList.length(); i++) {
                    JSONObject nasObject = deviceList.getJSONObject(i);
                    String nasDevice = nasObject.optString("oid");
                    if (searchRouterList.containsKey(nasDevice)) {
                        availableNASList.add(nasObject);
                    }
                }
                Log.e(LOG_TAG, "getMeetConditionDevices:" + availableNASList);
                return availableNASList;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "getMeetConditionDevices:" + e.getMessage());
            }
        }

        return Collections.emptySet();
    }

    /**
     * The opposite of getMeetConditionDevices: saved devices that the last scan did not find, with
     * the same empty-set fallbacks.
     */
    public final Set<JSONObject> getUnmatchedDevices() {
        Log.e(LOG_TAG, "getMeetConditionDevices:" + deviceList + "--isGuwangScanFinished:" + isGuwangScanFinished);
        if (deviceList != null && deviceList.length() > 0) {
            try {
                Set<JSONObject> availableNASList = new HashSet<>(deviceList.length());
                for (int i = 0; i < deviceList.length(); i++) {
                    JSONObject nasObject = deviceList.getJSONObject(i);
                    String nasDevice = nasObject.optString("oid");
                    if (!searchRouterList.containsKey(nasDevice)) {
                        availableNASList.add(nasObject);
                    }
                }
                Log.e(LOG_TAG, "getMeetConditionDevices:" + availableNASList);
                return availableNASList;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "getMeetConditionDevices:" + e.getMessage());
            }
        }
        return Collections.emptySet();
    }

    /**
     * A task in any state except FINISHED counts as existing.
     */
    public final boolean existTask(String taskType, String deviceId, String nasAccount) {
        List<NASBaseTask> baseTasks = findTasks(taskType, deviceId, nasAccount);
        boolean exist = baseTasks.stream().anyMatch(NASTaskManager::isNotFinished);
        Log.d(LOG_TAG, "existTask:" + exist);
        return exist;
    }

    public static boolean isNotFinished(NASBaseTask nasBaseTask) {
        return nasBaseTask.status != TaskStatus.FINISHED;
    }

    /**
     * Only the DOING state counts as running; PAUSED_BY_MANAGER and WAIT do not.
     */
    public boolean hasTaskRunning() {
        boolean result = taskList.stream().anyMatch(NASTaskManager::isStatusRunning);
        Log.d(LOG_TAG, "hasTaskRunning:" + result);
        return result;
    }

    public static boolean isStatusRunning(NASBaseTask nasBaseTask) {
        return nasBaseTask.status == TaskStatus.DOING;
    }

    /**
     * Empty device JSON quits all tasks but leaves deviceList as it was; otherwise the list is
     * replaced and a scan is started.
     */
    public void onDeviceInfoChange(String userAccount, String jsonA) {
        Log.d(LOG_TAG, "onDeviceInfoChange:" + userAccount + "--jsonA:" + jsonA);
        if (TextUtils.isEmpty(jsonA)) {
            quit();
        } else {
            fillDeviceList(jsonA);
            startLocalScan();
        }
    }

    /**
     * An empty value quits all tasks, but the method then goes on: userAccount becomes that value,
     * its saved device info is loaded and a scan is started.
     */
    public void onUserChange(String userJson) {
        Log.d(LOG_TAG, "onUserChange:" + userJson);
        if (TextUtils.isEmpty(userJson)) {
            quit();
        }
        userAccount = userJson;
        fillDeviceList(NASSettings.getInstance().getNasDeviceInfo(userAccount));
        startLocalScan();
    }

    /**
     * On invalid JSON the exception is logged and deviceList keeps its previous value.
     */
    public final void fillDeviceList(String jsonA) {
        Log.e(LOG_TAG, "fillDeviceList=" + jsonA);
        try {
            deviceList = new JSONArray(jsonA);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "fillDeviceList json e=" + e.getMessage(), e);
        }
    }

    /**
     * taskType is not used: every autoBackup task is returned, whatever its state.
     */
    public final List<NASBaseTask> getRunningTasks(String taskType) {
        List tasks = taskList.stream().filter(NASTaskManager::isAutoBackupTask).collect(Collectors.toList());
        Log.d(LOG_TAG, "getRunningTasks:" + tasks);
        return tasks;
    }

    public static boolean isAutoBackupTask(NASBaseTask nasBaseTask) {
        return "autoBackup".equals(nasBaseTask.taskType);
    }

    /**
     * Always returns a new list. Unlike removeTask, it does not compare the user account.
     */
    public final List<NASBaseTask> findTasks(String taskType, String deviceId, String nasAccountId) {
        List tasks = taskList.stream().filter(task -> isSameTask(taskType, deviceId, nasAccountId, task)).collect(Collectors.toList());
        Log.d(LOG_TAG, "Filtered tasks: " + tasks);
        return tasks;
    }

    public static boolean isSameTask(String taskType, String deviceId, String nasAccountId, NASBaseTask task) {
        return task.taskType.equals(taskType) && task.deviceId.equals(deviceId) && task.nasAccountId.equals(nasAccountId);
    }

    public void onNASResume() {
        startLocalScan();
    }

    /**
     * If the scan found this device, its address and encryption are copied onto the current CPE
     * device, or it becomes the current device, and inLan becomes true. Topic and connector values
     * come from the matching saved record. The device is then marked bound, MQTT is started and
     * the device is made current.
     */
    public void startMqtt(String deviceId) {
        CPEDevice cpeDevice = CPEManage.getInstance().getCurrentCPEDeivce();
        boolean inLan = false;
        CPEDevice device = searchRouterList.get(deviceId);
        if (device != null) {
            Log.d(LOG_TAG, "startMqtt dev oid:" + device.getOid() + ",islan:" + device.IsInLAN() + ",isbind:" + device.isBind());
            if (cpeDevice == null) {
                cpeDevice = device;
            } else {
                cpeDevice.setCPEAddress(device.getCPEAddress());
                cpeDevice.setEncryption(device.getEncryption());
            }
            inLan = true;
        }
        JSONObject nasObject = null;
        // Reset first, so values from a device used earlier cannot carry over when this one has no
        // record.
        currentOid = deviceId;
        mqttTopic = "";
        mqttUrl = "";
        mqttAccessKey = "";
        connectorObject = null;
        if (deviceList != null && deviceList.length() > 0) {
            try {
                for (int j = 0; j < deviceList.length(); j++) {
                    if (deviceList.getJSONObject(j).optString("oid").equals(deviceId)) {
                        nasObject = deviceList.getJSONObject(j);
                    }
                }
                Log.d(LOG_TAG, "get nasObject:" + nasObject);
                // If no saved record matches, nasObject is null; the exception is logged and
                // topic, URL and key stay empty.
                mqttTopic = nasObject.optString("topic");
                connectorObject = nasObject.optJSONObject("connector");
                if (connectorObject != null) {
                    Log.d(LOG_TAG, "get mqttConnector:" + connectorObject);
                    mqttUrl = connectorObject.optString("url");
                    mqttAccessKey = connectorObject.optString("acckey");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "startMqtt:" + e.getMessage());
            }
        }
        bindDevInfo = new ZBindDevInfo(currentOid, mqttTopic, "", mqttAccessKey, mqttUrl);
        if (cpeDevice == null) {
            cpeDevice = new CPEDevice(bindDevInfo);
            cpeDevice.setBind(true);
        } else {
            cpeDevice.setBind(true);
            cpeDevice.setM_BindDevInfo(bindDevInfo);
            if (connectorObject != null) {
                cpeDevice.upDataFromRouter(mqttAccessKey, mqttUrl);
            }
        }
        // Must follow the field setup above, because the connect callback reads bindDevInfo,
        // mqttUrl and mqttTopic.
        connectMqtt();
        CPEManage.getInstance().setCurrentCPEDevice(cpeDevice);
        // Set after setCurrentCPEDevice, so the device left current has the LAN flag from this
        // call.
        cpeDevice.setInLAN(inLan);
    }

    /**
     * Works only when no MQTT service exists yet; if one exists, this call does nothing and the
     * new device settings are not used here.
     */
    public void connectMqtt() {
        if (NetUtils.mqttService == null) {
            try {
                ZTERouterSDK.startMqttServer(new MqttServerInterface() {
                    @Override
                    public void onServiceConnected(boolean ret) {
                        if (ret) {
                            Log.d(LOG_TAG, "onServiceConnected:" + ret);
                            if (NetUtils.mqttService != null) {
                                // The fields are read when the service connects, not when
                                // connectMqtt is called, so a startMqtt call made in between
                                // changes the values used.
                                String mqttsession = bindDevInfo.getMqttSession();
                                NetUtils.mqttService.createMQTTClient(mqttUrl, new String[]{ZTERouterSDK.getM_MobileDevInfo().getUUID()}, mqttTopic, mqttsession, null);
                                NetUtils.mqttService.startConnect(mqttsession, mqttUrl);
                            }
                        }
                    }


                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
