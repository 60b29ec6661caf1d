/*
 * Wraps a Paho MqttAsyncClient for one session: it connects to brokerHostName over TLS or plain
 * TCP, publishes everything to the single topic strPublish, and tracks topic subscriptions in a
 * map whose flags are reset on each connect outcome and reapplied after a successful connect.
 * Every connection attempt runs through connectRunnable posted on handler, and the connecting flag
 * lets only one attempt proceed at a time. The connect listener, connectionLost and
 * handleConnectError clear that flag and post new attempts with fixed or backoff delays unless
 * shouldReconnect is false. Incoming payloads are passed to mgrSevice as strings, and registered
 * handlers get a message when a connect completes. The TLS socket factory is static and built once
 * per process from the static flavor, so setflavor has to run before the first connect prepares
 * the options.
 */
package lib.zte.router.net.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import cn.com.talletia.android.util.MmkvUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.net.ZTE_Message;
import lib.zte.router.util.ZNetResult;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * Registered as the Paho client's callback in connectNow, so connectComplete, connectionLost,
 * messageArrived and deliveryComplete below are invoked by the library.
 */
public class MQTTClient implements MqttCallbackExtended {

    /**
     * Created lazily once in connectNow and reused for every reconnect; while null, isConnected
     * reports false.
     */
    public MqttAsyncClient mqttClient = null;
    /**
     * Built once by prepareConnectOptions and never rebuilt, so changing useSsl or the flavor
     * after the first connect has no effect on it.
     */
    public MqttConnectOptions connectOptions = null;
    public boolean useSsl = true;
    /**
     * Used as the MQTT client id, as the suffix of the wake lock tag and as the id carried in
     * connect-success results.
     */
    public String sessionId = null;
    // WakeLock instance per client
    public PowerManager.WakeLock wakeLock;
    /**
     * Static, so one flavor value is shared by every client instance.
     */
    public static String flavor = "";
    /**
     * One runnable instance, so every scheduled attempt passes through the same connecting check
     * before connecting.
     */
    public ConnectionCheckRunnable connectRunnable = null;
    /**
     * Thread on which connect attempts run; when null, both schedule methods do nothing and no
     * connect ever starts.
     */
    public Handler handler = null;
    public MQTTMgrService mgrSevice = null;
    public IMqttActionListener connectListener = null;
    public static final int MQTTCLIENT_CONNECTED_SUCCESS = 0;
    public static final int PUBLISH_FAIL = 1;
    public static final int PUBLISH_SUCCESS = 2;
    /**
     * Set to false by disconnect(false), which makes both reStartConnect overloads skip
     * scheduling; startConnect sets it back to true.
     */
    public volatile Boolean shouldReconnect = true;//flag for disconnect

    /**
     * True while an attempt is in flight; set by the runnable's compareAndSet and cleared by the
     * connect listener, connectionLost, disconnect and the failure paths.
     */
    public volatile AtomicBoolean connecting = new AtomicBoolean(false);
    // Store all the topics
    public Map<String, Boolean> subscriptions = new HashMap();
    /**
     * Handlers told about connect completion; addHandler only ever stores true, and only entries
     * marked true are notified.
     */
    public Map<Handler, Boolean> handlers;
    /**
     * The one topic that every publish call targets.
     */
    public String strPublish = null;

    // Keep this TAG for logging
    public static String TAG = "MQTTClient";
    /**
     * Static, so the first factory built in the process is reused by all instances whichever
     * flavor path created it.
     */
    public static SocketFactory socketFactory;
    public String wakeLockTag = "";
    public String brokerHostName;
    /**
     * Backoff state in seconds, managed by nextRetryDelay and reset to 0 on a successful connect.
     */
    public int retryDelay = 0;
    public volatile int retryCount = 0;
    /**
     * Topics confirmed by subscribe's onSuccess; disconnect unsubscribes each of them and then
     * empties the list.
     */
    public List<String> subscribedTopics = new ArrayList<>();
    /**
     * Trust manager that forwards every check to the platform default trust manager, fetched anew
     * on each call; only the PKCS12 factory uses this array. If the platform lookup fails,
     * getAcceptedIssuers returns an empty array.
     */
    public final TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }
    }};

    /**
     * Initialising the factory with a null KeyStore selects the system default CA store; the first
     * X509TrustManager it yields is returned. A setup failure or the absence of such a manager
     * becomes a CertificateException, so the check that called this fails.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        TrustManager[] managers;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            managers = tmf.getTrustManagers();
        } catch (Exception e) {
            throw new CertificateException("Certificate not valid or trusted.", e);
        }
        for (TrustManager tm : managers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new CertificateException("Certificate not valid or trusted.");
    }

    /**
     * Does not connect; startConnect has to be called. reqHandler is registered for connect
     * notifications, and a null one is ignored.
     */
    public MQTTClient(String url, String clientId, String strPublish, Handler handler,
                      Handler reqHandler, MQTTMgrService mgrService) {
        connectRunnable = new ConnectionCheckRunnable();
        this.brokerHostName = url;
        this.sessionId = clientId;
        this.handler = handler;
        this.mgrSevice = mgrService;
        this.wakeLockTag += "MQTTWakeLock" + this.sessionId;
        this.strPublish = strPublish;
        this.handlers = new HashMap<>();
        addHandler(reqHandler);
    }

    /**
     * Runs on handler's thread. compareAndSet flips connecting from false to true atomically, so a
     * second posted run while an attempt is in flight only logs and returns.
     */
    public class ConnectionCheckRunnable implements Runnable {
        @Override
        public void run() {
            com.tencent.mars.xlog.Log.d("lgwell", "ConnectionCheckRunnable before");
            if (connecting.compareAndSet(false, true)) {
                com.tencent.mars.xlog.Log.d("lgwell", "ConnectionCheckRunnable connect");
                connectNow();
            } else {
                com.tencent.mars.xlog.Log.d("lgwell", "ConnectionCheckRunnable no need connect");
            }
        }
    }

    /**
     * Subscribes with QoS 1 each topic still flagged false; subscribe's onSuccess flips the flag
     * to true. If the client is not connected, each pending topic triggers startConnect instead.
     */
    public final void resubscribeAll() {
        for (String topic : subscriptions.keySet()) {
            if (!subscriptions.get(topic)) {
                subscribe(topic, 1);
            }
        }
    }

    /**
     * Only records the topic; the broker subscription is sent on the next successful connect
     * through resubscribeAll. A topic already present keeps its current flag.
     */
    public void addsubscribe(String strTopic) {
        if (!subscriptions.containsKey(strTopic))
            subscriptions.put(strTopic, false);
    }

    /**
     * Sends what MQTTCLIENT_CONNECTED_SUCCESS with an OK result and null response to each handler
     * marked true, skipping null keys; both the reconnect flag and serverURI are ignored, so
     * reconnects notify the same way.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        Log.d(TAG, "connectComplete: " + serverURI);
        for (Map.Entry<Handler, Boolean> entryMap : handlers.entrySet()) {
            Handler reqHandler = entryMap.getKey();
            if (entryMap.getValue()) {
                if (reqHandler != null) {
                    Message m = reqHandler.obtainMessage();
                    ZNetResult result = new ZNetResult(SmartAPI.SEND_TYPE.SEND_MQTT, sessionId);
                    result.resultTpe = ZNetResult.RESULT_TYPE.RESULT_OK;
                    result.response = null;
                    m.what = MQTTCLIENT_CONNECTED_SUCCESS;
                    m.obj = result;
                    reqHandler.sendMessage(m);
                }
            }
        }
    }

    /**
     * Flags are reset because the clean session drops broker subscriptions, and connecting is
     * cleared before scheduling so the posted runnable's compareAndSet succeeds. The retry comes
     * 10 s later, and only while shouldReconnect is true.
     */
    @Override
    public void connectionLost(Throwable cause) {
        LogUtils.loge(TAG, "connectionLost ,begin restart");
        clearSubscriptionFlags();
        connecting.set(false);
        reStartConnect();
    }

    /**
     * The topic is ignored and the payload is decoded with the platform default charset;
     * exceptions are logged and not rethrown, so none propagate back to Paho.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        try {
            if (mgrSevice != null) {
                byte[] payload = message.getPayload();
                String strResult = new String(payload);
                LogUtils.logd(TAG, "messageArrived content : " + strResult);
                mgrSevice.SendZteMessageTOUi(strResult);
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, "Exception when msg arrived : ", e);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * The argument is stored in shouldReconnect, so disconnect(false) blocks later automatic
     * retries. Work is done only when connected; otherwise, or on an exception, null is returned.
     * subscriptions flags are left as they are, and connecting is cleared in every case.
     */
    public IMqttToken disconnect(boolean reconnect) {
        IMqttToken token = null;
        shouldReconnect = reconnect;
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                LogUtils.logd(TAG, "==== disconnect begin  ===");
                // reset topics
                for (int i = 0; i < subscribedTopics.size(); i++) {
                    LogUtils.logd(TAG, "==== unsubscribe:" + subscribedTopics.get(i));
                    mqttClient.unsubscribe(subscribedTopics.get(i));
                }
                subscribedTopics.clear();
                // In Paho's disconnect(long, Object, listener) the first argument is the quiesce
                // timeout in milliseconds, so pending work gets 5 ms before the disconnect.
                token = mqttClient.disconnect(5L, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        LogUtils.logd(TAG, "Explicit Disconnection success");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogUtils.loge(TAG, "Explicit Disconnection failed", exception);
                    }
                });
            }
        } catch (MqttException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        connecting.set(false);
        return token;
    }

    public boolean isConnected() {
        if (mqttClient == null)
            return false;
        return mqttClient.isConnected();
    }

    /**
     * The lock is created once without reference counting, so a single release frees it however
     * many acquires came before; this acquire has no timeout.
     */
    public final void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) mgrSevice.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * waitTime is in seconds, so connectNow's 10 becomes acquire(10000) and the lock lapses after
     * 10 s if no listener releases it; zero or a negative value falls back to the untimed acquire.
     */
    public final void acquireWakeLockTimed(int waitTime) {
        if (waitTime > 0) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) mgrSevice.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(waitTime * 1000);
        } else {
            acquireWakeLock();
        }
        LogUtils.logd(TAG, "Wakelock Acquired");
    }


    /**
     * Checks isHeld first because a timed acquire may already have expired.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            LogUtils.logd(TAG, "Wakelock Released");
        }
    }

    public static void setflavor(String flavorstr) {
        flavor = flavorstr;
    }

    public final String getFlavor() {
        return flavor;
    }

    // Builds the connect options once, with the socket factory chosen by flavor
    public final Boolean prepareConnectOptions() {
        // The Boolean result is true from the first call on, since the options object is always
        // assigned. Clean session means the broker forgets subscriptions on each connect, which is
        // why they are resent after every connect; keep-alive is 100 s and the connect timeout 10
        // s.
        if(connectOptions == null) {
            connectOptions = new MqttConnectOptions();
            connectOptions.setCleanSession(true);
            connectOptions.setKeepAliveInterval(100);
            connectOptions.setConnectionTimeout(10);
            SocketFactory sockFactory;
            connectOptions.setHttpsHostnameVerificationEnabled(true);
            if (useSsl) {
                // "fttr" loads a bundled PKCS12 resource, "fttr2" and "skynet" use credentials
                // stored through MmkvUtils, and any other flavor, including the empty default,
                // uses the bundled BKS stores.
                if ("fttr".equals(getFlavor())) {
                    sockFactory = createPkcs12SocketFactory();
                } else if ("fttr2".equals(getFlavor()) || "skynet".equals(getFlavor())) {
                    sockFactory = createMmkvSocketFactory();
                } else {
                    sockFactory = createBksSocketFactory();
                }

                connectOptions.setSocketFactory(sockFactory);
            }
        }
        return connectOptions != null;
    }

    /**
     * Loads the client key store from raw resource "client" and the CA store from raw resource
     * "ca" with the same password, so the socket presents the client certificate and trusts only
     * chains that the "ca" store validates. Any exception is printed and the cached factory,
     * possibly null, is returned.
     */
    public final SocketFactory createBksSocketFactory() {
        try {
            if (socketFactory == null) {
                final KeyStore clientKeyStore = KeyStore.getInstance("BKS");
                final KeyStore caKeyStore = KeyStore.getInstance("BKS");
                final String certPassword = "<bks-keystore-password>";
                InputStream inputStream = this.mgrSevice.getResources().openRawResource(ZTERouterSDK
                        .getRawID("client"));
                clientKeyStore.load(inputStream, certPassword.toCharArray());
                if (inputStream!=null)
                    inputStream.close();
                final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(clientKeyStore, certPassword.toCharArray());
                inputStream = this.mgrSevice.getResources().openRawResource(ZTERouterSDK
                        .getRawID("ca"));
                caKeyStore.load(inputStream, certPassword.toCharArray());
                if (inputStream!=null)
                    inputStream.close();
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(caKeyStore);
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
                        new SecureRandom());
                socketFactory = sslContext.getSocketFactory();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return socketFactory;
    }

    /**
     * The PKCS12 store from raw resource "fttr_mqtt_client" is opened with its store password,
     * while the key is unlocked with an empty password; server trust comes from the
     * platform-delegating trustManagers array.
     */
    public final SocketFactory createPkcs12SocketFactory() {
        try {
            if (socketFactory == null) {
                KeyManagerFactory kmf;
                KeyStore ks;
                kmf = KeyManagerFactory.getInstance("X509");
                ks = KeyStore.getInstance("PKCS12");
                String p12PasswordString = "<p12-keystore-password>";
                InputStream inputStream = mgrSevice.getResources().openRawResource(ZTERouterSDK.getRawID("fttr_mqtt_client"));
                ks.load(inputStream, p12PasswordString.toCharArray());
                inputStream.close();
                kmf.init(ks, "".toCharArray());
                final SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
                socketFactory = sc.getSocketFactory();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return socketFactory;
    }

    /**
     * Reads a Base64 PKCS12 under "mqttP12" and a certificate under "mqttCert", both with empty
     * passwords. The certificate becomes the sole entry, alias "ca", of an empty default-type
     * trust store. A missing value makes decoding or getBytes throw, which is caught and leaves
     * the factory null.
     */
    public final SocketFactory createMmkvSocketFactory() {
        try {
            if (socketFactory == null) {
                KeyManagerFactory kmf;
                KeyStore ks;
                String mqttP12;
                mqttP12 = MmkvUtils.INSTANCE.getString("mqttP12");
                Log.d(TAG, "getSokcFactoryFttr2 mqttP12 length: " + (mqttP12 == null ? 0 : mqttP12.length()));
                kmf = KeyManagerFactory.getInstance("X509");
                ks = KeyStore.getInstance("PKCS12");
                String p12PasswordString = "";
                byte[] bytes = Base64.decode(mqttP12, Base64.DEFAULT);
                InputStream inputStream = new ByteArrayInputStream(bytes);
                ks.load(inputStream, p12PasswordString.toCharArray());
                inputStream.close();
                kmf.init(ks, "".toCharArray());
                KeyManager[] keyManagers = kmf.getKeyManagers();

                String mqttCert = MmkvUtils.INSTANCE.getString("mqttCert");
                Log.d(TAG, "getSokcFactoryFttr2: mqttCert" + mqttCert);
                inputStream = new ByteArrayInputStream(mqttCert.getBytes());
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(inputStream);
                inputStream.close();
                KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
                caKs.load(null, null);
                caKs.setCertificateEntry("ca", ca);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(caKs);
                TrustManager[] trustManagers = tmf.getTrustManagers();

                final SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(keyManagers, trustManagers, new SecureRandom());
                socketFactory = sc.getSocketFactory();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return socketFactory;
    }

    /**
     * Returns false without publishing when the network is down or the client is not connected; in
     * the second case it also starts a connect so a later call can succeed. True means only that
     * Paho accepted the publish, since the listener just logs the delivery outcome.
     */
    public Boolean publish(MQTTPacket mqttPacket, int qos, ZTE_Message ztemessage) {

        if (!mgrSevice.isNetworkAvailable()) {
            LogUtils.logd(TAG, "publish No Network Connection so should not connect");
            return false;
        }
        if (!this.isConnected()) {
            LogUtils.logd(TAG, "mqttclient publish startConnect");
            this.startConnect();
            return false;
        }
        try {
            LogUtils.logd(TAG, "MQTT publish SERVER URL: " + mqttClient.getServerURI() + "--strPublish:" + strPublish);
            // Not retained; the packet travels as the token's user context so onSuccess can read
            // it back.
            mqttClient.publish(strPublish, mqttPacket.getMessage(), qos, false, mqttPacket, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    try {
                        MQTTPacket originalPacket = (MQTTPacket) asyncActionToken.getUserContext();
                        long messageId = -1;
                        if (originalPacket != null)
                            messageId = originalPacket.getMsgId();
                        if (messageId > 0) {

                        }
                    } catch (Exception e) {
                        LogUtils.loge(TAG, "Exception in publish success", e);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {

                    LogUtils.loge(TAG, "Message delivery failed for : " +
                            asyncActionToken.getMessageId() + ", exception : " + exception.getMessage()+",strPublish:"+strPublish);

                }

            });

            // bSetRetryEnd runs only after the publish call returned without throwing.
            if (ztemessage != null) {
                ztemessage.bSetRetryEnd();
            }
        } catch (MqttPersistenceException e) {
            LogUtils.loge(TAG, "MqttPersistenceException e:",e);
            connecting.set(false);
            return false;
        } catch (MqttException e) {
            LogUtils.loge(TAG, "MqttException e.getReasonCode :" + e.getReasonCode());
            connecting.set(false);
            handleConnectError(e, true);
            return false;
        } catch (Exception ex) {
            // Any other exception schedules the fixed 10-second retry.
            reStartConnect();
            LogUtils.loge(TAG, "Exception e:"+ex);
            connecting.set(false);
            return false;
        }
        return true;
    }

    /**
     * When not connected, this returns true although nothing was sent; the topic is subscribed
     * after the connect only if it is a key in subscriptions.
     */
    public Boolean subscribe(final String topic, int qos) {

        if (!this.isConnected()) {
            com.tencent.mars.xlog.Log.d("lgwell", "mqttclient subscribe connect");
            this.startConnect();
            return true;
        }
        try {
            LogUtils.logd(TAG,"MQTT subscribe SERVER URL: "+mqttClient.getServerURI()+",topic: " + topic);
            mqttClient.subscribe(topic, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Topics the token reports are flagged true only when already in the map; a
                    // topic subscribed directly is listed in subscribedTopics but not added to the
                    // map.
                    subscribedTopics.add(topic);
                    String[] topics = asyncActionToken.getTopics();
                    for (int i = 0; i < topics.length; i++) {
                        if (subscriptions.containsKey(topics[i]))
                            subscriptions.put(topics[i], true);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LogUtils.loge(TAG, "Message delivery failed for : " + asyncActionToken.getMessageId() + ", exception : " + exception.getMessage()+",topic:"+topic);


                }
            });
        } catch (MqttPersistenceException e) {
            LogUtils.loge(TAG, "MqttPersistenceException e:"+e);
            return false;
        } catch (MqttException e) {
            LogUtils.loge(TAG,"MqttException e:"+e);
            // Both this 10-second retry and the delay chosen by handleConnectError may be posted;
            // the repeated runs of the same runnable are filtered by connecting.
            reStartConnect();
            handleConnectError(e, true);
            return false;
        } catch (Exception ex) {
            LogUtils.loge(TAG,"Exception e:"+ex);
            reStartConnect();
            return false;
        }
        return true;
    }

    /**
     * One listener is built and reused for every connect. On success the backoff resets, and flags
     * are cleared before resubscribeAll so every recorded topic is sent again on the clean
     * session. mgrSevice.SendImmediatelyMessage then runs for this session before connecting is
     * cleared and the wake lock released.
     */
    public final IMqttActionListener getConnectListener() {
        if (connectListener == null) {
            connectListener = new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    retryDelay = 0;
                    retryCount = 0;
                    // Reset subscription status
                    clearSubscriptionFlags();
                    // Resubscribe topics that are not subscribed yet
                    resubscribeAll();
                    if (mgrSevice != null)
                        mgrSevice.SendImmediatelyMessage(sessionId);
                    connecting.set(false);
                    com.tencent.mars.xlog.Log.d(TAG, "getConnectListener onSuccess sessionId:" + sessionId);
                    releaseWakeLock();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    com.tencent.mars.xlog.Log.e("lgwell", "getConnectListener onFailure");
                    // connecting is cleared before reStartConnect so the delayed runnable is not
                    // rejected; the delay is in seconds from nextRetryDelay.
                    clearSubscriptionFlags();
                    connecting.set(false);
                    int delay = nextRetryDelay();
                    LogUtils.logd(TAG, "getConnectListener onFailure sessionId:" + sessionId + ",getConnRetryTime:"
                            + delay + ",getMessage:" + exception.getMessage()+",getException:"+asyncActionToken.getException());
                    reStartConnect(delay);
                    releaseWakeLock();
                }
            };
        }

        return connectListener;
    }

    /**
     * 出错时重新开启连接
     */
    public void reStartConnect() {
        // Fixed 10-second retry; earlier pending posts are not cancelled, so several may be
        // queued.
        if (shouldReconnect) {
            LogUtils.loge(TAG,"start reStartConnect");
            scheduleConnectDelayed(10000);
        }
    }

    /**
     * 启动连接
     */
    public void startConnect() {
        // Re-enables automatic retries, then posts the attempt at the front of the queue so it
        // runs before other queued work.
        com.tencent.mars.xlog.Log.d("lgwell", "mqttclient startConnect");
        shouldReconnect = true;
        scheduleConnect();
    }


    /**
     * The first five calls after a reset each pick a random 1 to 10 and count up; later calls
     * double without counting. Starting from 7 the sequence runs 14, 28, 56, 112, then 224 clamped
     * to 120, and it stays at 120. The class lock is shared by all instances, and the clamp runs
     * outside it.
     */
    public final int nextRetryDelay() {
        synchronized (MQTTClient.class) {
            if (this.retryDelay == 0 || retryCount < 5)
            {
                this.retryDelay = new Random().nextInt(10) + 1;  //1~10
                retryCount++;
            } else
                this.retryDelay *= 2;
        }
        if (retryDelay > 120)   //2分钟
            retryDelay = 120;
        else if (retryDelay == 0)
            retryDelay = new Random().nextInt(10) + 1;
        return this.retryDelay;
    }

    /**
     * Maps the reason code to a retry delay in seconds or to no retry; every retry goes through
     * reStartConnect, so none happens while shouldReconnect is false.
     */
    public final void handleConnectError(MqttException e, boolean step1) {
        switch (e.getReasonCode()) {
            case MqttException.REASON_CODE_CLIENT_TIMEOUT:
                reStartConnect(2);
                break;
            case MqttException.REASON_CODE_NO_MESSAGE_IDS_AVAILABLE:
            case MqttException.REASON_CODE_TOKEN_INUSE:
                break;
            // disconnect(true) keeps shouldReconnect true; the fall-through then posts the same
            // runnable at 10 s and at 1 s.
            case MqttException.REASON_CODE_MAX_INFLIGHT:
                disconnect(true);
                reStartConnect();
                /*no break*/
            case MqttException.REASON_CODE_CLIENT_DISCONNECTING:
                reStartConnect(1);
                break;
            case MqttException.REASON_CODE_CLIENT_EXCEPTION:
                LogUtils.loge(TAG, "Exception : " + e.getCause().getMessage());
                // An unknown host is only logged and schedules no retry; any other client
                // exception retries after 10 s.
                if (e.getCause() instanceof UnknownHostException) {
                    LogUtils.loge(TAG, "DNS Failure , Connect using ips");
                } else {
                    reStartConnect();
                }
                break;
            // Protocol, client id and authorization failures schedule no retry, so the client
            // stays disconnected until startConnect or another path posts an attempt.
            case MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION:
            case MqttException.REASON_CODE_INVALID_CLIENT_ID:
            case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
            case MqttException.REASON_CODE_NOT_AUTHORIZED:
                break;
            case MqttException.REASON_CODE_BROKER_UNAVAILABLE:
            case MqttException.REASON_CODE_UNEXPECTED_ERROR:
                reStartConnect();
                break;
            case MqttException.REASON_CODE_CLIENT_CONNECTED:
            case MqttException.REASON_CODE_SOCKET_FACTORY_MISMATCH:
            case MqttException.REASON_CODE_SSL_CONFIG_ERROR:
            case MqttException.REASON_CODE_CLIENT_DISCONNECT_PROHIBITED:
            case MqttException.REASON_CODE_INVALID_MESSAGE:
            case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
            case MqttException.REASON_CODE_CLIENT_CLOSED:
                break;
            case MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED:
                LogUtils.loge(TAG, "Client already disconnected.");
                reStartConnect();
                break;
            case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
                reStartConnect(nextRetryDelay());
                break;
            case MqttException.REASON_CODE_CLIENT_NOT_CONNECTED:
                LogUtils.loge(TAG, "Client not connected retry connection");
                reStartConnect(2);
                break;
            case MqttException.REASON_CODE_CONNECTION_LOST:
                LogUtils.loge(TAG, "Client not connected retry connection");
                reStartConnect(nextRetryDelay());
                break;
            default:
                reStartConnect(nextRetryDelay());
        }
    }

    /**
     * Runs on handler's thread with connecting already set by the runnable. Each early failure
     * exit clears connecting so later posts can proceed, and the client is created at most once
     * from the prefix and brokerHostName.
     */
    public final void connectNow() {
        try {
            com.tencent.mars.xlog.Log.d("lgwell", "connect mgrSevice.isNetworkAvailable()=" + mgrSevice.isNetworkAvailable());
            if (!mgrSevice.isNetworkAvailable()) {
                LogUtils.logd(TAG, "No Network Connection so should not connect");
                connecting.set(false);
                return;
            }
            if(!prepareConnectOptions()){
                LogUtils.logd(TAG,"connectOption is null");
                return;
            }
            if (mqttClient == null) {
                String prifix = useSsl ? "ssl://" : "tcp://";
                String mqttConnSpec = prifix + this.brokerHostName;
                mqttClient = new MqttAsyncClient(mqttConnSpec, sessionId, null);
                mqttClient.setCallback(this);
            }

            if (isConnected()) {
                // Already connected, nothing to do
                return;
            }
            IMqttToken token;
            // Connect only if the network is available
            if (mgrSevice.isNetworkAvailable()) {
                com.tencent.mars.xlog.Log.e("lgwell", "connect mqtt.connect");
                acquireWakeLockTimed(10);
                token = mqttClient.connect(this.connectOptions, null, getConnectListener());
                // Blocks the handler thread for up to 10 s, matching the connect timeout and the
                // 10-second wake lock. If the wait runs out, Paho raises a client-timeout
                // MqttException, which handleConnectError turns into a 2-second retry.
                token.waitForCompletion(10000);
                LogUtils.logd(TAG,"token.waitForCompletion....");
            } else {
                connecting.set(false);
            }
        } catch (MqttSecurityException ex) {
            LogUtils.loge(TAG, "Connect exception MqttSecurityException",ex);
            connecting.set(false);
            handleConnectError(ex, false);
            releaseWakeLock();
        } catch (MqttException ex) {
            LogUtils.loge(TAG, "Connect exception MqttException",ex);
            connecting.set(false);
            handleConnectError(ex, true);
            releaseWakeLock();
        } catch (Exception ex) {
            LogUtils.loge(TAG, "Connect exception",ex);
            connecting.set(false);
            reStartConnect();
            releaseWakeLock();
        }
    }

    /**
     * Runs the attempt as soon as the handler's thread is free, ahead of queued delayed retries.
     */
    public final void scheduleConnect() {
        com.tencent.mars.xlog.Log.d("lgwell", "connectOnMqttThread");
        if (handler != null) {
            handler.postAtFrontOfQueue(connectRunnable);
        }
    }

    /**
     * Each call adds a separate post of the same runnable; overlapping runs are discarded by
     * connecting.
     */
    public final void scheduleConnectDelayed(long delayInMils) {
        com.tencent.mars.xlog.Log.d("lgwell", "connectOnMqttThread:" + delayInMils);
        if (handler != null) {
            handler.postDelayed(connectRunnable, delayInMils);
        }
    }

    /*
    * 连接成功时通知的Handler
    * */
    public void addHandler(Handler reqHandler) {
        // Null is ignored, and adding the same handler again leaves a single entry marked true.
        if (reqHandler != null) {
            handlers.put(reqHandler, true);
        }
    }

    /**
     * Marks every known topic as unsubscribed so the next resubscribeAll sends all of them; the
     * keys are kept.
     */
    public final void clearSubscriptionFlags() {
        for (String topic : subscriptions.keySet()) {
            subscriptions.put(topic, false);
        }
    }

    /**
     * Only later publish calls use the new topic.
     */
    public void setStrPublish(String strPublish) {
        this.strPublish = strPublish;
    }

    /**
     * second is in seconds, for example 2 becomes a 2000 ms delay; nothing is scheduled while
     * shouldReconnect is false.
     */
    public void reStartConnect(int second) {
        if (shouldReconnect) {
            LogUtils.loge(TAG, "reStartConnect secondTime:" + second);
            scheduleConnectDelayed(second * 1000);
        }
    }
}
