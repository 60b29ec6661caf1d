/*
 * Turns a list of network test results into CSV reports and sends them. uploadReports groups
 * consecutive results by kind and calls buildCsvRows on each one for header and data lines. It
 * zips the per-kind texts into one archive, then posts every zip in the app directory whose name
 * carries the version tag. buildCsvRows writes the kind-specific columns first, then a shared
 * block of device, place, network, Wi-Fi and cell columns, separated by semicolons with CRLF line
 * ends. escapeCsvField keeps multi-line tool output inside a single field. Zips left by a failed
 * upload or a missing network are picked up by a later call that reaches the upload step.
 */
package app.netcheck.report;

import app.dnstest.DigResult;
import app.net.dns.DnsResult;
import app.net.download.DownloadResult;
import app.net.tcp.SpeedResult;
import app.net.traceroute.TracerouteResult;
import app.network.phone.FormatUtils;
import app.network.phone.NetworkUtils2;
import app.network.phone.PrefStore;
import app.ping.probe.PingResult;
import app.ping.server.ServerResult;
import app.probe.video.VideoProbeResult;
import app.speedtest.model.CunInfo;
import app.speedtest.model.LocationData;
import app.speedtest.model.ServerConfig;
import app.speedtest.model.UserProfile;
import app.speedtest.model.WifiRecord;
import app.task.BaseResult;
import app.task.TaskTypes;
import app.task.browser.PageResult;
import app.util.DateFormatter;
import app.util.DigestUtils;
import app.util.FileUtil2;
import app.util.HttpUtil;
import app.util.Logger;
import net.evnelia.NetInfoBean;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds semicolon-separated CSV text from test results and zips one CSV per kind of
 * results into ServerConfig.appDir. It then uploads every matching zip found there. The context
 * field feeds the PrefStore lookups in buildCsvRows and can differ from the context passed to
 * uploadReports.
 */
public class DataUploader
{

    public DataUploader(Context context)
    {
        this.context = context;
    }

    // 构建 CSV 数据行。
    public final String buildCsvRows(UserProfile userProfile, LocationData location, NetInfoBean netInfo, WifiRecord wifiRecord, BaseResult result, boolean appendHeader)
    {
        // One builder holds the optional header line followed by getWeight() data rows, and its
        // text is the return value.
        StringBuilder row = new StringBuilder();
        // The header columns have to stay in the same order as the values appended below for the
        // same result type. uploadReports asks for the header only when the CSV has no stored text
        // yet, so each file gets one header line.
        if(appendHeader)
        {
			// 判断数据类型并写入 CSV 头。
            if(result instanceof SpeedResult)
                row.append("event_time;server_id;server_name;test_protol;ping_delay;tcp_shake_delay;down_avg;down_max;up_avg;up_max;qianyue_band;rtt_jitter;ping_loss;");
            else
            if(result instanceof PageResult)
                row.append("event_time;page_name;page_url;page_ip;http_code;dns_delay;connect_delay;request_delay;firstbyte_delay;response_delay;down_delay;down_size;pageopen_delay;pagedown_size;firstscreen_delay;test_fail_reason;qianyue_band;");
            else
            if(result instanceof VideoProbeResult)
            {
                // These appends form a single header line of 33 columns, matching the 33 values
                // written in the video branch below.
                row.append("event_time;video_name;video_url;video_redirect_url;video_ip;video_quality;dns_delay;reproduction_delay;");
                row.append("avg_speed;max_speed;rebuff_count;rebuff_totaltime;");
                row.append("video_frequency;rtt;video_server_loc;play_bitrate;total_bitrate;video_width;video_height;video_duration;");
                row.append("max_single_rebufflatency;recv_latency;stalling_ratio;play_duration;request_result;");
                row.append("play_result;play_fail_reason;video_server_isinner;");
                row.append("pkg_loss;tcp_shake_delay;vidoe_province_isinner;");
                row.append("band_limit;qianyue_band;");
            } else
            if(result instanceof DownloadResult)
                row.append("event_time;file_name;file_url;dns_delay;conn_delay;req_delay;down_delay;down_bytes;http_code;file_ip;avg_speed;max_speed;qianyue_band;redirect_url;redirect_ip;test_fail_reason;redt_count;");
            else
            if(result instanceof PingResult)
                row.append("event_time;ping_url;ping_tool;pkg_size;try_num;suc_num;pkg_loss;avg_delay;terminal_result;rtt_jitter;");
            else
            if(result instanceof app.net.dns.DnsResult)
                row.append("event_time;dns_name;test_protol;dns_ip;dns_delay;terminal_result;");
            else
            if(result instanceof TracerouteResult)
                row.append("event_time;tracert_url;test_protol;route_count;terminal_result;");
            else
            if(result instanceof DigResult)
                row.append("event_time;dig_name;site_name;rep_status;answer_count;authority_count;additional_count;cnames;ips;query_time;server;output_format;dtype;");
            else
            if(result instanceof ServerResult)
                row.append("event_time;game_name;server_name;server_type;server_ip;dns_delay;pkg_loss;rtt_avg;drop_reason;rtt_jitter;");
            // The shared columns follow for every type, even one that matched none of the checks
            // above. Every type-specific header ends with a semicolon, so the shared block starts
            // without one, and its last column, RouteSn, has none after it.
            row.append("AutoSeq;");
            row.append("Imei;Imsi;Model;Manufacture;OsVersion;BaseBand;Kernel;InnerVersion;AppName;");
            row.append("Province;City;Address;Longitude;Latitude;Soure;");
            row.append("NetClassId;NetTypeName;OperatorClassId;Operator;WifiSsid;WifiBssid;WifiRssi;WifiSnr;WifiStandard;WifiFrequency;WifiLinkspeed;");
            row.append("LteCi;LtePci;LteTac;LteRssi;LteRsrp;LteRsrq;LteSinr;nrPci;nrTac;nrCi;nrRsrp;nrRsrq;nrSinr;InnerIP;InnerIPv6;WifiIPv6;ImsIPv6;OuterIP;RouteMac;RouteSn");
            // Rows end with CRLF, both here and after each data row.
            row.append("\r\n");
        }
		// 写入每条具体数据行。
        for(int i = 0; i < result.getWeight(); i++)
        {
            // This body runs once per unit of result.getWeight(): a weight of 3 writes three rows
            // from the same result, and a weight of 0 writes none, leaving only the header if one
            // was asked for. knownType records whether a branch below wrote type columns.
            boolean knownType = true;
            // The instanceof checks run in the same order as in the header chain, and the first
            // match decides the columns.
            if(result instanceof SpeedResult)
            {
                SpeedResult speedResult = (SpeedResult)result;
                row.append(speedResult.formatTime());
                row.append(";");
                row.append(speedResult.getServer().serverId);
                row.append(";");
                row.append(speedResult.getServer().name);
                row.append(";");
                // The Boolean ipValid is written as 1 or 0. The latency average that follows fills
                // both the ping delay and the handshake delay columns.
                row.append(speedResult.getServer().ipValid ? 1 : 0);
                row.append(";");
                row.append(speedResult.getLatency().getAvg());
                row.append(";");
                row.append(speedResult.getLatency().getAvg());
                row.append(";");
                // Download and upload speeds are written after FormatUtils.toKilo, using
                // getTopAverage for the average columns and getMax for the peaks.
                row.append(FormatUtils.toKilo(speedResult.getDownload().getTopAverage()));
                row.append(";");
                row.append(FormatUtils.toKilo(speedResult.getDownload().getMax()));
                row.append(";");
                row.append(FormatUtils.toKilo(speedResult.getUpload().getTopAverage()));
                row.append(";");
                row.append(FormatUtils.toKilo(speedResult.getUpload().getMax()));
                row.append(";");
                // getQianyueBand is read from PrefStore through the context field on every row, so
                // rows show the stored value at write time rather than one kept in the result.
                row.append(PrefStore.getQianyueBand(context));
                row.append(";");
                row.append(speedResult.getLatency().getJitter());
                row.append(";");
                row.append(speedResult.getLatency().getLoss());
            } else
            if(result instanceof PageResult)
            {
                PageResult pageResult = (PageResult)result;
                row.append(pageResult.formatTime());
                row.append(";");
                row.append(pageResult.getPageName());
                row.append(";");
                row.append(pageResult.getPageUrl());
                row.append(";");
                row.append(pageResult.getIp());
                row.append(";");
                row.append(pageResult.getRetryCount());
                row.append(";");
                row.append(pageResult.getDnsDelay());
                row.append(";");
                row.append(pageResult.getConnectTime());
                row.append(";");
                row.append(pageResult.getFirstPacketDelay());
                row.append(";");
                row.append(pageResult.getPageLoadDelay());
                row.append(";");
                row.append(pageResult.getTotalDelay());
                row.append(";");
                row.append(pageResult.getDownDelay());
                row.append(";");
                row.append(pageResult.getDownSize());
                row.append(";");
                row.append(pageResult.getPageOpenDelay());
                row.append(";");
                row.append(pageResult.getPageDownSize());
                row.append(";");
                row.append(pageResult.getFirstScreenDelay());
                row.append(";");
                row.append(pageResult.getStatus());
                row.append(";");
                row.append(PrefStore.getQianyueBand(context));
            } else
            if(result instanceof VideoProbeResult)
            {
                VideoProbeResult videoProbeResult = (VideoProbeResult)result;
                row.append(videoProbeResult.formatTime());
                row.append(";");
                row.append(videoProbeResult.getVideoName());
                row.append(";");
                row.append(videoProbeResult.getVideoUrl());
                row.append(";");
                row.append(videoProbeResult.getSourceTag());
                row.append(";");
                row.append(videoProbeResult.getVideoIp());
                row.append(";");
                row.append(videoProbeResult.getIndex());
                row.append(";");
                row.append(videoProbeResult.getDnsTime());
                row.append(";");
                row.append(videoProbeResult.getFirstBufferDelay());
                row.append(";");
                // Only an error code of -1 gets real speeds here: with -1 the kilo-converted
                // average and peak are written, and with any other code both columns get -1.0. The
                // error code itself is written later in the row.
                row.append(videoProbeResult.getErrorCode() == -1 ? FormatUtils.toKilo(videoProbeResult.getAvgSpeed()) : -1.0D);
                row.append(";");
                row.append(videoProbeResult.getErrorCode() == -1 ? FormatUtils.toKilo(videoProbeResult.getMaxSpeed()) : -1.0D);
                row.append(";");
                row.append(videoProbeResult.getSampleCount());
                row.append(";");
                row.append(videoProbeResult.getStallTotal());
                row.append(";");
                row.append(videoProbeResult.getVideoId());
                row.append(";");
                row.append(videoProbeResult.getConnectDelay());
                row.append(";");
                row.append(videoProbeResult.getIpRegion());
                row.append(";");
                row.append(videoProbeResult.getRetryCount());
                row.append(";");
                row.append(videoProbeResult.getBitrate());
                row.append(";");
                row.append(videoProbeResult.getVideoWidth());
                row.append(";");
                row.append(videoProbeResult.getVideoHeight());
                row.append(";");
                row.append(videoProbeResult.getFrameRate());
                row.append(";");
                row.append(videoProbeResult.getStallCount());
                row.append(";");
                row.append(videoProbeResult.getPingTime());
                row.append(";");
                row.append(videoProbeResult.getStallRate());
                row.append(";");
                row.append(videoProbeResult.getTotalBytes());
                row.append(";");
                // isPlayable and isCached become 1 or 0, so these columns stay numeric.
                row.append(videoProbeResult.isPlayable() ? 1 : 0);
                row.append(";");
                row.append(videoProbeResult.isCached() ? 1 : 0);
                row.append(";");
                row.append(videoProbeResult.getErrorCode());
                row.append(";");
                row.append(videoProbeResult.getSegmentCount());
                row.append(";");
                row.append(videoProbeResult.getHttpCode());
                row.append(";");
                row.append(videoProbeResult.getDropFrames());
                row.append(";");
                row.append(videoProbeResult.getRedirectCount());
                row.append(";");
                row.append(videoProbeResult.getLoadCount());
                row.append(";");
                row.append(PrefStore.getQianyueBand(context));
            } else
            if(result instanceof DownloadResult)
            {
                DownloadResult downloadResult = (DownloadResult)result;
                row.append(downloadResult.formatTime());
                row.append(";");
                row.append(downloadResult.getFileName());
                row.append(";");
                row.append(downloadResult.getUrl());
                row.append(";");
                row.append(downloadResult.getDnsDelay());
                row.append(";");
                row.append(downloadResult.getConnectDelay());
                row.append(";");
                row.append(downloadResult.getHandshakeDelay());
                row.append(";");
                row.append(downloadResult.getDownloadDelay());
                row.append(";");
                row.append(downloadResult.getTotalBytes());
                row.append(";");
                row.append(downloadResult.getHttpStatus());
                row.append(";");
                row.append(downloadResult.getResolvedHost());
                row.append(";");
                row.append(downloadResult.getAvgSpeed());
                row.append(";");
                row.append(downloadResult.getMaxSpeed());
                row.append(";");
                row.append(PrefStore.getQianyueBand(context));
                row.append(";");
                row.append(downloadResult.getServerIp());
                row.append(";");
                row.append(downloadResult.getLastError());
                row.append(";");
                row.append(downloadResult.getErrorCode());
                row.append(";");
                row.append(downloadResult.getRetries());
            } else
            if(result instanceof PingResult)
            {
                PingResult pingResult = (PingResult)result;
                row.append(pingResult.formatTime());
                row.append(";");
                row.append(pingResult.getAddress());
                row.append(";");
                row.append(pingResult.getTtl());
                row.append(";");
                row.append(pingResult.getSize());
                row.append(";");
                row.append(pingResult.getSent());
                row.append(";");
                row.append(pingResult.getReceived());
                row.append(";");
                row.append(pingResult.getLoss());
                row.append(";");
                row.append(pingResult.getAvg());
                row.append(";");
                // Raw ping output can span lines and contain separators, so it goes through
                // escapeCsvField. Unescaped, a newline or semicolon in it would split the value
                // across rows or columns.
                row.append(escapeCsvField(pingResult.getRawLines()));
                row.append(";");
                // Jitter is scaled by 1000 and cast to int, which truncates: 0.0125 becomes 12 and
                // 0.0009 becomes 0.
                row.append((int)(1000F * pingResult.getJitter()));
            } else
            if(result instanceof app.net.dns.DnsResult)
            {
                app.net.dns.DnsResult dnsResult = (app.net.dns.DnsResult)result;
                row.append(dnsResult.formatTime());
                row.append(";");
                row.append(dnsResult.getHost());
                row.append(";");
                row.append(dnsResult.getName());
                row.append(";");
                row.append(dnsResult.getIp());
                row.append(";");
                row.append(dnsResult.getDelay());
                row.append(";");
                row.append(dnsResult.getRawAnswers());
            } else
            if(result instanceof TracerouteResult)
            {
                TracerouteResult tracerouteResult = (TracerouteResult)result;
                row.append(tracerouteResult.formatTime());
                row.append(";");
                row.append(tracerouteResult.getUrl());
                row.append(";");
                row.append(tracerouteResult.getIp());
                row.append(";");
                row.append(tracerouteResult.getHops());
                row.append(";");
                // The route text can hold one hop per line, so it is escaped like the raw ping
                // lines.
                row.append(escapeCsvField(tracerouteResult.getRoute()));
            } else
            if(result instanceof DigResult)
            {
                DigResult digResult = (DigResult)result;
                row.append(digResult.formatTime());
                row.append(";");
                row.append(digResult.getHostName());
                row.append(";");
                row.append(digResult.getDomain());
                row.append(";");
                row.append(digResult.getStatusText());
                row.append(";");
                row.append(digResult.getSuccessCount());
                row.append(";");
                row.append(digResult.getFailCount());
                row.append(";");
                row.append(digResult.getTotalCount());
                row.append(";");
                row.append(digResult.getRecordType());
                row.append(";");
                row.append(digResult.getNameserver());
                row.append(";");
                row.append(digResult.getDelay());
                row.append(";");
                row.append(digResult.getAddress());
                row.append(";");
                // The answer text is escaped, so record lines joined by newlines end up separated
                // by || within one field.
                row.append(escapeCsvField(digResult.getAnswer()));
                row.append(";");
                row.append(digResult.getDigMethod());
            } else
            if(result instanceof ServerResult)
            {
                ServerResult serverResult = (ServerResult)result;
                row.append(serverResult.formatTime());
                row.append(";");
                row.append(serverResult.getName());
                row.append(";");
                row.append(serverResult.getHost());
                row.append(";");
                row.append(serverResult.getGroup());
                row.append(";");
                row.append(serverResult.getIp());
                row.append(";");
                row.append(serverResult.getLatency());
                row.append(";");
                // Loss, average and jitter come from the nested object returned by getResult(),
                // while latency is read from the server result itself.
                row.append(serverResult.getResult().getLoss());
                row.append(";");
                row.append(serverResult.getResult().getAvg());
                row.append(";");
                row.append(serverResult.getStatus());
                row.append(";");
                row.append(serverResult.getResult().getJitter());
            } else
            {
                knownType = false;
            }
            // 未知类型没有专属列，也不写分隔符
            if(knownType)
                row.append(";");
            // From here every row gets the shared columns, starting with the result's sequence
            // number. Only wifiRecord and netInfo.getCellInfo() are null-checked; userProfile,
            // location (used in both place branches) and netInfo are dereferenced directly.
            row.append(result.getAutoSeq());
            row.append(";");
            row.append(userProfile.getDeviceModel());
            row.append(";");
            row.append(userProfile.getBrand());
            row.append(";");
            row.append(userProfile.getManufacturer());
            row.append(";");
            row.append(userProfile.getTag());
            row.append(";");
            row.append(userProfile.getNetwork());
            row.append(";");
            row.append(userProfile.getPhoneNumber());
            row.append(";");
            row.append(userProfile.getCarrier());
            row.append(";");
            row.append(userProfile.getImsi());
            row.append(";");
            row.append(userProfile.getAccountId());
            row.append(";");
            // With ServerConfig.logEnabled set, the place columns come from the CunInfo stored in
            // PrefStore instead of location, and only the source column still reads location.
            if(ServerConfig.logEnabled)
            {
                CunInfo cunInfo = PrefStore.getCunInfo(context);
                row.append(cunInfo.province);
                row.append(";");
                row.append(cunInfo.city);
                row.append(";");
                row.append(cunInfo.getAddress());
                row.append(";");
                row.append(cunInfo.longitude);
                row.append(";");
                row.append(cunInfo.latitude);
                row.append(";");
                // The source is offset by 10 in this branch, so a location source of 2 is written
                // as 12, and the two branches give different values for the same source.
                row.append(location.getSource() + 10);
            } else
            {
                row.append(location.getProvince());
                row.append(";");
                row.append(location.getCity());
                row.append(";");
                row.append(location.getAddress());
                row.append(";");
                row.append(location.getLongitude());
                row.append(";");
                row.append(location.getLatitude());
                row.append(";");
                row.append(location.getSource());
            }
            // Neither place branch ends with a separator, so this one closes the source column in
            // both cases.
            row.append(";");
            row.append(netInfo.getAreaCode());
            row.append(";");
            row.append(netInfo.getNetTypeName());
            row.append(";");
            row.append(netInfo.getSimSlot());
            row.append(";");
            row.append(netInfo.getMac());
            row.append(";");
            // Both branches leave seven Wi-Fi fields, each followed by a separator, and the fields
            // are empty when wifiRecord is null, so the later columns keep their positions.
            if(wifiRecord != null)
            {
                row.append(wifiRecord.ssid);
                row.append(";");
                row.append(wifiRecord.bssid);
                row.append(";");
                row.append(wifiRecord.rssi);
                row.append(";");
                row.append(wifiRecord.snr);
                row.append(";");
                row.append(wifiRecord.wifiStandard);
                row.append(";");
                row.append(wifiRecord.frequency);
                row.append(";");
                row.append(wifiRecord.linkSpeed);
                row.append(";");
            } else
            {
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
            }
            // With cell info present, 13 values with 12 separators between them are written.
            // Without it, 12 bare separators give the same 13 empty fields. The separator after
            // the block serves both cases.
            if(netInfo.getCellInfo() != null)
            {
                row.append(netInfo.getCellInfo().getLteCi());
                row.append(";");
                row.append(netInfo.getCellInfo().getLtePci());
                row.append(";");
                row.append(netInfo.getCellInfo().getLteTac());
                row.append(";");
                row.append(netInfo.getCellInfo().getLteRssi());
                row.append(";");
                row.append(netInfo.getCellInfo().getLteRsrp());
                row.append(";");
                row.append(netInfo.getCellInfo().getLteRsrq());
                row.append(";");
                row.append(netInfo.getCellInfo().getLteRssnr());
                row.append(";");
                row.append(netInfo.getCellInfo().getNrPci());
                row.append(";");
                row.append(netInfo.getCellInfo().getNrTac());
                row.append(";");
                row.append(netInfo.getCellInfo().getNrCi());
                row.append(";");
                row.append(netInfo.getCellInfo().getNrRsrp());
                row.append(";");
                row.append(netInfo.getCellInfo().getNrRsrq());
                row.append(";");
                row.append(netInfo.getCellInfo().getNrSinr());
            } else
            {
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
                row.append(";");
            }
            row.append(";");
            row.append(netInfo.getBssid());
            row.append(";");
            row.append(netInfo.getOperator());
            row.append(";");
            row.append(netInfo.getLastUpdate());
            row.append(";");
            row.append(netInfo.getSsid());
            row.append(";");
            row.append(netInfo.getCarrierId());
            row.append(";");
            // Router MAC and serial come from PrefStore, like the band value. The serial ends the
            // row with no trailing separator, matching the header's last column.
            row.append(PrefStore.getRouteMac(context));
            row.append(";");
            row.append(PrefStore.getRouteSn(context));
            row.append("\r\n");
        }

        return row.toString();
    }

    /**
     * 上传测试报告
     *
     * @param context 上下文
     * @param userProfile 用户信息
     * @param location 位置信息
     * @param netInfo 蜂窝网络信息
     * @param resList 测试结果列表
     * @return 上传结果
     */
    public boolean uploadReports(Context context, UserProfile userProfile, LocationData location, NetInfoBean netInfo, List<BaseResult> resList, WifiRecord wifiRecord)
    {
        // sb holds the CSV text of the kind currently being grouped. file_data_map maps each CSV
        // name to its full text, and its entries later become the zip entries.
        StringBuilder sb = new StringBuilder();
        HashMap<String, String> file_data_map = new HashMap<String, String>();
        String currDate = DateFormatter.currentDate();/* 当前日期 */;
        String currTime = DateFormatter.currentTime();/* 当前时间 */;
        // -1 stands for "no group yet". Because the first result's kind differs from it, the first
        // pass always opens a group. This holds as long as no result reports kind -1.
        int log_kind = -1;//缓存上一条记录类型
        String log_name = "";
        String typeName = "";
        /* 遍历测试结果 */
        for (BaseResult res : resList) {
            // Results of the same kind share one CSV. Date and time are fixed for the whole call,
            // so a kind that reappears after another kind gets the same file name, and its rows
            // are appended to the earlier entry.
            if (res.getKind() != log_kind) {/* 如果是不同类型测试结果 */
                //生成csv格式数据
                if (sb.length() > 0 && !log_name.equals("")) {
                    // The group being left is saved under its name before sb is replaced. On the
                    // very first result log_name is still empty, so nothing is saved.
                    file_data_map.put(log_name, sb.toString());
                }
                sb = new StringBuilder();
                // TaskTypes.getTypeName supplies the last part of the name. Model X, date D, time
                // T and type name N give X_D_T_ver_10_N.csv, since "_ver_" + 10 yields _ver_10.
                typeName = TaskTypes.getTypeName(res.getKind());
                /* 生成csv文件名 */
                log_name = userProfile.getDeviceModel() + "_" + currDate + "_" + currTime + "_ver_" + 10 + "_" + typeName + ".csv";
                /* csv头信息，和第一条记录 */
                String prev_data = file_data_map.get(log_name);
                // Stored text for this name means the kind appeared earlier, so that text is
                // carried over and the header is suppressed. For kinds A, A, B, A with weight 1
                // each, the A file gets one header and three rows, and the final put overwrites
                // the stored entry with the combined text.
                if (prev_data != null) sb.append(prev_data);
                sb.append(buildCsvRows(userProfile, location, netInfo, wifiRecord, res, prev_data == null));
                log_kind = res.getKind();
            } else {/* 如果是重复类型测试结果 */
                /* 生成csv记录数据 */
                sb.append(buildCsvRows(userProfile, location, netInfo, wifiRecord, res, false));
            }
        }
        //生成csv文件数据
        if (sb.length() > 0 && !log_name.equals("")) {
            // Saves the last group, which no kind change closes inside the loop.
            file_data_map.put(log_name, sb.toString());
        }
        // An empty resList leaves the map empty, so the method returns false before any file is
        // created.
        if (file_data_map.isEmpty()) {
            Logger.error("DataUploader", "file_data_map empty");
            return false;
        }
        // The zip name reuses typeName, the type name of the last group. It differs from that
        // group's CSV name only in its extension.
        log_name = userProfile.getDeviceModel() + "_" + currDate + "_" + currTime + "_ver_" + 10 + "_" + typeName + ".zip";
        //将所有csv文件生成一个zip文件
        String zip_file_name = ServerConfig.appDir + log_name;
        // appDir is joined to the name by plain concatenation, so it has to end with a path
        // separator for the zip to land inside it. The same holds for the paths built in the
        // upload loop.
        File zip_file = new File(zip_file_name);
        ZipOutputStream zos = null;
        try {
            // Each map entry becomes one zip entry named after its CSV, with the text stored as
            // UTF-8. Entry order follows HashMap iteration, not the order of the results.
            zos = new ZipOutputStream(new FileOutputStream(zip_file));
            for (Map.Entry<String, String> entry : file_data_map.entrySet()) {
                String key = entry.getKey();
                zos.putNextEntry(new ZipEntry(key));
                String value = entry.getValue();
                Logger.debug("DataUploader", key);
                Logger.debug("DataUploader", value);
                zos.write(value.getBytes("UTF-8"));
            }
            // Closing finishes the archive. If close itself throws, the catch below deletes the
            // zip like any other write failure.
            zos.close();
        } catch (Exception e) {
            Logger.exception("DataUploader", e);
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception ignored) {
                }
            }
            // After a failed write the partial zip is deleted, so it is not left for the upload
            // scan, and the call returns false.
            zip_file.delete();
            return false;
        }
        //检查网络
        if (!NetworkUtils2.isInternetAvailable(context)) {
            // Without a connection the call returns false after the zip was written. The zip stays
            // in appDir, and a later call that gets this far uploads it along with its own.
            return false;
        }
        //将所有zip文件上传
        String[] files = FileUtil2.listFiles(ServerConfig.appDir, new String[]{".zip"});
        for (String file : files) {
            File up_file = new File(ServerConfig.appDir + file);
            byte[] file_data = FileUtil2.readBytes(ServerConfig.appDir + file);
            //只上传文件名含 _ver_10 的文件
            if (file.contains("_ver_" + 10)) {
                // The token digests the file name, places that digest between "Android" and the
                // device model, and digests the result again. The server receives m=Android, the
                // model and this token as query parameters.
                String raw_token = "Android" + DigestUtils.digest(file) + userProfile.getDeviceModel();
                String token = DigestUtils.digest(raw_token);
                String upload_url = ServerConfig.uploadDataUrl + "?m=Android&i=" + userProfile.getDeviceModel() + "&t=" + token;
                HttpUtil.HttpResponse status = HttpUtil.uploadFile(upload_url, file, file_data);
                // A zip is deleted only after a response that did not fail and had status 200. Any
                // other outcome keeps it for a later call.
                if (!status.failed && status.statusCode == 200) {
                    if (up_file.exists()) up_file.delete();
                }
            }
        }

        // True means the zip was written and a network was available; it does not say whether any
        // upload succeeded.
        return true;
    }

    /**
     * 转义 CSV 字段中的逗号、分号和换行
     */
    public final String escapeCsvField(String field) {
        // Commas become spaces, semicolons become # and newlines become ||, so "a;b\nc,d" turns
        // into "a#b||c d" and stays in one field. Only \n is replaced, so a \r stays in place.
        // field has to be non-null, because String.replace is called on it.
        return field.replace(",", " ").replace(";", "#").replace("\n", "||");
    }

    public Context context;
}
