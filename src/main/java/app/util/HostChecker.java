/*
 * Checks whether a string is an IPv4 or IPv6 literal, resolves host names to one address, and
 * classifies addresses as local or reserved. Both classifiers first require an IP literal, so a
 * host name gives false there without any lookup.
 */
package app.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Address literal checks and name resolution.
 */
public class HostChecker {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9A-Fa-f:.]+(%[\\w.]+)?$");

    public static boolean isIpv4(String s) {
        return s != null && IPV4.matcher(s).matches();
    }

    public static boolean isIpv6(String s) {
        if (s == null || s.indexOf(':') < 0 || !IPV6.matcher(s).matches()) return false;
        try {
            // The colon check and the pattern keep getByName from treating the text as a host
            // name, so no DNS query is made; an IPv4-mapped form may parse as IPv4 and give false.
            return InetAddress.getByName(s) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isIpv4Address(String s) {
        return isIpv4(s);
    }

    public static boolean isIpv6Address(String s) {
        return isIpv6(s);
    }

    public static boolean isIp(String s) {
        return isIpv4(s) || isIpv6(s);
    }

    /** First address of the host, any family, or "" when it does not resolve. */
    public static String resolve(String host) {
        return resolve(host, true);
    }

    /** Literals come back as given; otherwise the first address of the preferred family, else any. */
    public static String resolve(String host, boolean preferIpv4) {
        if (host == null || host.isEmpty()) return "";
        if (isIp(host)) return host;
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            for (InetAddress a : all) {
                // With preferIpv4 true the first IPv4 address wins, with false the first IPv6; if
                // that family is absent, the first address of any family is returned.
                if ((a instanceof Inet4Address) == preferIpv4) return a.getHostAddress();
            }
            return all.length > 0 ? all[0].getHostAddress() : "";
        } catch (Exception e) {
            Logger.error("HostChecker", "resolve " + host + " failed: " + e);
            return "";
        }
    }

    /** Loopback, private, link-local and unique-local addresses. */
    public static boolean isLocalAddress(String ip) {
        if (!isIp(ip)) return false;
        try {
            InetAddress a = InetAddress.getByName(ip);
            if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress())
                return true;
            // Covers IPv6 unique-local fc00::/7: the first byte masked with 0xfe equals 0xfc for
            // both the fc and fd prefixes.
            return a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc;
        } catch (Exception e) {
            return false;
        }
    }

    /** This-network, shared (carrier NAT), multicast and the reserved class E blocks. */
    public static boolean isReservedAddress(String ip) {
        if (!isIp(ip)) return false;
        try {
            InetAddress a = InetAddress.getByName(ip);
            if (a.isMulticastAddress()) return true;
            if (a instanceof Inet4Address) {
                byte[] b = a.getAddress();
                int b0 = b[0] & 0xff, b1 = b[1] & 0xff;
                return b0 == 0 || b0 >= 240 || (b0 == 100 && b1 >= 64 && b1 < 128);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
