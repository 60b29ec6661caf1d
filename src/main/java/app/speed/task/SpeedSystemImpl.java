/*
 * Implements the speed-test SDK entry point. init accepts a token through a native check, and
 * initSdk then prepares directories and logging and starts two background threads: one probes ping
 * support and the other picks the first HTTP server that answers as valid. When a server answers,
 * the worker thread posts message 1 to callbackHandler, whose looper thread builds the helpers in
 * createMembers and starts them in startSystem. The worker then polls with message 2 until the
 * task runner reports a match, and reports the init outcome through message 3. The interface
 * methods other than init first call isTokenChecked, and most also require hasInited, returning
 * fixed codes or empty JSON otherwise.
 */
package app.speed.task;

import app.collect.buffer.HistoryBuffer;
import app.collect.buffer.TestRecord;
import app.network.speed.monitor.NetworkMonitor;
import app.netcheck.report.DeviceConfig;
import app.netcheck.report.SettingsHelper;
import app.netcheck.report.TaskExecutor;
import app.netcheck.report.TestResultHandler;
import app.network.phone.PrefStore;
import app.ping.PingConfig;
import app.speedtest.model.LocationData;
import app.speedtest.model.ServerConfig;
import app.speedtest.model.TestServer;
import app.task.TaskTypes;
import app.util.AppUtil;
import app.util.DateFormatter;
import app.util.DirUtil;
import app.util.DnsUtil;
import app.util.HttpUtil;
import app.util.Logger;
import app.util.ShellUtil;
import app.util.StringUtils;
import app.util.TextUtil;
import app.util.ThreadUtil2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.SurfaceView;

import com.caict.speed.api.ISpeedSystem;
import com.caict.speed.api.Jni;
import com.caict.speed.api.SpeedLocation;
import com.caict.speed.api.SpeedTaskListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedSystemImpl implements ISpeedSystem {
    public Context context;
    /**
     * Set only by a successful init and cleared by uninit; every interface method except init
     * checks it before doing anything.
     */
    public boolean tokenChecked = false;
    /**
     * Guards startSystem and stopSystem so the helpers are started and stopped at most once per
     * cycle.
     */
    public boolean started = false;
    public NetworkMonitor monitor;
    public SettingsHelper settings;
    public HistoryBuffer historyBuffer;
    public TestResultHandler resultHandler;
    public TaskExecutor taskExecutor;
    public SpeedTaskExecutor taskRunner;
    public SpeedTaskListener taskListener;
    /**
     * Written by the server-probe thread and read by upload_log and the init failure path to
     * decide whether the task runner may retest.
     */
    public boolean validHttpServer = false;
    /**
     * Volatile because it is written on the handler's looper thread (message 2) and read by the
     * server-probe thread while it polls.
     */
    public volatile boolean matchSuccess = false;
    /**
     * Becomes true only when the server-probe thread sees a match; it gates history, settings,
     * status, tasks and location updates.
     */
    public volatile boolean hasInited = false;
    /**
     * Built with no explicit Looper, so it binds to the looper of the thread that constructs this
     * object; that thread must have one, and all three messages run there.
     */
    public Handler callbackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Message 1 builds and starts the helpers, 2 refreshes the match flag, and 3 reports
            // the init result to the listener with arg1 as the code.
            switch (message.what) {
                case 1:
                    createMembers();
                    startSystem();
                    break;
                case 2:
                    // A match counts only while no task is running, so a busy executor keeps the
                    // poll going.
                    matchSuccess = taskRunner.isServerMatched() && !taskExecutor.isRunning();
                    break;
                case 3:
                    // For example, arg1 of 993 yields {"testtype":"init","result":993}, and arg1
                    // of 0 marks success.
                    String initStr = String.format("{\"testtype\":\"init\",\"result\":%d}", message.arg1);
                    taskListener.report_result(initStr);
                    break;
            }
            return true;
        }
    });

    public SpeedSystemImpl(Context context) {
        this.context = context;
    }

    @Override
    public void upload_log() {
        // Retesting is delegated to the task runner and only happens once a valid server was
        // found.
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "upload_log");
        if (this.validHttpServer) {
            this.taskRunner.retestIfDue();
        }
    }

    public void stopSystem() {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "stop_system");
        // The started check makes a second call a no-op, and uninit relies on this same flag
        // before calling here.
        if (this.started) {
            this.started = false;
            this.resultHandler.onStop();
            this.settings.stop();
            this.monitor.stopMonitor();
            this.historyBuffer.stop();
            this.taskRunner.stopMonitor();
        }
    }

    @Override
    public void cancel_task() {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "cancel_task");
        if (this.hasInited) {
            // Cancelling is delegated to the task runner's recordCheckTime rather than stopping
            // the executor directly.
            this.taskRunner.recordCheckTime();
        }
    }

    @Override
    public String get_history() {
        if (!isTokenChecked()) return "[]";
        Logger.info("SpeedSystem", "get_history");
        if (!this.hasInited) return "[]";
        Log.i("SpeedSystem", "get_history: " + this.historyBuffer.getHistory());
        String resultString = "[]";
        List<TestRecord> recordList = this.historyBuffer.getHistory();
        // With no records the method returns "[]"; otherwise each record is appended as an object
        // followed by a comma.
        if (recordList.size() > 0) {
            String recordsJson = "[";
            for (TestRecord record : recordList) {
                recordsJson = recordsJson + String.format("{\"id\":\"%s\",\"test_time\":\"%s\",\"test_type\":\"%s\",\"net_type\":\"%s\",\"kpis\":%s},", record.getId(), record.getTestTime(), TaskTypes.getTypeCode(record.getTestType()), record.getNetClass(), record.getKpisDetail());
            }
            // Drops the final comma; for two records the text goes from "[{a},{b}," to
            // "[{a},{b}]".
            resultString = recordsJson.substring(0, recordsJson.length() - 1) + "]";
        }
        return resultString;
    }

    @Override
    public int getStatus() {
        if (!isTokenChecked()) return -1;
        Logger.info("SpeedSystem", "getStatus");
        if (!this.hasInited) return -1;
        // Returns -1 before token check or init, 1 while the task executor is running, and 0 when
        // idle.
        return this.taskExecutor.isRunning() ? 1 : 0;
    }

    @Override
    public String getSettings() {
        if (!isTokenChecked()) return "{}";
        Logger.info("SpeedSystem", "getSettings");
        if (!this.hasInited) return "{}";
        // A category appears only when its list is non-empty. The browser "catg" field carries the
        // host. The last list written drops its trailing comma.
        String resultString = "{\n";
        DeviceConfig config = this.settings.getDeviceConfig();
        // Each list emits its elements joined by commas, so one service gives "browser":[ followed
        // by a single object and "],".
        if (config.getServices().size() > 0) {
            String browserJson = resultString + "\"browser\":[\n";
            for (int i = 0; i < config.getServices().size(); i++) {
                browserJson = browserJson + "{\"name\":\"" + config.getServices().get(i).getName() + "\",\"catg\":\"" + config.getServices().get(i).getHost() + "\"}";
                if (i != config.getServices().size() - 1) {
                    browserJson = browserJson + ",";
                }
            }
            resultString = browserJson + "],\n";
        }
        if (config.getQualityItems().size() > 0) {
            String videoJson = resultString + "\"video\":[\n";
            for (int i = 0; i < config.getQualityItems().size(); i++) {
                videoJson = videoJson + "\"" + config.getQualityItems().get(i).getName() + "\"";
                if (i != config.getQualityItems().size() - 1) {
                    videoJson = videoJson + ",";
                }
            }
            resultString = videoJson + "],\n";
        }
        if (config.getCategoryItems().size() > 0) {
            String filedownJson = resultString + "\"filedown\":[\n";
            for (int i = 0; i < config.getCategoryItems().size(); i++) {
                filedownJson = filedownJson + "\"" + config.getCategoryItems().get(i).getName() + "\"";
                if (i != config.getCategoryItems().size() - 1) {
                    filedownJson = filedownJson + ",";
                }
            }
            resultString = filedownJson + "],\n";
        }
        if (config.getTypeItems().size() > 0) {
            String gameJson = resultString + "\"game\":[\n";
            for (int i = 0; i < config.getTypeItems().size(); i++) {
                gameJson = gameJson + "{\"name\":\"" + config.getTypeItems().get(i).getName() + "\"}";
                if (i != config.getTypeItems().size() - 1) {
                    gameJson = gameJson + ",";
                }
            }
            // The game list is written without a trailing comma, so if it is present the final
            // replaceAll changes nothing.
            resultString = gameJson + "]\n";
        }
        // Only a comma directly before the final newline is removed, turning a last "],\n" into
        // "]\n"; with all lists empty the result is "{\n}".
        return resultString.replaceAll(",\n$", "\n") + "}";
    }

    @Override
    public void clear_history() {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "clear_history");
        if (this.hasInited) {
            this.historyBuffer.clearAll();
        }
    }

    @Override
    public void clear_specific_history(String testinfo) {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "clear_specific_history:" + testinfo);
        if (this.hasInited) {
            String testType = "";
            String testId = "";
            // If parsing fails, the fields not yet read stay empty and clearRecord is still called
            // with whatever was parsed.
            try {
                JSONObject jsonObject = new JSONObject(testinfo);
                testType = jsonObject.getString("testtype");
                testId = jsonObject.getString("testid");
            } catch (JSONException e) {
                Logger.error("SpeedSystem", e);
            }
            this.historyBuffer.clearRecord(testType, testId);
        }
    }

    @Override
    public int do_task(String params, SurfaceView videoSurfaceView) {
        // 991 is the rejection code both before the token is accepted and before init completes;
        // otherwise the task runner's own code is returned.
        if (!isTokenChecked()) return 991;
        Logger.info("SpeedSystem", "do_task params:" + params);
        if (this.hasInited) {
            return this.taskRunner.startTest(params, videoSurfaceView);
        }
        return 991;
    }

    public final boolean isTokenChecked() {
        if (this.tokenChecked) {
            // Logs every state flag on each successful check, so each guarded API call leaves a
            // state trace in the log.
            Logger.info("SpeedSystem", "mTokenChecked:" + this.tokenChecked + " mStarted:" + this.started + " mValidHttpServer:" + this.validHttpServer + " mMatchSuccess:" + this.matchSuccess + " mHasInited:" + this.hasInited);
            return true;
        }
        return false;
    }

    /**
     * Runs on the handler's looper thread in response to message 1; construction order follows
     * dependencies, since the result handler needs the monitor and history buffer, and the task
     * executor needs the result handler.
     */
    public final void createMembers() {
        Logger.info("SpeedSystem", "createMembers");
        Logger.info("SpeedSystem", "create SettingsHelper");
        this.settings = new SettingsHelper(this.context);
        Logger.info("SpeedSystem", "create Monitor");
        this.monitor = new NetworkMonitor(this.context);
        Logger.info("SpeedSystem", "create CollectionBuffer");
        this.historyBuffer = new HistoryBuffer(this.context);
        Logger.info("SpeedSystem", "create TestResultHandler");
        this.resultHandler = new TestResultHandler(this.context, this.monitor, this.historyBuffer);
        Logger.info("SpeedSystem", "create TaskExecutor");
        this.taskExecutor = new TaskExecutor(this.context, this.resultHandler, this.settings.getDeviceConfig());
        // PrefStore needs the context before setRouteInfo and the server saves below write through
        // it.
        PrefStore.appContext = this.context;
        // Passes the token check because init set tokenChecked before initSdk started the thread
        // that triggers this method.
        setRouteInfo("", "");
        Logger.info("SpeedSystem", "createDefaultTaierServer");
        TestServer server = TestServer.createDefault();
        PrefStore.saveServerInfo(this.context, server);
        PrefStore.saveSpeedServerAuto(this.context, true);
        // Uses taskListener, which init stores before initSdk, so the runner can report results to
        // the caller.
        this.taskRunner = new SpeedTaskExecutor(this.taskExecutor, this.taskListener, this.monitor, this.context, this.settings.getDeviceConfig());
    }

    @Override
    public boolean init(String token, SpeedTaskListener listener) {
        // A second init after success returns true without checking the new token or replacing the
        // listener.
        if (this.tokenChecked) {
            return true;
        }
        // The token is uppercased before the native check; a failed check leaves every flag
        // unchanged.
        if (!Jni.aa(this.context, token.toUpperCase())) {
            return false;
        }
        this.tokenChecked = true;
        // The listener must be set before initSdk, because the callbacks it triggers report
        // through it.
        this.taskListener = listener;
        initSdk();
        return true;
    }

    public final void initSdk() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        ServerConfig.globalTag = "globalspeed_sdk";
        ServerConfig.init(this.context);
        // Each working directory is created only if missing, so repeated init cycles leave
        // existing data in place.
        if (!DirUtil.exists(ServerConfig.rootDir)) {
            DirUtil.createDir(ServerConfig.rootDir);
        }
        if (!DirUtil.exists(ServerConfig.dataDir)) {
            DirUtil.createDir(ServerConfig.dataDir);
        }
        if (!DirUtil.exists(ServerConfig.logDir)) {
            DirUtil.createDir(ServerConfig.logDir);
        }
        if (!DirUtil.exists(ServerConfig.tmpDir)) {
            DirUtil.createDir(ServerConfig.tmpDir);
        }
        Logger.consoleEnabled = true;
        Logger.fileEnabled = false;
        Logger.verboseEnabled = true;
        Logger.setup(TextUtil.convert(Jni.e()));
        // File logging points at the log path set up by ServerConfig.init above, so this must
        // follow that call.
        Logger.setLogFile(ServerConfig.logFilePath, 1, true);
        Logger.info("SpeedSystem", "----------------------------");
        Logger.info("SpeedSystem", AppUtil.getAppInfo(this.context) + AppUtil.getDeviceInfo(this.context));
        Logger.info("SpeedSystem", "onCreate sdk_version:20241022");
        Logger.info("SpeedSystem", "work_path:" + ServerConfig.rootDir);
        // The bundled settings file is copied from assets only when the app's file directory lacks
        // it, keeping any existing copy.
        if (!this.context.getFileStreamPath("settings_v3.xml").exists()) {
            Logger.info("SpeedSystem", "copy settings_v3.xml");
            AppUtil.copyAsset(this.context, "settings_v3.xml", "settings_v3.xml");
        }
        new Thread() {
            @Override
            public void run() {
                Logger.info("SpeedSystem", "check quick ping start.");
                // The ping binary supports a custom interval only if its help text mentions it
                if (!ShellUtil.execShell("ping -h 2>&1 |grep interval\n").isEmpty()) {
                    Logger.info("SpeedSystem", "support quick ping.");
                    // Both flags stay at their prior values when the help text lacks the word, so
                    // an unsupported ping never turns them on.
                    ServerConfig.serverChecked = true;
                    PingConfig.fastPingEnabled = true;
                }
                Logger.info("SpeedSystem", "check quick ping stop.");
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                List<String> list = new ArrayList<>();

                list.add("https://server-a.example:8443");

                list.add("http://server-b.example:8096");
                list.add("http://server-c.example:8088");
                // Reset before probing so a failed round leaves the flag false even after an
                // earlier success.
                validHttpServer = false;
                // The first server that answers as valid becomes the base URL
                for (String base : list) {
                    String url = base + ServerConfig.validServerPath + "?model=Android&mac=02:00:00:00:00:00&tag=" + "speed" + "&rnd=" + DateFormatter.now();
                    HttpUtil.HttpResponse httpResponse = HttpUtil.get(url, null, 1000);
                    // A server is accepted only when the request did not fail, the status is 200
                    // and the body lacks "valid":false; a timeout argument of 1000 is passed so
                    // each attempt is bounded.
                    if (!httpResponse.failed && httpResponse.statusCode == 200 && !httpResponse.body.contains("\"valid\":false")) {
                        validHttpServer = true;
                        ServerConfig.serverBaseUrl = base;
                        Logger.info("SpeedSystem", "set server " + base);
                        break;
                    }
                }
                // Runs whether or not any server answered, building the URLs from whatever base
                // URL ServerConfig holds at this point.
                ServerConfig.initUrls();
                DnsUtil.dnsServer = ServerConfig.serverBaseUrl;
                boolean matched = false;
                if (validHttpServer) {
                    // Message 1 hands member creation and startup to the looper thread, so the
                    // polling below waits for that work through the match flag.
                    Message msg = new Message();
                    msg.what = 1;
                    callbackHandler.sendMessage(msg);
                    // Poll the match state up to 200 times, 20 ms apart
                    for (int i = 0; i < 200; i++) {
                        ThreadUtil2.sleep(20L);
                        Message msg2 = new Message();
                        msg2.what = 2;
                        callbackHandler.sendMessage(msg2);
                        // The flag read here may come from an earlier message 2, since each
                        // message is handled asynchronously after it is sent.
                        if (matchSuccess) {
                            Message msg3 = new Message();
                            msg3.what = 3;
                            msg3.arg1 = 0;
                            callbackHandler.sendMessage(msg3);
                            // hasInited is set only on this path, after the success report is
                            // queued, so the API stays gated until a match is seen.
                            hasInited = true;
                            matched = true;
                            break;
                        }
                    }
                }
                // Reached when no server was valid or the poll ran out after about 4 seconds (200
                // × 20 ms); the listener receives result 993.
                if (!matched) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = 993;
                    callbackHandler.sendMessage(msg);
                    // With a valid server but no match, the runner is asked to retest instead of
                    // leaving init idle.
                    if (validHttpServer) {
                        taskRunner.retestIfDue();
                    }
                }
            }
        }.start();
        Logger.info("SpeedSystem", "valid_server_thread.join finish");
    }

    public final void startSystem() {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "start_system");
        if (this.started) return;
        Logger.info("SpeedSystem", "start");
        this.started = true;
        // Starts settings, history buffer, monitor and result handler in that order, then turns on
        // detailed history records.
        this.settings.start2();
        this.historyBuffer.start();
        this.monitor.startMonitor();
        this.resultHandler.onStart();
        this.historyBuffer.setWithDetail(true);
    }

    @Override
    public void uninit() {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "uninit");
        // When the system never started, nothing is reset and the token stays accepted.
        if (!this.started) return;
        stopSystem();
        this.tokenChecked = false;
        this.hasInited = false;
        this.validHttpServer = false;
        this.matchSuccess = false;
    }

    @Override
    public void setLocation(SpeedLocation speedLocation) {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "setLocation " + speedLocation.toString());
        if (this.hasInited) {
            LocationData locationData = new LocationData();
            // Double.MIN_VALUE marks an unset coordinate
            String longitude = String.valueOf(speedLocation.getLongitude());
            if (longitude.equals("4.9E-324")) {
                longitude = "";
            }
            locationData.setLongitude(longitude);

            String latitude = String.valueOf(speedLocation.getLatitude());
            if (latitude.equals("4.9E-324")) {
                latitude = "";
            }
            locationData.setLatitude(latitude);
            locationData.setSource(speedLocation.getSoure());
            // District and city both write the city field; when both are present the city value is
            // kept because it is set second.
            if (speedLocation.getDistrict() != null) {
                locationData.setCity(StringUtils.replaceSeparators(speedLocation.getDistrict()));
            }
            if (speedLocation.getCity() != null) {
                locationData.setCity(StringUtils.replaceSeparators(speedLocation.getCity()));
            }
            if (speedLocation.getProvince() != null) {
                locationData.setProvince(StringUtils.replaceSeparators(speedLocation.getProvince()));
            }
            if (speedLocation.getAddrStr() != null) {
                locationData.setAddress(StringUtils.replaceSeparators(speedLocation.getAddrStr()));
            }
            // The assembled location is handed to the monitor, so later measurements carry it.
            this.monitor.updateLocation(locationData);
        }
    }

    @Override
    public void setRouteInfo(String deviceMac, String deviceSerial) {
        if (!isTokenChecked()) return;
        Logger.info("SpeedSystem", "setRouteInfo Mac: " + deviceMac + " sn:" + deviceSerial);
        // Stores the values as given with no validation; createMembers calls this with empty
        // strings to reset both entries.
        PrefStore.saveRouteMac(this.context, deviceMac);
        PrefStore.saveRouteSn(this.context, deviceSerial);
    }
}
