/*
 * Holds a shared OkHttpClient configured with 10-second read, write and connect timeouts, SSL
 * parameters from MySSLUtil, a hostname verifier, and a RetryInterceptor built with 3. getInstance
 * lazily creates the singleton using double-checked locking, and init only stores a context.
 * setOkHttpClient can swap in another client, and cancelTag cancels queued and running calls whose
 * request tag equals the given one.
 */
package lib.zte.homecare.okhttp;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import lib.zte.homecare.utils.MySSLUtil;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpManager {

    public static final String TAG = "OkHttpManager";

    public static OkHttpManager     instance;
    public        OkHttpClient      client;
    public         Context           context;

    //默认的超时时间
    public static final int READ_TIMEOUT = 10000;
    public static final int WRITE_TIMEOUT = 10000;
    public static final int CONNECT_TIMEOUT = 10000;


    /**
     * Any hostname listed here fails verification even if its certificate matches; the array is
     * empty, so only the other checks in isValidHost apply.
     */
    public static final String[] blockedHosts = new String[]{

    };

    public static OkHttpManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) instance = new OkHttpManager();
            }
        }
        return instance;
    }

    /**
     * The SSL parameters are fetched twice, once for the socket factory and once for the trust
     * manager.
     */
    public OkHttpManager() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .sslSocketFactory(MySSLUtil.getSslParams().sSLSocketFactory, MySSLUtil.getSslParams().trustManager)

                .hostnameVerifier((hostname, session) -> OkHttpManager.isValidHost(hostname, session))
                .addInterceptor(new RetryInterceptor(3))
        ;
        client = builder.build();
    }

    /**
     * Scans queued calls first and running calls second, on the singleton's client. A null tag
     * cancels nothing: each loop returns at its first call, and an empty queue just ends.
     */
    public void cancelTag(Object tag) {
        for (Call call : getInstance().okHttpClient().dispatcher().queuedCalls()) {
            if (tag == null)
                return;
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : getInstance().okHttpClient().dispatcher().runningCalls()) {
            if (tag == null)
                return;
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * A host passes only if it is non-empty, not in blockedHosts, and accepted by the default
     * HTTPS hostname verifier for this session. Because the checks short-circuit, an empty
     * hostname returns false without ever reaching the verifier.
     */
    public static boolean isValidHost(String hostname, SSLSession session) {
        if (!TextUtils.isEmpty(hostname)
                && !Arrays.asList(blockedHosts).contains(hostname)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            //不在黑名单中且证书与主机名匹配，信任
            return true;
        }

        return false;
    }


    /**
     * Returns this so the call can be chained, as in getInstance().init(context).
     */
    public OkHttpManager init(Context context) {
        this.context = context;
        return this;
    }

    public OkHttpClient okHttpClient() {
        return client;
    }

    /**
     * A null argument is ignored and the current client is kept. A replacement client carries only
     * its own settings, not the timeouts, SSL setup or retry interceptor from the constructor, and
     * cancelTag then works on the replacement.
     */
    public void setOkHttpClient(OkHttpClient client){

        if(client != null){
            this.client = client;
        }
    }
}
