/*
 * Wraps a ping destination parsed from a URL string, with defaults for the packet and connection
 * settings.
 */
package app.ping;

import app.util.StringUtils;

import java.net.URL;

public class PingTarget {
    public boolean valid = false;
    public URL url = null;
    /** A ping target as the runners take it: host, packet count and size, wait per reply in s, TCP port. */
    public String host = "";
    public int count = 5;
    public int size = 64;
    public int timeout = 2;
    public int port = 80;

    /**
     * Null or empty input gives an invalid target with no URL. A string that the URL constructor
     * rejects also gives an invalid target, and its url field stays null.
     */
    public static PingTarget parse(String urlstr) {
        PingTarget t = new PingTarget();
        if (StringUtils.isEmpty(urlstr)) {
            return t;
        }
        try {
            t.url = new URL(urlstr);
            t.valid = true;
            return t;
        } catch (Exception e) {
            t.valid = false;
            return t;
        }
    }

    public boolean isValid() {
        return this.valid;
    }

    public String getHost() {
        if (this.url == null) {
            return "";
        }
        return this.url.getHost();
    }

    public String getPath() {
        if (this.url == null) {
            return "";
        }
        return this.url.getPath();
    }

    /**
     * Returns -1 when there is no URL and also, per java.net.URL, when the URL names no explicit
     * port.
     */
    public int getPort() {
        if (this.url == null) {
            return -1;
        }
        return this.url.getPort();
    }
}
