package lib.zte.router.util;

/**
 * Whether the router offers a tool (e.g. the WAN speed test).
 */
public class RouterToolStatus {
    public static final int ERROR = -1;
    public static final int NOSUPPORT = 0;
    public static final int SUPPORT = 1;
}
