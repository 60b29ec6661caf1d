package app.network.phone;

/**
 * The platform reports an SSID in double quotes when it is valid UTF-8 text.
 */
public class SsidUtils {
    public static String normalizeSsid(String ssid) {
        if (ssid == null) return "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
