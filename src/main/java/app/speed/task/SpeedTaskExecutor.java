/*
 * Turns a JSON test request into a run on the shared TaskExecutor, and turns each test's progress
 * and results back into JSON strings for the SpeedTaskListener. startTest parses the request,
 * picks one test kind and starts it with a new inner listener. Those listeners send samples
 * through report_qos and final records through report_result. A speed test needs a server match
 * first. The serverMatched and started flags are shared by startTest, ServerMatchListener,
 * SpeedTestResultListener and reportNetworkChange, so a match that finishes while started is set
 * goes straight on into the speed test.
 */
package app.speed.task;

import app.netcheck.report.DeviceConfig;
import app.netcheck.report.TaskExecutor;
import app.network.speed.monitor.NetworkMonitor;
import app.network.phone.LogUploader;
import app.network.phone.NetworkUtils2;
import app.network.phone.PrefStore;
import app.net.dns.DnsRequest;
import app.net.dns.DnsResult;
import app.net.download.CategoryEntry;
import app.net.download.DownloadResult;
import app.net.servermatch.ServerMatchRequest;
import app.net.servermatch.ServerMatchResult;
import app.net.tcp.SpeedResult;
import app.net.tcp.SpeedSample;
import app.net.tcp.SpeedSampler;
import app.net.tcp.TestConfig;
import app.ping.probe.PingConfig;
import app.ping.probe.PingResult;
import app.ping.PingTarget;
import app.ping.server.ServerResult;
import app.ping.server.TypeEntry;
import app.probe.video.BitrateItem;
import app.probe.video.QosData;
import app.probe.video.VideoProbeResult;
import app.speedtest.model.LocationData;
import app.speedtest.model.NetworkClass;
import app.task.QosSample;
import app.task.TaskListener;
import app.task.TaskTypes;
import app.task.browser.BrowserTarget;
import app.task.browser.PageLoadWebView;
import app.task.browser.PageResult;
import app.util.DnsUtil;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ThreadUtil2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiInfo;
import android.view.SurfaceView;

import com.caict.speed.api.SpeedTaskListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not thread-confined by itself: the flags below are read and written from runner callbacks and
 * from network-monitor callbacks without locking.
 */
public class SpeedTaskExecutor {
    public Context context;
    public TaskExecutor taskRunner;
    public NetworkMonitor netMonitor;
    public PageLoadWebView webView = null;
    /**
     * Set only after a server match with code 0. While it is false, a speedtest request runs a
     * server match first. It is cleared by a failed match, by stopMonitor, and by
     * reportNetworkChange when no speed test is in progress.
     */
    public boolean serverMatched = false;
    /**
     * True from a speedtest request until its final result arrives. A match that completes while
     * this is set starts the speed test. reportNetworkChange skips rematching while it is set.
     */
    public boolean started = false;
    private static final String TAG = "SpeedTaskExecutor";

    public DeviceConfig precheckConfig = null;
    /**
     * Set when an operator change arrives while a task is running. That task is then cancelled
     * with 108. Only SpeedTestResultListener sends the deferred network-change report and clears
     * this flag.
     */
    public boolean pendingNetworkChange = false;
    /**
     * Compared with ThreadUtil2.currentTime() in retestIfDue, so log uploads are at least 15*1000
     * of its units apart. recordCheckTime also stamps it.
     */
    public long lastCheckTime = 0;

    /**
     * stopMonitor removes this exact instance, so it must stay the same object that the
     * constructor registered.
     */
    public NetworkMonitor.MonitorListener networkChangeListener = new NetworkChangeListener(); //保存对象引用

    public SpeedTaskListener taskListener;
    /**
     * The network listener is registered before the constructor returns, so operator changes are
     * handled from then on. The page-load view is built once and reused by every browser test.
     */
    public SpeedTaskExecutor(TaskExecutor runner, SpeedTaskListener listener, NetworkMonitor monitor, Context ctx, DeviceConfig config) {
        taskRunner = runner;
        this.context = ctx;
        this.taskListener = listener;
        netMonitor = monitor;
        netMonitor.addListener(networkChangeListener);
        webView = new PageLoadWebView(context);
        precheckConfig = config;
    }

    /**
     * Returns 992 at once, without parsing, if the runner is busy. Otherwise it returns the
     * runner's error code as read after dispatch. An unknown or empty testtype dispatches nothing
     * and returns whatever code the runner holds.
     */
    public int startTest(String cfgText, SurfaceView surface) {
        if (taskRunner.isRunning()) {
            return 992;
        }

        // Defaults for when pkg_count or pkg_size is absent. Only the ping branch uses them.
        int speedTimes = 5;
        int pingSize = 64;
        String taskType = "";
        String extraParam = "";
        try {
            JSONObject cfgObj = new JSONObject(cfgText);
            // getString throws when a key is missing. A missing testtype leaves taskType empty, so
            // no test starts. A missing params keeps the parsed testtype but skips pkg_count and
            // pkg_size, so the test still runs with an empty extraParam and the defaults.
            taskType = cfgObj.getString("testtype");
            extraParam = cfgObj.getString("params");

            if (cfgObj.has("pkg_count")) // for ping test
            {
                // Clamped to 1..100. For example, 250 becomes 100 and 0 or -3 becomes 1.
                speedTimes = cfgObj.getInt("pkg_count");
                if (speedTimes > 100)
                    speedTimes = 100;
                if (speedTimes < 1)
                    speedTimes = 1;
            }
            if (cfgObj.has("pkg_size")) // for ping test
            {
                pingSize = cfgObj.getInt("pkg_size");
                // Clamped to 16..1472. For example, 2000 becomes 1472 and 8 becomes 16.
                if (pingSize > 1472)
                    pingSize = 1472;
                if (pingSize < 16)
                    pingSize = 16;
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }

        // Cleared for every request, so a server match that finishes during a non-speed test does
        // not start a speed test.
        started = false;

        if (taskType.equals("speedtest")) {
            started = true;
            // When already matched, the speed test runs now. Otherwise only the match runs here,
            // and ServerMatchListener starts the speed test because started is true.
            if (serverMatched) {
                taskRunner.runSpeedTest(new PingQosListener(),
                        new DownloadTestListener(),
                        new UploadTestListener(),
                        new SpeedTestResultListener(),
                        false);
            } else {
                taskRunner.runServerMatchTask(new ServerMatchListener());
            }
        } else if (taskType.equals("browser")) {
            // For browser, video, filedown and game, the params string is handed to the runner as
            // its filter name before the run.
            taskRunner.setFilterName(extraParam);
            taskRunner.runBrowserTest(new BrowserTestListener(), webView, webView.getUserAgent(), false);
        } else if (taskType.equals("video")) {
            taskRunner.setFilterName(extraParam);
            // This cast throws ClassCastException unless the context is a ContextWrapper, such as
            // an Activity.
            taskRunner.runVideoTest(new VideoTestListener(), (ContextWrapper)context, surface, false);
        } else if (taskType.equals("filedown")) {
            taskRunner.setFilterName(extraParam);
            taskRunner.runFileDownloadTest(new FileDownListener(), false);
        } else if (taskType.equals("game")) {
            taskRunner.setFilterName(extraParam);
            taskRunner.runGameTest(new GameTestListener(), false);
        } else if (taskType.equals("ping")) {
            // An empty params gives an empty target list, which is still passed to the runner.
            // Otherwise there is one target, using the clamped count and size.
            List<PingTarget> targetList = new ArrayList<>();
            if (!extraParam.isEmpty()) {
                PingTarget target = new PingTarget();
                target.host = extraParam;
                target.count = speedTimes;
                target.timeout = 2;
                target.size = pingSize;
                targetList.add(target);
            }
            taskRunner.runPingTest(new PingTestListener(), targetList, false);
        } else if (taskType.equals("dns")) {
            taskRunner.runDnsTest(new DnsTestListener(), extraParam, false);
        }

        // A non-zero code after dispatch is logged. In auto-test mode it also starts an
        // asynchronous log upload, which runs regardless of the 15*1000 spacing that retestIfDue
        // applies.
        int errCode = taskRunner.getErrorCode();
        if (errCode != 0) {
            Logger.info(TAG, "RunPrecheckCode: " + taskRunner.getErrorCode());
            if (precheckConfig.getAutoTest().getFlag()) {
                LogUploader uploader = new LogUploader(context, true);
                uploader.startAsync();
            }
        }
        return taskRunner.getErrorCode();
    }

    /**
     * Cancels any running task with code 990, then stamps lastCheckTime. SpeedTestResultListener
     * skips retestIfDue for 990, and the new stamp holds off retestIfDue's upload for another
     * 15*1000 units.
     */
    public void recordCheckTime() {
        if (taskRunner.isRunning()) {
            taskRunner.cancelTask(990);
        }
        lastCheckTime = ThreadUtil2.currentTime();
    }

    public boolean isServerMatched() {
        return serverMatched;
    }

    /**
     * Only onResult acts. On code 0 it reports the matched server together with the current
     * network and operator description, sets serverMatched, and chains the speed test if one was
     * requested. On any other code it reports the failure, clears serverMatched, and, if a speed
     * test was requested, also sends a speedtest record with result 139 and zero figures, so the
     * caller still receives a final speedtest result.
     */
    public class ServerMatchListener implements TaskListener<ServerMatchRequest, QosSample, ServerMatchResult> {
        @Override
        public void onProgress(QosSample progress) {

        }

        @Override
        public void onFrame(ServerMatchRequest frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(ServerMatchResult result) {
            if (result.getCode() == 0) {
                String outer_ip = netMonitor.getCellMonitor().getNetDesc();
                String outer_oper = DnsUtil.getOperName(PrefStore.getOperId(context));
                String outer_netclass = NetworkUtils2.getActiveNetType(context).getName();
                // Only %s conversions are used here, so the default locale cannot change the
                // numbers. They are already strings.
                String json = String.format("{\"testtype\":\"server_match\", \"result\":0, \"server\":\"%s\", \"outer_ip\":\"%s\", \"outer_oper\":\"%s\", \"netclass_name\":\"%s\"}",
                        result.getServer().getName(), outer_ip, outer_oper, outer_netclass);
                taskListener.report_result(json);
                serverMatched = true;
                if (started) {
                    taskRunner.runSpeedTest(new PingQosListener(),
                            new DownloadTestListener(),
                            new UploadTestListener(),
                            new SpeedTestResultListener(),
                            false);
                }
            } else {
                String json = String.format("{\"testtype\":\"server_match\", \"result\":%d, \"server\":\"%s\"}",
                        result.getCode(),
                        result.getServer().getName());
                taskListener.report_result(json);
                serverMatched = false;
                if (started) {
                    String testTime = result.formatTime();
                    // Locale.US keeps the decimal point in %.2f. In a locale with a comma decimal,
                    // 0.0 would print as "0,00" and break the JSON.
                    String speedTestJson = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"speedtest\",\"autotest\":0,\"server\":\"%s\",\"result\":%d,\"rtt_avg\":%.2f, \"down_speed\":%.2f,\"up_speed\":%.2f}",
                            testTime,
                            "",
                            139,
                            0.0,
                            0.0, 0.0);
                    taskListener.report_result(speedTestJson);
                }
            }
        }
    }

    /**
     * Used during a speed test only for its final ping summary, which is forwarded as a qos line
     * with the average RTT to two decimals.
     */
    public class PingQosListener implements TaskListener<PingConfig, PingResult.PingLine, PingResult> {
        @Override
        public void onProgress(PingResult.PingLine line) {

        }

        @Override
        public void onFrame(PingConfig result) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(PingResult result) {
            String rtt_avg = String.format(Locale.US, "%.2f", result.getAvg());
            String json = String.format("{\"testtype\":\"speedtest\", \"qos_type\":\"ping\", \"rtt_avg\":%s}", rtt_avg);
            taskListener.report_qos(json);
        }
    }

    /**
     * Each progress sample goes out as cur_speed. The final up_speed is the sampler's
     * getTopAverage(), which is the same figure SpeedTestResultListener reports as up_speed.
     */
    public class UploadTestListener implements TaskListener<TestConfig, SpeedSample, SpeedSampler> {
        @SuppressLint("DefaultLocale")
        @Override
        public void onProgress(SpeedSample sample) {
            String speed = String.format(Locale.US, "%.2f", sample.getSpeed());
            String json = String.format("{\"testtype\":\"speedtest\", \"qos_type\":\"upload\", \"cur_speed\":%s}", speed);
            taskListener.report_qos(json);
        }

        @Override
        public void onFrame(TestConfig frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(SpeedSampler result) {
            String speed = String.format(Locale.US, "%.2f", result.getTopAverage());
            String json = String.format("{\"testtype\":\"speedtest\", \"qos_type\":\"upload_result\", \"up_speed\":%s}", speed);
            taskListener.report_qos(json);
        }
    }

    /**
     * Mirrors UploadTestListener for the download phase. The final down_speed is getTopAverage(),
     * the same as in the combined result.
     */
    public class DownloadTestListener implements TaskListener<TestConfig, SpeedSample, SpeedSampler> {
        @SuppressLint("DefaultLocale")
        @Override
        public void onProgress(SpeedSample sample) {
            String speed = String.format(Locale.US, "%.2f", sample.getSpeed());
            String json = String.format("{\"testtype\":\"speedtest\", \"qos_type\":\"download\", \"cur_speed\":%s}", speed);
            taskListener.report_qos(json);
        }

        @Override
        public void onFrame(TestConfig frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(SpeedSampler result) {
            String speed = String.format(Locale.US, "%.2f", result.getTopAverage());
            String json = String.format("{\"testtype\":\"speedtest\", \"qos_type\":\"download_result\", \"down_speed\":%s}", speed);
            taskListener.report_qos(json);
        }
    }

    /**
     * Only the final result is used. It builds the full speedtest record from the latency,
     * download and upload parts, then clears started and handles any deferred network change.
     */
    public class SpeedTestResultListener implements TaskListener<TestConfig, QosSample, SpeedResult> {
        @Override
        public void onProgress(QosSample progress) {

        }

        @Override
        public void onFrame(TestConfig frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(SpeedResult result) {
            String testTime = result.formatTime();
            String rtt_avg = String.format(Locale.US, "%.2f", result.getLatency().getAvg());
            String down_speed = String.format(Locale.US, "%.2f", result.getDownload().getTopAverage());
            String up_speed = String.format(Locale.US, "%.2f", result.getUpload().getTopAverage());
            // Loss arrives as a percentage and is reported as a fraction. For example, 25 becomes
            // "0.25".
            String pkg_loss = String.format(Locale.US, "%.2f", result.getLatency().getLoss() / 100.0f); // 转为0~1范围内的比例
            String rtt_jitter = String.format(Locale.US, "%.2f", result.getLatency().getJitter());
            String outer_ip = netMonitor.getCellMonitor().getNetDesc();
            String taskType = TaskTypes.getTypeName(result.getKind());
            String json = String.format("{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"server\":\"%s\",\"result\":%d,\"rtt_avg\":%s,\"pkg_loss\":%s,\"rtt_jitter\":%s,\"down_speed\":%s,\"up_speed\":%s, \"outer_ip\":\"%s\"}",
                    testTime,
                    taskType,
                    result.getServer().getName(),
                    result.getCode(),
                    rtt_avg, pkg_loss, rtt_jitter,
                    down_speed, up_speed, outer_ip);
            taskListener.report_result(json);

            // Cleared before the deferred network report below, so reportNetworkChange sees no
            // speed test in progress and starts a new server match.
            started = false;
            // In auto-test mode, a failed run asks retestIfDue for a log upload. Code 108 comes
            // from this class's own cancel in onOperChanged and 990 from recordCheckTime, so
            // cancellations made here never trigger it.
            if (precheckConfig.getAutoTest().getFlag()
                    && (result.getCode() != 0)
                    && (result.getCode() != 108)
                    && (result.getCode() != 990)) {
                retestIfDue();
            }
            // The report deferred by onOperChanged goes out only here, so a change that arrives
            // during a non-speed test stays pending until the next speed test result.
            if (pendingNetworkChange) {
                reportNetworkChange();
                pendingNetworkChange = false;
            }
        }
    }

    /**
     * Clearing serverMatched makes the next speedtest request match again. Removing the listener
     * stops operator-change handling, and this class never re-adds it.
     */
    public void stopMonitor() {
        serverMatched = false;
        netMonitor.removeListener(networkChangeListener);
    }

    /**
     * In auto-test mode, starts an asynchronous log upload only if more than 15*1000 units have
     * passed since lastCheckTime, then restamps. For example, with lastCheckTime 100000, a call at
     * 110000 does nothing, while a call at 115001 uploads and sets 115001.
     */
    public void retestIfDue() {
        if (precheckConfig.getAutoTest().getFlag()
                && (ThreadUtil2.currentTime() - lastCheckTime > 15*1000)) {
            // 上传log
            LogUploader uploader = new LogUploader(context, true);
            uploader.startAsync();

            lastCheckTime = ThreadUtil2.currentTime();
        }
    }

    /**
     * A new instance is created per ping run, so these counters start at zero for each run. They
     * are updated as the ping output lines arrive.
     */
    public class PingTestListener implements TaskListener<PingConfig, PingResult.PingLine, PingResult> {
        public int sendCount = 0;
        public int recvCount = 0;
        public int totalCount = 0;

        @Override
        public void onFrame(PingConfig frame) {
            // Holds the configured packet count, which is used when the statistics line arrives.
            totalCount = frame.getCount();
        }

        @Override
        public void onProgress(PingResult.PingLine line) {
            String lineText = line.getText();
            // Reply lines carry "time=", and duplicate replies are not counted. For a line such as
            // "64 bytes from h: icmp_seq=3 ttl=57 time=12 ms", recvCount goes up by one and
            // sendCount becomes 3, the sequence number parsed from between "icmp_seq=" and " ttl".
            // Integer.valueOf throws if that text is not a number.
            if (lineText.indexOf("time=") != -1 && lineText.indexOf("DUP") == -1) {
                recvCount++;
                if (lineText.indexOf("icmp_seq=") != -1) {
                    String countText = StringUtils.substringBetween(lineText, "icmp_seq=", " ttl");
                    sendCount = Integer.valueOf(countText);
                }
            } else if (lineText.indexOf("ping statistics") != -1) {
                // The summary line sets sendCount to the configured total, so the last update
                // counts every packet sent, even when the final ones got no reply.
                sendCount = totalCount;
            } else {
                // Any other line, such as the header, produces no qos update.
                return;
            }

            String json = String.format("{\"testtype\":\"ping\", \"sendpkg_count\":%d,\"recvpkg_count\":%d}",
                    sendCount,
                    recvCount);
            taskListener.report_qos(json);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(PingResult result) {
            String taskType = TaskTypes.getTypeName(result.getKind());
            String testTime = result.formatTime();
            // Loss is reported as a fraction of the percentage. For example, 20 becomes 0.20.
            // Locale.US keeps the %.2f values JSON-valid.
            String json = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"target\":\"%s\",\"result\":%d, \"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f,\"sendpkg_count\":%d,\"recvpkg_count\":%d,\"outer_ip\":\"%s\"}",
                    testTime,
                    taskType,
                    result.getAddress(),
                    result.getCode(),
                    result.getAvg(),
                    result.getLoss() / 100.0, // 转为0~1范围内的比例
                    result.getJitter(),
                    result.getSent(),
                    result.getReceived(),
                    netMonitor.getCellMonitor().getNetDesc());
            taskListener.report_result(json);
        }
    }

    /**
     * Each progress sample goes out as cur_speed. The final record carries the average speed, the
     * file name, and the speed level as a quoted rating.
     */
    public class FileDownListener implements TaskListener<CategoryEntry, SpeedSample, DownloadResult> {
        @Override
        public void onFrame(CategoryEntry frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(DownloadResult result) {
            String testTime = result.formatTime();
            String avgSpeed = String.format(Locale.US, "%.2f", result.getAvgSpeed());
            String outer_ip = netMonitor.getCellMonitor().getNetDesc();
            String taskType = TaskTypes.getTypeName(result.getKind());
            // The rating is wrapped in quotes in the format string, so the JSON carries it as a
            // string, not a number.
            String json = String.format("{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"file_name\":\"%s\",\"result\":%d,\"avg_speed\":%s, \"outer_ip\":\"%s\", \"rating\":\"%d\"}",
                    testTime,
                    taskType,
                    result.getFileName(),
                    result.getCode(),
                    avgSpeed, outer_ip, result.getSpeedLevel());
            taskListener.report_result(json);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onProgress(SpeedSample sample) {
            String cur_speed = String.format(Locale.US, "%.2f", sample.getSpeed());
            String json = String.format("{\"testtype\":\"filedown\", \"cur_speed\":%s}", cur_speed);
            taskListener.report_qos(json);
        }
    }

    /**
     * Progress lines carry the current speed and a capped percentage. The final record carries the
     * first-buffer delay, the stall rate, the average speed and the quality level as a quoted
     * rating.
     */
    public class VideoTestListener implements TaskListener<BitrateItem, QosData, VideoProbeResult> {
        @Override
        public void onFrame(BitrateItem frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onProgress(QosData data) {
            // Capped at 100. For example, 130 is sent as 100, and values below 100 pass unchanged.
            long progress = data.getProgress() >= 100 ? 100 : data.getProgress();
            String speed = String.format(Locale.US, "%.2f", data.getSpeed());
            String json = String.format("{\"testtype\":\"video\", \"cur_speed\":%s, \"cur_progress\":%d }",
                    speed, progress);
            taskListener.report_qos(json);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(VideoProbeResult result) {
            String testTime = result.formatTime();
            String initbuff_delay = String.format("%d", result.getFirstBufferDelay());
            String stalling_ratio = String.format(Locale.US, "%.2f", result.getStallRate());
            String avg_speed = String.format(Locale.US, "%.2f", result.getAvgSpeed());
            String outer_ip = netMonitor.getCellMonitor().getNetDesc();
            String taskType = TaskTypes.getTypeName(result.getKind());
            String json = String.format("{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"video_name\":\"%s\",\"result\":%d,\"initbuff_delay\":%s, \"stalling_ratio\":%s, \"avg_speed\":%s, \"outer_ip\":\"%s\", \"rating\":\"%d\"}",
                    testTime,
                    taskType,
                    result.getVideoName(),
                    result.getCode(),
                    initbuff_delay, stalling_ratio,
                    avg_speed, outer_ip, result.getQualityLevel());
            taskListener.report_result(json);
        }
    }

    /**
     * Only the final result is used. It reports the queried host, the resolved IP, the delay and
     * the current network description.
     */
    public class DnsTestListener implements TaskListener<DnsRequest, QosSample, DnsResult> {
        @Override
        public void onProgress(QosSample progress) {

        }

        @Override
        public void onFrame(DnsRequest frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(DnsResult result) {
            String testTime = result.formatTime();
            String outer_ip = netMonitor.getCellMonitor().getNetDesc();
            String taskType = TaskTypes.getTypeName(result.getKind());
            String json = String.format("{\"test_time\":\"%s\", \"testtype\":\"%s\", \"autotest\":0, \"target\":\"%s\", \"result\":%d, \"ip\":\"%s\", \"delay\":%d, \"outer_ip\":\"%s\"}",
                    testTime,
                    taskType,
                    result.getHost(),
                    result.getCode(),
                    result.getIp(),
                    result.getDelay(),
                    outer_ip);
            taskListener.report_result(json);
        }
    }

    /**
     * Progress is sent as a capped percentage. The final record takes the RTT, loss and jitter
     * from the nested result, with loss converted to a fraction, as in the other listeners.
     */
    public class GameTestListener implements TaskListener<TypeEntry, QosSample, ServerResult> {
        @Override
        public void onProgress(QosSample progress) {
            // Capped at 100. For example, 120 is sent as 100.
            long cur_progress = progress.getProgress() >= 100 ? 100 : progress.getProgress();
            String json = String.format("{\"testtype\":\"game\", \"cur_progress\":%d}", cur_progress);
            taskListener.report_qos(json);
        }

        @Override
        public void onFrame(TypeEntry frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(ServerResult result) {
            String outer_ip = netMonitor.getCellMonitor().getNetDesc();
            String taskType = TaskTypes.getTypeName(result.getKind());
            String json = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"game_name\":\"%s\",\"result\":%d,\"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f, \"outer_ip\":\"%s\", \"rating\":%d}",
                    result.formatTime(),
                    taskType,
                    result.getName(),
                    result.getCode(),
                    result.getResult().getAvg(),
                    result.getResult().getLoss() / 100.0f, // 转为0~1范围内的比例
                    result.getResult().getJitter(),
                    outer_ip,
                    (int)result.getJitter());
            taskListener.report_result(json);

        }
    }

    /**
     * Progress is sent as a capped percentage. The final record carries the first-screen delay,
     * the full page-open delay and the speed level as a quoted rating.
     */
    public class BrowserTestListener implements TaskListener<BrowserTarget, QosSample, PageResult> {
        @SuppressLint("DefaultLocale")
        @Override
        public void onProgress(QosSample progress) {
            long progressVal = progress.getProgress() >= 100 ? 100 : progress.getProgress();
            String json = String.format("{\"testtype\":\"browser\", \"cur_progress\":%d}", progressVal);
            taskListener.report_qos(json);
        }

        @Override
        public void onFrame(BrowserTarget frame) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onResult(PageResult result) {
            String testTime = result.formatTime();
            String firstscreen_delay = String.format("%d", result.getFirstScreenDelay());
            String pagetotal_delay = String.format("%d", result.getPageOpenDelay());
            String outer_ip = netMonitor.getCellMonitor().getNetDesc();
            String taskType = TaskTypes.getTypeName(result.getKind());
            String json = String.format("{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"site_name\":\"%s\",\"result\":%d,\"firstscreen_delay\":%s, \"pagetotal_delay\":%s, \"outer_ip\":\"%s\", \"rating\":\"%d\"}",
                    testTime,
                    taskType,
                    result.getPageName(),
                    result.getCode(),
                    firstscreen_delay, pagetotal_delay,
                    outer_ip, result.getSpeedLevel());
            taskListener.report_result(json);
        }
    }

    /**
     * Only onOperChanged acts. Wi-Fi, network-class and location changes are ignored.
     */
    public class NetworkChangeListener implements NetworkMonitor.MonitorListener
    {
        @Override
        public void onWifiChanged(WifiInfo newWifi)
        {
        }

        @Override
        public void onNetChanged(NetworkClass netClass)
        {
        }

        @Override
        public void onOperChanged(int operId)
        {
            Logger.debug(TAG, "MyNetworkChange.onNetInfoInitFinish");
            // Only operId 1 is handled. If a task is running, it is cancelled with 108 and the
            // report is deferred through pendingNetworkChange. If no task is running, the report
            // is sent now.
            if (operId == 1) {
                if (taskRunner.isRunning()) {
                    pendingNetworkChange = true;
                    taskRunner.cancelTask(108);
                } else {
                    reportNetworkChange();
                }
            }
        }

        @Override
        public void onLocationChanged(LocationData newLocation)
        {
        }
    }

    /**
     * Reports the current network, operator and network class as a network_change record. When no
     * speed test is in progress, it also drops the old match and starts a new server match.
     * Because started is false, that match only reports its result and does not chain a speed
     * test.
     */
    public final void reportNetworkChange() {
        String outer_ip = netMonitor.getCellMonitor().getNetDesc();
        String outer_oper = DnsUtil.getOperName(PrefStore.getOperId(context));
        String outer_netclass = NetworkUtils2.getActiveNetType(context).getName();
        String json = String.format("{\"testtype\":\"%s\", \"result\":0, \"outer_ip\":\"%s\", \"outer_oper\":\"%s\", \"netclass_name\":\"%s\"}",
                "network_change",
                outer_ip, outer_oper, outer_netclass);
        taskListener.report_result(json);
        if (!started) {
            serverMatched = false;
            taskRunner.runServerMatchTask(new ServerMatchListener());
        }
    }
}
