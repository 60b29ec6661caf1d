package app.util;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Client of the test platform's IP-information service: where an address sits, which operator
 * runs it, and what the network's own outer address is. dnsServer holds the service's base URL
 * (SpeedSystemImpl sets it to the chosen server); with none set, lookups give empty answers.
 */
public class DnsUtil {
    public static String dnsServer = null;
    public static final String INFO_PATH = "/dataServer/ipinfo.php";
    public static final String[] OPERATORS = {"未知", "移动", "联通", "电信", "鹏博士", "铁通", "广电网", "教育网", "长城宽带"};

    /** What the service says about one address. */
    public static class DnsResult {
        public String ip = "";
        public String region = "";
        public String city = "";
        public String sessionId = "";
        public int operatorId = 0;
    }

    /** The network's own outer address, as the service sees it. */
    public static class NetworkProbeResult {
        public String ip = "";
        public String region = "";
        public String city = "";
        public String operatorDesc = "";
        public int operatorId = 0;
    }

    public static String getOperName(int operId) {
        return operId > 0 && operId < OPERATORS.length ? OPERATORS[operId] : OPERATORS[0];
    }

    public static DnsResult lookupIpInfo(String ip) {
        DnsResult r = new DnsResult();
        r.ip = ip == null ? "" : ip;
        JSONObject o = fetch(r.ip);
        if (o != null) {
            r.region = o.optString("region") + o.optString("city") + getOperName(o.optInt("operid"));
            r.city = o.optString("city");
            r.operatorId = o.optInt("operid");
            r.sessionId = o.optString("session");
        }
        return r;
    }

    /** Looks up the address a stream is served from; the answer carries the measuring session. */
    public static DnsResult query(String ip) {
        return lookupIpInfo(ip);
    }

    public static boolean fetchNetInfo(NetworkProbeResult out) {
        JSONObject o = fetch(null);
        if (o == null) return false;
        out.ip = o.optString("ip");
        out.region = o.optString("region");
        out.city = o.optString("city");
        out.operatorId = o.optInt("operid");
        out.operatorDesc = o.optString("oper", getOperName(out.operatorId));
        return !out.ip.isEmpty();
    }

    private static JSONObject fetch(String ip) {
        if (dnsServer == null || dnsServer.isEmpty() || "".equals(ip)) return null;
        try {
            String url = dnsServer + INFO_PATH + (ip == null ? "" : "?ip=" + URLEncoder.encode(ip, "UTF-8"));
            HttpUtil.HttpResponse r = HttpUtil.get(url, null, 3000);
            if (r.failed || r.statusCode != 200) return null;
            return new JSONObject(r.body);
        } catch (Exception e) {
            Logger.error("DnsUtil", e);
            return null;
        }
    }
}
