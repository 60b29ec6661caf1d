/*
 * Builds the HTTPS clients and Retrofit instances behind four service objects. Linkage and scene
 * use the IFTTT server URL, and home host and generic query use the home host URL, unless a
 * non-empty baseUrl overrides all four. Each service gets its own OkHttpClient, which has the
 * LogInterceptor, the SSLUtil socket factory and hostnameVerifier. setBaseURL rebuilds every
 * service when the URL changes.
 */
package lib.zte.homecare.net.cloud;

import android.text.TextUtils;

import com.tencent.mars.xlog.Log;

import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import lib.zte.base.utils.LogUtils;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.net.cloud.common.CloudRpcWithQuery;
import lib.zte.homecare.net.cloud.common.CloudRpcWithQueryImpl;
import lib.zte.homecare.net.cloud.homehost.CloudRpcHomeHost;
import lib.zte.homecare.net.cloud.homehost.CloudRpcHomeHostImpl;
import lib.zte.homecare.net.cloud.locklink.CloudRpcLinkage;
import lib.zte.homecare.net.cloud.locklink.CloudRpcLinkageImpl;
import lib.zte.homecare.net.cloud.scene.CloudRpcScene;
import lib.zte.homecare.net.cloud.scene.CloudRpcSceneImpl;
import lib.zte.homecare.utils.SSLUtil;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * RPC的实现类。
 *
 *
 */
public class CloudRpc {

    public static final String TAG = "CloudRpc";

    /**
     * Names listed here fail verification even with a matching certificate. The empty default
     * leaves only the non-empty and certificate checks.
     */
    public static String[] blockedHosts = new String[0];

    public String baseUrl;

    /**
     * 跟联动部分相关的服务实例
     */
    public CloudRpcLinkage linkageAPI;

    /**
     * 主机服务实例
     */
    public CloudRpcHomeHost homeHostAPI;

    /**
     * 场景服务实例，包括IFTTT云等
     */
    public CloudRpcScene sceneAPI;

    /**
     * 通用带查询参数的rpc
     */
    public CloudRpcWithQuery withQueryAPI;

    /**
     * 构造函数
     */
    public CloudRpc(String baseUrl) {
        this.baseUrl = baseUrl;
        // Field initializers run before this body, so hostnameVerifier is set when the clients are
        // built, though it is declared lower down. baseUrl must be non-null because createRetrofit
        // calls length() on it.
        this.initApis();
    }

    public final void initApis() {
        // Server URLs are read again on every rebuild, so getServerInfo() must return a non-null
        // value whenever initApis runs.
        this.linkageAPI = new CloudRpcLinkageImpl(this.createRetrofit(ZTEHomecareSDK.getServerInfo().getIFTTTURL()));
        this.homeHostAPI = new CloudRpcHomeHostImpl(this.createRetrofit(ZTEHomecareSDK.getServerInfo().getHomehostURL()));
        this.sceneAPI = new CloudRpcSceneImpl(this.createRetrofit(ZTEHomecareSDK.getServerInfo().getIFTTTURL()));
        this.withQueryAPI = new CloudRpcWithQueryImpl(
                this.createRetrofit(ZTEHomecareSDK.getServerInfo().getHomehostURL()));
    }

    /**
     * 创建Retrofit供各个Api服务使用
     *
     * @param defaultUrl 默认url
     * @return Retrofit
     */
    public final Retrofit createRetrofit(String defaultUrl) {

        OkHttpClient client = createHttpClient();
        if (client == null) {
            Log.w(TAG, "build OkHttpClient failed!");
            // The caller gets null instead of an exception, and the warning log is the only trace
            // of the failure.
            return null;
        }

        // An empty baseUrl picks defaultUrl. Retrofit rejects a base URL that does not end in '/'.
        return new Retrofit.Builder().baseUrl((baseUrl.length() > 0) ? baseUrl : defaultUrl)
                .addConverterFactory(GsonConverterFactory.create()).client(client).build();
    }

    public final OkHttpClient createHttpClient() {

        OkHttpClient client = null;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // 日志拦截器
            builder.addInterceptor(new LogInterceptor());
            // SSL证书
            builder.sslSocketFactory(SSLUtil.getSslParams().sSLSocketFactory,
                    SSLUtil.getSslParams().trustManager);

            builder.hostnameVerifier(hostnameVerifier);
            client = builder.build();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return client;
    }

    /**
     * 主机名校验器：主机名不能为空，不能在名单中，且须与证书匹配
     */
    public final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            LogUtils.logd(TAG, "verify hostname: " + hostname);
            // The checks short-circuit left to right: an empty or blocked name is refused before
            // the platform verifier looks at the certificate.
            return !TextUtils.isEmpty(hostname) && !Arrays.asList(CloudRpc.getBlockedHosts()).contains(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * 配置自定义的线上服务器的URL
     *
     * @param url 自定义的URL
     */
    public void setBaseURL(String url) {
        String oldURL = this.baseUrl;
        this.baseUrl = url;

        // Setting the same URL again keeps the existing services. The previous baseUrl must be
        // non-null for equals to be called.
        if (!oldURL.equals(url)) {
            this.initApis();
        }
    }

    public static String[] getBlockedHosts() {
        return blockedHosts;
    }
}
