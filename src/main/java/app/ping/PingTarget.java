package app.ping;

import app.util.StringUtils;

import java.net.URL;

public class PingTarget {
    public boolean valid = false;
    public URL url = null;

    /**
     * Never returns null. valid is false for null, empty or malformed input, and url then stays
     * null.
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
     * Returns -1 when url is null or the URL has no explicit port.
     */
    public int getPort() {
        if (this.url == null) {
            return -1;
        }
        return this.url.getPort();
    }
}
