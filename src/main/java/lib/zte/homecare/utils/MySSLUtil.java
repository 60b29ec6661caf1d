/*
 * Builds, once per process, a TLS socket factory and the X509 trust manager it uses, both backed
 * by the platform's default trusted roots. Later calls get the same SSLParams object, so clients
 * share one setup.
 */
package lib.zte.homecare.utils;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for the cloud clients: the platform's trusted roots and a socket factory on them.
 */
public class MySSLUtil {

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    private static SSLParams sslParams;

    /**
     * Synchronized, so that concurrent first calls build the parameters only once.
     */
    public static synchronized SSLParams getSslParams() {
        if (sslParams == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default trust store.
                tmf.init((KeyStore) null);
                X509TrustManager trustManager = null;
                // If the factory returns more than one X509TrustManager, the last one in the list
                // is kept.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                    }
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustManager}, null);
                SSLParams params = new SSLParams();
                params.trustManager = trustManager;
                params.sSLSocketFactory = context.getSocketFactory();
                // The field is set only after both parts are ready, so a failure leaves it null
                // and the next call tries again.
                sslParams = params;
            } catch (Exception e) {
                // Checked security exceptions are rethrown unchecked, so callers need no try
                // block.
                throw new IllegalStateException(e);
            }
        }
        return sslParams;
    }
}
