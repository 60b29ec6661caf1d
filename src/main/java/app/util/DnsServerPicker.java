/*
 * Chooses one DNS server address as text: it asks the active network's link properties first and
 * falls back to the dnsjava resolver configuration. A failure in the platform lookup is logged and
 * falls through to the fallback.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import org.xbill.DNS.ResolverConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Picks the DNS server a lookup is sent to: the active network's first server (IPv4 first),
 * else the system resolver configuration's first, else null, which lets dnsjava choose.
 */
public class DnsServerPicker {
    public Context context;

    public DnsServerPicker(Context context) {
        this.context = context;
    }

    public String pick() {
        try {
            ConnectivityManager cm = context == null ? null
                    : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            LinkProperties lp = network == null ? null : cm.getLinkProperties(network);
            if (lp != null) {
                List<InetAddress> servers = lp.getDnsServers();
                // The first IPv4 server wins even if an IPv6 one is listed ahead of it; only an
                // all-IPv6 list returns its first entry.
                for (InetAddress a : servers) {
                    if (a instanceof Inet4Address) return a.getHostAddress();
                }
                if (!servers.isEmpty()) return servers.get(0).getHostAddress();
            }
        } catch (Exception e) {
            Logger.error("DnsServerPicker", e);
        }
        // Reached with no context, network, link properties or servers, or after an exception.
        List<InetSocketAddress> system = ResolverConfig.getCurrentConfig().servers();
        return system.isEmpty() ? null : system.get(0).getAddress().getHostAddress();
    }
}
