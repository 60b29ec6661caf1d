/*
 * Turns a finished test result into a history row and reads row values back. The constants give
 * the column keys. The result constructor sets the shared columns through ResultRecord, then the
 * error message and code text. It then fills kpis_detail either with the result's display text or,
 * in detail mode, with a JSON string built for the first matching result type. In detail mode,
 * types with no branch here get an empty kpis_detail.
 */
package app.collect.buffer;

import app.net.dns.DnsResult;
import app.net.download.DownloadResult;
import app.net.tcp.SpeedResult;
import app.ping.probe.PingResult;
import app.ping.server.ServerResult;
import app.probe.video.VideoProbeResult;
import app.speedtest.model.WifiRecord;
import app.task.BaseResult;
import app.task.TaskTypes;
import app.task.browser.PageResult;
import net.evnelia.NetInfoBean;

import java.util.Locale;

public class TestRecord extends ResultRecord {
    /**
     * Note that DETAIL holds kpis and KPI holds kpis_detail, matching the keys
     * HistoryBuffer.readRecord reads.
     */
    public static final String ID = "id";
    public static final String TEST_TIME = "testTime";
    public static final String TEST_TYPE = "testType";
    public static final String TEST_MODE = "testMode";
    public static final String NET_TYPE = "netClass";
    public static final String ACCESS_KEY = "name";
    public static final String DETAIL = "kpis";
    public static final String KPI = "kpis_detail";

    public TestRecord() {
    }

    public TestRecord(BaseResult result, NetInfoBean netInfo, WifiRecord wifiRecord, boolean detail) {
        super(result);

        // The name column takes the error message and kpis takes the code text, in both modes.
        putValue(ACCESS_KEY, result.getErrorMessage());
        // KPI简述
        putValue(DETAIL, result.getCodeText());

        // Without detail, netInfo and wifiRecord are never touched, so both may be null on this
        // path.
        if (!detail) {
            // 具体指标
            putValue(KPI, result.getCodeDisplay());
            return;
        }

        // In detail mode netInfo must be non-null, while a null wifiRecord just gives an empty
        // SSID.
        String outIp = netInfo.getCarrierId();
        // testtype uses the type code, whereas the testType column holds the display name set by
        // ResultRecord.
        String TYPE = TaskTypes.getTypeName(result.getKind());
        // Double quotes are stripped so the SSID cannot close the JSON string it is placed in.
        String WIFI_SSID = (wifiRecord != null) ? wifiRecord.ssid.replace("\"", "") : "";
        String kpi = "";

        // Only the first matching branch runs, so a result type that extends another listed type
        // takes the earlier branch.
        if (result instanceof SpeedResult) {
            SpeedResult speedResult = (SpeedResult) result;
            String SERVER = speedResult.getServer().getName();
            int RESULT = result.getCode();
            float RTT_AVG = speedResult.getLatency().getAvg();
            // Loss arrives as a percentage and is stored as a fraction: 25 becomes 0.25, printed
            // as 0.25.
            float PKG_LOSS = speedResult.getLatency().getLoss() / 100.0F;
            float RTT_JITTER = speedResult.getLatency().getJitter();
            float DOWN_SPEED = speedResult.getDownload().getTopAverage();
            float UP_SPEED = speedResult.getUpload().getTopAverage();
            // Locale.US keeps the decimal point a dot, so %.2f output stays valid JSON in locales
            // that use a comma; autotest is written as 0 whatever the testMode column says.
            kpi = String.format(Locale.US, "{\"testtype\":\"%s\",\"autotest\":0,\"server\":\"%s\",\"result\":%d,\"rtt_avg\":%.2f,\"pkg_loss\":%.2f," +
                    "\"rtt_jitter\":%.2f,\"down_speed\":%.2f,\"up_speed\":%.2f, \"outer_ip\":\"%s\", \"wifi_ssid\":\"%s\"}", TYPE, SERVER, RESULT,
                    RTT_AVG, PKG_LOSS, RTT_JITTER, DOWN_SPEED, UP_SPEED, outIp, WIFI_SSID);

        } else if (result instanceof PageResult) {
            PageResult pageResult = (PageResult) result;
            String SITE_NAME = pageResult.getPageName();
            int RESULT = result.getCode();
            // Delays are longs formatted with %d, so they appear as whole numbers.
            long FIRSTSCREEN_DELAY = pageResult.getFirstScreenDelay();
            long PAGETOTAL_DELAY = pageResult.getPageOpenDelay();
            int RATING = pageResult.getSpeedLevel();
            kpi = String.format("{\"testtype\":\"%s\",\"autotest\":0,\"site_name\":\"%s\",\"result\":%d,\"firstscreen_delay\":%d," +
                    " \"pagetotal_delay\":%d, \"outer_ip\":\"%s\", \"rating\":\"%d\", \"wifi_ssid\":\"%s\"}", TYPE, SITE_NAME, RESULT,
                    FIRSTSCREEN_DELAY, PAGETOTAL_DELAY, outIp, RATING, WIFI_SSID);

        } else if (result instanceof VideoProbeResult) {
            VideoProbeResult videoProbeResult = (VideoProbeResult) result;
            String VIDEO_NAME = videoProbeResult.getVideoName();
            int RESULT = result.getCode();
            long INITBUFF_DELAY = videoProbeResult.getFirstBufferDelay();
            float STALLING_RATIO = videoProbeResult.getStallRate();
            float AVG_SPEED = videoProbeResult.getAvgSpeed();
            int RATING = videoProbeResult.getQualityLevel();
            // Rating is quoted as a string in the JSON, while result is a bare number.
            kpi = String.format(Locale.US, "{\"testtype\":\"%s\",\"autotest\":0,\"video_name\":\"%s\",\"result\":%d,\"initbuff_delay\":%d, " +
                    "\"stalling_ratio\":%.2f, \"avg_speed\":%.2f, \"outer_ip\":\"%s\", \"rating\":\"%d\", \"wifi_ssid\":\"%s\"}",
                    TYPE, VIDEO_NAME, RESULT, INITBUFF_DELAY, STALLING_RATIO, AVG_SPEED, outIp, RATING, WIFI_SSID);

        } else if (result instanceof DownloadResult) {
            DownloadResult downloadResult = (DownloadResult) result;
            String FILE_NAME = downloadResult.getFileName();
            int RESULT = result.getCode();
            float AVG_SPEED = downloadResult.getAvgSpeed();
            int RATING = downloadResult.getSpeedLevel();
            // Download results have a branch here but no fill hook in ResultRecord, so only this
            // JSON carries their details.
            kpi = String.format(Locale.US, "{\"testtype\":\"%s\",\"autotest\":0,\"file_name\":\"%s\",\"result\":%d,\"avg_speed\":%.2f, " +
                    "\"outer_ip\":\"%s\", \"rating\":\"%d\", \"wifi_ssid\":\"%s\"}", TYPE, FILE_NAME, RESULT, AVG_SPEED, outIp, RATING, WIFI_SSID);

        } else if (result instanceof ServerResult) {
            ServerResult gameResult = (ServerResult) result;
            String GAME_NAME = gameResult.getName();
            int RESULT = result.getCode();
            float RTT_AVG = gameResult.getResult().getAvg();
            float PKG_LOSS = gameResult.getResult().getLoss() / 100.0F;
            float RTT_JITTER = gameResult.getResult().getJitter();
            // The rating field is the game result's jitter truncated to an int, so 12.7 becomes
            // 12.
            int RATING = (int)gameResult.getJitter();
            kpi = String.format(Locale.US, "{\"testtype\":\"%s\",\"autotest\":0,\"game_name\":\"%s\", \"result\":%d,\"rtt_avg\":%.2f," +
                    "\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f, \"outer_ip\":\"%s\", \"rating\":\"%d\", \"wifi_ssid\":\"%s\"}", TYPE,
                    GAME_NAME, RESULT, RTT_AVG, PKG_LOSS, RTT_JITTER, outIp, RATING, WIFI_SSID);

        } else if (result instanceof PingResult) {
            PingResult pingResult = (PingResult) result;
            String TARGET = pingResult.getAddress();
            int RESULT = result.getCode();
            float RTT_AVG = pingResult.getAvg();
            // Same percentage-to-fraction step as above, done in double.
            double PKG_LOSS = pingResult.getLoss() / 100.0;
            float RTT_JITTER = pingResult.getJitter();
            int SEND_COUNT = pingResult.getSent();
            int RECV_COUNT = pingResult.getReceived();
            kpi = String.format(Locale.US, "{\"testtype\":\"%s\",\"autotest\":0,\"target\":\"%s\",\"result\":%d, \"rtt_avg\":%.2f," +
                    "\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f,\"sendpkg_count\":%d,\"recvpkg_count\":%d,\"outer_ip\":\"%s\", \"wifi_ssid\":\"%s\"}",
                    TYPE, TARGET, RESULT, RTT_AVG, PKG_LOSS, RTT_JITTER, SEND_COUNT, RECV_COUNT, outIp, WIFI_SSID);

        } else if (result instanceof DnsResult) {
            DnsResult dnsResult = (DnsResult) result;
                /*Host: www.baidu.com
                61.135.169.125
                61.135.169.121
                Query time: 22ms */
            String cname = "Host: "+ dnsResult.getCname() + "\n";
            String answer = ((result.getCode()==0) ?
                    (cname + dnsResult.getAnswers() + "Query time: " + dnsResult.getDelay() + "ms\nDNS测试成功") :
                    (cname + "DNS测试失败,请检查测试地址及网络是否可用"))
                    .replace("\n", "\\n").replace("\t", "\\t");

            String TARGET = dnsResult.getHost();
            int RESULT = result.getCode();
            String IP = dnsResult.getIp();
            long DELAY = dnsResult.getDelay();
            // The DNS JSON holds host, result code, resolved IP and the delay in milliseconds.
            kpi = String.format("{\"testtype\":\"%s\", \"autotest\":0, \"target\":\"%s\", \"result\":%d, \"ip\":\"%s\", " +
                    "\"delay\":%d, \"outer_ip\":\"%s\", \"wifi_ssid\":\"%s\"}", TYPE, TARGET, RESULT, IP, DELAY, outIp, WIFI_SSID);
        }

        // 关键指标
        putValue(KPI, kpi);
    }

    public String getId() {
        // Every getter goes through getValue, so the _TOP50 removal applies to these too.
        return getValue(ID, "");
    }

    public String getTestTime() {
        return getValue(TEST_TIME, "");
    }

    public String getTestType() {
        return getValue(TEST_TYPE, "");
    }

    public String getNetClass() {
        // A row without netClass reports the unknown label, matching the default readRecord uses.
        return getValue(NET_TYPE, "未知");
    }

    public String getKpisDetail() {
        return getValue(KPI, "");
    }
}
