package lib.zte.homecare.utils;

/**
 * The RPC client's name for the same TLS settings as MySSLUtil.
 */
public class SSLUtil extends MySSLUtil {
}
