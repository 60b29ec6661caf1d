/*
 * Turns a host string into one address literal. An IPv4 or IPv6 literal is returned unchanged, and
 * a bracketed literal loses its brackets. A name is looked up, and the first address of the
 * preferred family is returned. A failed lookup, or no address of that family, gives an empty
 * string.
 */
package app.network.phone;

import app.util.HostChecker;
import app.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsResolver {

  public static String resolve(String host, boolean preferIpv6) {
    try {
      if (HostChecker.isIpv4(host) || HostChecker.isIpv6(host)) { // is ipv4/ipv6 ?
        return host;
      }
      if (host.startsWith("[") && host.endsWith("]")) { // bracketed address literal: [...]
        return host.substring(1, host.length() - 1);
      }
      InetAddress[] inetAddresses = InetAddress.getAllByName(host);
      for (int i = 0; i < inetAddresses.length; i++) {
        // The family is chosen by the raw address length: 4 bytes for IPv4, 16 for IPv6. There is
        // no fallback to the other family, so a name with only IPv6 addresses and preferIpv6 false
        // returns the empty string.
        if (!preferIpv6 && inetAddresses[i].getAddress().length == 4) { // return ipv4 address
          return inetAddresses[i].getHostAddress();
        }
        if (preferIpv6 && inetAddresses[i].getAddress().length == 16) { // return ipv6 address
          return inetAddresses[i].getHostAddress();
        }
      }
    } catch (UnknownHostException e) {
      Logger.logException("DnsUtils", e);
    }
    return "";
  }
}
