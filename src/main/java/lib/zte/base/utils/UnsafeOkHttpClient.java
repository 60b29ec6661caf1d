/*
 * Builds a new OkHttp client whose TLS layer accepts any certificate chain and any host name; each
 * call makes a fresh SSL context and client, shared with nothing.
 */
package lib.zte.base.utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * An OkHttp client that accepts any server certificate and host name (for devices with
 * self-signed certificates).
 */
public class UnsafeOkHttpClient {

    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // Both check methods return without throwing, so every chain passes, and the issuer
            // list is empty, not null.
            final X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            // The same trust manager goes in beside its socket factory, and the verifier answers
            // true for every host.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (Exception e) {
            // A missing TLS algorithm or failed init is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
