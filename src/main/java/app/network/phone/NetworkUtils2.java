/*
 * Static helpers that classify the device's current connection and pick out its IP addresses.
 * getActiveNetType and getNetTypeName both start from getNetTypeCode. On mobile data it asks
 * PhoneInfo for the radio type, and for Wi‑Fi it returns 99; toNetworkTypeInfo or getNetTypeLabel
 * then turns that code into a generation class or a label. getNetAddress walks every network
 * interface, keeps one IPv4 and one IPv6 address per interface, and picks an IPv6 address by a
 * provider id; the log labels in logIpv6Addresses give those ids as 0 Wi‑Fi, 1 IMS and 2 cellular.
 * The boolean checks read either the legacy NetworkInfo or the NetworkCapabilities of the active
 * network.
 */
package app.network.phone;

import app.speedtest.model.NetworkClass;
import app.util.Logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * 网络相关工具类
 */
public class NetworkUtils2 {
    /**
     * Pairs an interface name with one address. getNetAddress returns the no-argument form, with
     * both fields empty, when nothing qualifies, so callers test ipAddress for emptiness rather
     * than for null.
     */
    public static class NetAddress {
        public String ifaceName;
        public String ipAddress;

        public NetAddress() {
            ifaceName = "";
            ipAddress = "";
        }

        public NetAddress(String iface, String ip) {
            this.ifaceName = iface;
            this.ipAddress = ip;
        }

        /**
         * Used by logIpv6Addresses; an empty instance prints as " - ".
         */
        @Override
        public String toString() {
            return this.ifaceName + " - " + this.ipAddress;
        }
    }

    /**
     * Maps a ConnectivityManager type plus a TelephonyManager subtype to a generation class. Wi‑Fi
     * gives 9 with the normalized SSID, listed mobile subtypes give 2 to 5, and anything else,
     * including an unlisted subtype, gives 0 "N/A". The subtype is ignored for Wi‑Fi, so
     * getActiveNetType can pass 99 there.
     */
    public static NetworkClass toNetworkTypeInfo(int type, int subType, Context context) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            // The raw SSID from WifiInfo goes through SsidUtils.normalizeSsid and becomes the
            // third NetworkClass argument, which the mobile cases leave out.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String name = SsidUtils.normalizeSsid(wifiInfo.getSSID());

            return new NetworkClass(9, "WIFI", name);
        }

        if (type == ConnectivityManager.TYPE_MOBILE) {
            // Subtypes are grouped by generation. GPRS, EDGE, CDMA, 1xRTT, IDEN and GSM give 2;
            // UMTS through TD_SCDMA give 3; LTE, IWLAN and the raw codes 19 and 139 give 4; NR
            // gives 5. For example, NETWORK_TYPE_HSPAP gives (3, "3G").
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return new NetworkClass(2, "2G");
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return new NetworkClass(2, "2G");
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return new NetworkClass(2, "2G");
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return new NetworkClass(2, "2G");
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return new NetworkClass(2, "2G");
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return new NetworkClass(2, "2G");
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return new NetworkClass(3, "3G");
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return new NetworkClass(3, "3G");
                // IWLAN is counted as 4G here, although getNetTypeLabel gives it its own label.
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE_CA
                case 139: // also reported as 4G
                    return new NetworkClass(4, "4G");
                case TelephonyManager.NETWORK_TYPE_NR:
                    return new NetworkClass(5, "5G");
            }

            // A mobile connection whose subtype is not listed, such as UNKNOWN (0), ends in the
            // same 0 "N/A" as a non-mobile type.
            return new NetworkClass(0, "N/A");
        }

        return new NetworkClass(0, "N/A");
    }

    /**
     * Only a connected active network is classified. The subtype comes from getNetTypeCode, so on
     * mobile it reflects PhoneInfo's detection, including its 5G check, rather than NetworkInfo's
     * own subtype.
     */
    public static NetworkClass getActiveNetType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (null != info && info.isConnected()) {
            int nettype = getNetTypeCode(ctx);
            return toNetworkTypeInfo(info.getType(), nettype, ctx);
        }

        return new NetworkClass(0, "N/A");
    }

    /**
     * Collects the last qualifying IPv4 and IPv6 address of each interface, adds candidates by
     * provider id, then judges only the first candidate. Id 2 takes interfaces holding both
     * families, id 1 takes interfaces with IPv6 only, and id 0 takes interfaces whose name
     * contains "wlan" and that have IPv6. Any other id, no candidate, or a first candidate that
     * fails the final check gives an empty NetAddress; a logged exception gives the same.
     */
    public static NetAddress getNetAddress(int ipProviderId) {
        try {
            List<NetAddress> addresses = new LinkedList();

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String ifaceName = intf.getName();

                String ip4 = "";
                String ip6 = "";
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback addresses are skipped here. The "127" and "fe80" prefix tests below
                    // also drop IPv4 loopback-range and IPv6 link-local addresses.
                    if (!inetAddress.isLoopbackAddress()) {
                        /* 截掉地址中"%"及其后面的部分 */
                        String ipAddress = inetAddress.getHostAddress();
                        // A scoped string such as "2001:db8::1%rmnet0" becomes "2001:db8::1". A
                        // '%' at index 0 is left alone because the test is > 0.
                        int suffix = ipAddress.indexOf("%");
                        if (suffix > 0)
                            ipAddress = ipAddress.substring(0, suffix);
                        // Address length decides the family: 4 bytes is IPv4 and 16 is IPv6. Later
                        // addresses of the same family on one interface overwrite earlier ones, so
                        // the last one listed wins.
                        if (inetAddress.getAddress().length == 4 && !ipAddress.startsWith("127"))
                            ip4 = ipAddress;
                        else if (inetAddress.getAddress().length == 16 && !ipAddress.startsWith("fe80"))
                            ip6 = ipAddress;
                    }
                }

                // Id 2 needs both families on one interface but stores only the IPv6 address.
                if (ipProviderId == 2 && !ip4.equals("") && !ip6.equals(""))
                    addresses.add(new NetAddress(ifaceName, ip6));

                if (ipProviderId == 1 && !ip6.equals("") && ip4.equals(""))
                    addresses.add(new NetAddress(ifaceName, ip6));
                if (ipProviderId == 0 && ifaceName.contains("wlan") && !ip6.equals(""))
                    addresses.add(new NetAddress(ifaceName, ip6));
            }
            // Only the first candidate, in interface order, is examined; later candidates matter
            // only through the size check for id 2.
            if (addresses.size() > 0) {
                NetAddress addr = addresses.get(0);

                switch (ipProviderId) {
                    case 0:
                        // Always true for id 0, since only wlan interfaces were added.
                        if (addr.ifaceName.contains("wlan"))
                            return addr;
                        break;
                    case 1:
                        if (!addr.ifaceName.contains("wlan"))
                            return addr;
                        break;
                    case 2:
                        // For id 2, two or more dual-stack interfaces give no result at all. A
                        // single one is returned unless its name contains "ims" or "wlan".
                        if (addresses.size() <= 1) { //过滤ims,wlan地址
                            if (!addr.ifaceName.contains("ims") && !addr.ifaceName.contains("wlan"))
                                return addr;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Logger.error("NetworkUtils", e);
        }
        return new NetAddress();
    }

    /**
     * Returns the first IPv4 address found, in interface order and then address order. Both
     * branches accept only 4-byte addresses: true picks interfaces whose name contains wlan, and
     * false picks those containing rmnet or ccmni. Finding nothing, or a SocketException, gives an
     * empty string.
     */
    public static String getIpAddress(boolean useIpv4) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String ifaceName = intf.getName();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress().toString();
                        if (inetAddress.getAddress().length == 4) {
                            if (useIpv4 && ifaceName.contains("wlan"))
                                return ipAddress;
                            else if (!useIpv4 && (ifaceName.contains("rmnet") || ifaceName.contains("ccmni"))) {
                                return ipAddress;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger.error("NetworkUtils", e);
        }
        return "";
    }

    /**
     * Returns only the address part, which is "" when getNetAddress finds nothing.
     */
    public static String getIpByType(int ipProviderId) {
        NetAddress ip = getNetAddress(ipProviderId);
        return ip.ipAddress;
    }

    /**
     * Example: on Wi‑Fi getNetTypeCode gives 99, labelled "WIFI"; with no active network it gives
     * 0, labelled "UNKNOWN".
     */
    public static String getNetTypeName(Context ctx) {
        int nettype = getNetTypeCode(ctx);
        return getNetTypeLabel(nettype);
    }

    /**
     * Logs every non-loopback address on every interface, then the three IPv6 selections. The
     * selections run only if the enumeration did not throw first.
     */
    public static void logIpAddresses() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String ifaceName = intf.getName();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress().toString();
                        Logger.info("NetworkUtils", ifaceName + " - " + ipAddress);
                    }
                }
            }
            logIpv6Addresses();
        } catch (SocketException e) {
            Logger.error("NetworkUtils", e);
        }
    }

    /**
     * Returns a TelephonyManager subtype for mobile, 99 for type 1 (TYPE_WIFI), and 0 otherwise,
     * including when there is no active network. Unlike getActiveNetType, this does not require
     * the network to be connected. getNetTypeLabel turns the 99 into "WIFI".
     */
    public static int getNetTypeCode(Context ctx) {
        ConnectivityManager conManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conManager.getActiveNetworkInfo();
        int type = 0;

        if (null != info) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                return PhoneInfo.getInstance(ctx).getNetType();
            if (1 == info.getType())
                return 99;
        }
        return type;
    }

    /**
     * Turns a getNetTypeCode value into a display label. EVDO_0, EVDO_A and EVDO_B share "EVDO",
     * 19 and 99 are matched as raw values, and an unlisted code n gives "OTHER:n", so 139 gives
     * "OTHER:139".
     */
    public static String getNetTypeLabel(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN"; //TelephonyManager.NETWORK_TYPE_UNKNOWN;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS"; //TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE"; //TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS"; //TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA"; //TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO"; //TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO"; //TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT"; //TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA"; //TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA"; //TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA"; //TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN"; //TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO"; //TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE"; //TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD"; //TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+"; //TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM"; //TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA"; //TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN"; //TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19:
                return "LTE_CA";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            case 99:
                return "WIFI";
            default:
                return "OTHER:" + type;
        }
    }

    /**
     * Each line calls getNetAddress again, so the interfaces are enumerated three more times; an
     * empty result prints as " - ".
     */
    public static void logIpv6Addresses() {
        Logger.info("NetworkUtils", "蜂窝IPV6 : " + getNetAddress(2).toString());
        Logger.info("NetworkUtils", "WIFI_IPV6 : " + getNetAddress(0).toString());
        Logger.info("NetworkUtils", "IMS_IPV6 : " + getNetAddress(1).toString());
    }

    /** An active network that is connected. */
    public static boolean isNetworkAvailable(Context context) {
        // A null manager counts as no network. Connected here is NetworkInfo's view and says
        // nothing about validated internet access, unlike isInternetAvailable.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Gives the same result as isNetworkAvailable.
     */
    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** The active connected network is a mobile (cellular) one. */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A mobile network that is not yet connected gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Stricter than isMobileNetwork: the active network must use cellular transport and be marked
     * VALIDATED by the system. A null context, null manager or no active network gives false.
     * PhoneInfo.getNetType uses this as its last fallback to report LTE.
     */
    public static boolean isCellularConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null)
                return false;
            Network network = manager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = manager.getNetworkCapabilities(network);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    return true;
            }
        }
        return false;

    }

    /**
     * True when the active network has the VALIDATED capability, whatever its transport.
     */
    public static boolean isInternetAvailable(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null)
                return false;
            Network network = manager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = manager.getNetworkCapabilities(network);
                if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks only the Wi‑Fi transport and does not require VALIDATED, so a Wi‑Fi network without
     * internet access still counts.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null)
                return false;
            Network network = manager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = manager.getNetworkCapabilities(network);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    return true;
            }
        }
        return false;
    }
}
