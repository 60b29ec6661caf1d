/*
 * Holds static ping settings; the static block builds the log path under the platform base
 * directory and leaves fast ping off.
 */
package app.ping;

import app.util.PlatformCheck;

import java.io.File;

public class PingConfig {
    public static String tracerouteDir = "files/traceroute";
    public static boolean enabled = true;
    public static String logFilePath;
    public static boolean fastPingEnabled;

    static {
        logFilePath = PlatformCheck.getBaseDir() + File.separator + "ipc2" + File.separator + "DMPlayer.log";
        fastPingEnabled = false;
    }
}
