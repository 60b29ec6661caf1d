/*
 * Runs MQTT clients for an Android app as a bound service, one MQTTClient per session id in
 * clientMap, with their work done on one background HandlerThread. Requests arrive as Messages
 * through the Messenger and are handled by ServiceHandler on that thread, which stores each
 * ZTE_Message in messageMap by id and then publishes or subscribes it. A reply is matched by its
 * JSON "id" in SendZteMessageTOUi, which removes the pending message and posts RESULT_OK to its
 * handler. TimeoutChecker runs every second and reports and removes expired entries, while the
 * network receiver reconnects every client when the network returns. The messageMap is shared by
 * all of these paths under the lock object.
 */
package lib.zte.router.net.mqtt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.net.NetUtils;
import lib.zte.router.net.ZTE_Message;
import lib.zte.router.util.ZNetResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MQTTMgrService extends Service {

    public static String TAG = "MQTTMgrService";
    public static String SERVICE_NAME = "lib.zte.router.net.mqtt.MQTTMgrService";
    // 处理MQTT的子线程
    public String threadName = "MQTT_Thread";
    /**
     * Created and started in onCreate; its Looper drives workerHandler, the Messenger's
     * ServiceHandler, the TimeoutChecker and the ImmediateSender tasks, so all of them run one at
     * a time on this single thread.
     */
    public HandlerThread workerThread = null;
    // 处理MQTT收发消息的Handler
    public Handler workerHandler = null;
    public Looper workerLooper = null;
    /**
     * Keyed by session id. Entries are added in createMQTTClient and changeMainorSubMQTTMap and
     * are only removed by cleanMqttClientMap, which drops them all without disconnecting.
     */
    public Map<String, MQTTClient> clientMap = new HashMap<>();
    /**
     * Holds requests that were sent and are waiting for a reply or a timeout, keyed by
     * ZTE_Message.id; every read or write of it is done while holding lock.
     */
    public Map<Integer, ZTE_Message> messageMap = new HashMap<>();
    public ConnectivityManager connectivityManager = null;
    public Object lock = new Object();
    public Messenger messenger = null;
    /**
     * Reposts itself after each run, so one instance keeps the one-second check going until
     * onDestroy removes its pending callback.
     */
    public TimeoutChecker timeoutChecker = null;

    public MqttServiceBinder binder;
    /**
     * Multiplied by 1000 for postDelayed, so the default of 1 gives a 1000 ms check period.
     */
    public int checkIntervalSeconds = 1;
    public Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ZTE_Message zteMessage = (ZTE_Message) msg.obj;
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Both screen-on and connectivity changes trigger the same check, and clients are
            // restarted only when isNetworkAvailable reports an active, connected network; on loss
            // nothing is done here.
            if (Intent.ACTION_SCREEN_ON.equals(action) || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean isNetAvailable = isNetworkAvailable();
                LogUtils.logd(TAG, "Network change event happened. Network connected : " + isNetAvailable);
                if (isNetAvailable) {
                    Collection<MQTTClient> mqttClientCollections = clientMap.values();
                    for (MQTTClient mqttClient : mqttClientCollections) {
                        LogUtils.logd(TAG, "mqtt name: " + mqttClient.toString());
                        mqttClient.reStartConnect();
                    }
                }
            }
        }
    };

    /**
     * Each call posts its own ImmediateSender, so a second call before the first runs does not
     * replace the first call's sessionId.
     */
    public void SendImmediatelyMessage(String sessionId) {
        try {
            ImmediateSender sender = new ImmediateSender();
            sender.setSessionId(sessionId);
            workerHandler.post(sender);

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    /**
     * Matches a reply to its request by the integer "id" field of the JSON text. If the text is
     * not JSON or has no "id", the JSONException is printed and nothing is sent. A reply whose id
     * is no longer pending, for example because TimeoutChecker already reported it, is dropped.
     */
    public void SendZteMessageTOUi(String topicMessage) {
        LogUtils.logd(TAG, topicMessage);
        try {

            JSONObject jsonObject = new JSONObject(topicMessage);
            int id = jsonObject.getInt("id");
            // hasMessage and takeMessage each lock separately, so takeMessage can still return
            // null if the entry is removed in between; the null check below covers that case.
            if (hasMessage(id)) {
                ZTE_Message zteMessage = takeMessage(id);
                if (zteMessage != null) {
                    zteMessage.response = jsonObject;
                    if (zteMessage.handler != null) {
                        Message message = zteMessage.handler.obtainMessage();
                        ZNetResult result = new ZNetResult(SmartAPI.SEND_TYPE.SEND_MQTT, zteMessage.strSessionId);
                        result.resultTpe = ZNetResult.RESULT_TYPE.RESULT_OK;
                        result.response = jsonObject;
                        // On success the Message's what is the request id, which lets one handler
                        // tell several outstanding requests apart.
                        message.what = zteMessage.id;
                        message.obj = result;
                        result.setId(message.what);
                        zteMessage.handler.sendMessage(message);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            LogUtils.logd(TAG, "SendZteMessageTOUi exception");
        }
    }

    /**
     * Moves the client stored under oldSessionId so that it is also found under sessionId, after
     * disconnecting it. The old key is not removed, so both ids map to the same object. If
     * oldSessionId has no entry, mqtt stays null and null is stored under sessionId.
     */
    public void changeMainorSubMQTTMap(String oldSessionId, String sessionId){
        int len = clientMap.size();
        Log.d(TAG, "changeMainorSubMQTTMap len:" + len + ",sessionId:" + sessionId + ",oldsessionId:" + oldSessionId);
        MQTTClient mqtt = this.getMQTTClient(oldSessionId);
        if (clientMap.containsKey(oldSessionId) == true) {
            mqtt = clientMap.get(oldSessionId);
            mqtt.disconnect(false);
            Log.e(TAG, "changeMainorSubMQTTMap disConnect oldsessionId:" + oldSessionId);
        }
        clientMap.put(sessionId, mqtt);

    }
    /**
     * Only empties the map; the clients are not disconnected here, so closeMqttClientMap or
     * disConnect should run first if their connections must be closed.
     */
    public void cleanMqttClientMap() {
        int len = clientMap.size();
        Log.e(TAG, "cleanMqttClientMap len:" + len);
        if (len > 0) {
            clientMap.clear();
        }
    }
    public void closeMqttClientMap() {
        Collection<MQTTClient> mqttClientCollections = clientMap.values();
        for (MQTTClient mqttClient : mqttClientCollections) {
            mqttClient.disconnect(false);
        }
    }

    /**
     * Returns false only when no client is registered for sessionId, or the id is null or empty;
     * otherwise it starts the connection and returns true without waiting for the result.
     */
    public Boolean connect(String sessionId) {
        MQTTClient mqttClient = getMQTTClient(sessionId);
        Boolean ret = true;

        if (mqttClient == null) {
            LogUtils.loge(TAG, sessionId + ": connect mqttClient is null");
            ret = false;
            return ret;
        }
        mqttClient.startConnect();
        return ret;
    }


    /**
     * Creates the client for a session, or reuses the existing one by adding the handler and
     * replacing its publish topic. On reuse strAddress is ignored, so the broker can only be
     * changed through startConnect. Every topic in strSubscribe is added to the client, so
     * strSubscribe must not be null; a null or empty sessionId returns without doing anything.
     */
    public void createMQTTClient(String strAddress, String[] strSubscribe, String strPublish, String sessionId, Handler handler) {
        if (sessionId == null || sessionId.isEmpty()) {
            return;
        }

        MQTTClient mqttClient;
        if (clientMap.containsKey(sessionId)) {
            Log.d(TAG, "createMQTTClient containsKey sessionId:" + sessionId);
            mqttClient = clientMap.get(sessionId);
            mqttClient.addHandler(handler);
            mqttClient.setStrPublish(strPublish);
        } else {
            mqttClient = new MQTTClient(strAddress, sessionId, strPublish, workerHandler, handler, this);
            Log.e(TAG, "createMQTTClient new MQTTClient strAddress:" + strAddress + ",sessionId:" + sessionId + ",publish:" + strPublish);
            clientMap.put(sessionId, mqttClient);
        }

        for (int i = 0; i < strSubscribe.length; i++) {
            mqttClient.addsubscribe(strSubscribe[i]);
        }

    }

    /**
     * Returns null for a null or empty sessionId and false in every other case, whether or not a
     * client was found and disconnected, so callers cannot use the result to detect success.
     */
    public Boolean disConnect(String sessionId) {
        Boolean ret = null;
        if (sessionId == null || sessionId.isEmpty()) {
            return ret;
        }

        if (clientMap.containsKey(sessionId)) {
            MQTTClient mqttClient = clientMap.get(sessionId);
            mqttClient.disconnect(false);
            Log.e(TAG, "disConnect sissonId:" + sessionId);
        }
        ret =false;
        return ret;
    }

    /**
     * Also unregisters the receiver registered in onCreate; Android throws
     * IllegalArgumentException if a receiver is unregistered twice, so this should run at most
     * once per service instance.
     */
    public void disConnectAll() {

        Collection<MQTTClient> clientCollection = clientMap.values();
        for (MQTTClient client: clientCollection) {
            client.disconnect(false);
        }
        unregisterReceiver(networkReceiver);
    }

    public MQTTClient getMQTTClient(String sessionId) {
        MQTTClient ret = null;
        if (sessionId == null || sessionId.isEmpty()) return ret;

        if (clientMap.containsKey(sessionId)) {
            ret = clientMap.get(sessionId);
        }

        return ret;
    }


    /**
     * Removes and returns the pending message under the lock, or null if the id is not present, so
     * a reply or timeout for a given id is delivered only once.
     */
    public final ZTE_Message takeMessage(Integer messageId) {
        synchronized (lock) {
            ZTE_Message message = null;
            try {
                if (messageMap.containsKey(messageId)) {
                    message = messageMap.get(messageId);
                    messageMap.remove(messageId);
                }
            } catch (Exception e) {

            }
            return message;
        }
    }

    public final Boolean hasMessage(Integer messageId) {

        synchronized (lock) {
            return messageMap.containsKey(messageId);
        }

    }

    /**
     * A missing session, or a null entry such as one stored by changeMainorSubMQTTMap, counts as
     * not connected.
     */
    public Boolean isClientConnected(String sessionId) {
        Boolean ret = false;
        if (clientMap.containsKey(sessionId) == true) {
            MQTTClient client = clientMap.get(sessionId);
            if (client != null) {
                ret = client.isConnected();
            }

        }


        return ret;
    }

    /**
     * The ConnectivityManager is fetched lazily if onCreate has not set it. The result is true
     * only when an active network exists and reports both available and connected; any exception
     * yields false.
     */
    public boolean isNetworkAvailable() {

        boolean result = false;

        try {

            if (connectivityManager == null) {

                connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

            }

            if (connectivityManager != null) {

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    result = true;

                }

            }

        } catch (Exception e) {


        }

        return result;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "oncreate MQTTMgrService");
        // The order here matters: the worker thread must be started before getLooper can return
        // its Looper, and workerHandler must exist before the TimeoutChecker is posted and before
        // any client is created with it.
        binder = new MqttServiceBinder(this);
        workerThread = new HandlerThread(threadName);
        workerThread.start();

        workerLooper = workerThread.getLooper();
        workerHandler = new Handler(workerLooper);
        // 用Looper创建一个Handler，可以使子线程收发消息
        messenger = new Messenger(new ServiceHandler(workerLooper));
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);


        timeoutChecker = new TimeoutChecker();
        workerHandler.postDelayed(timeoutChecker, checkIntervalSeconds * 1000);
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering CONNECTIVITY_ACTION normally delivers the current sticky state at once, so
        // the receiver may restart clients soon after creation.
        registerReceiver(networkReceiver, intentFilter);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resends an already stored request with a fixed QoS of 1 and does not reset its time, so its
     * timeout keeps counting from the first send. It is called from ImmediateSender while lock is
     * held. If request or strSessionId is null, sessionId stays "" and the lookup normally finds
     * no client, so nothing is sent.
     */
    public final void publishMessage(ZTE_Message message) {
        if (message == null) return;

        String publishString = "";
        int messageId = -1;
        String sessionId = "";
        if (message.request != null && message.strSessionId != null) {
            publishString = message.request.toString();
            LogUtils.logd(TAG, publishString);
            messageId = message.id;
            sessionId = message.strSessionId;
        }

        MQTTClient mqttClient = null;
        if (clientMap.containsKey(sessionId)) {
            mqttClient = clientMap.get(sessionId);
        }

        if (mqttClient != null && publishString != null && !publishString.isEmpty()) {
            MQTTPacket packet = new MQTTPacket(publishString.getBytes(), messageId, System.currentTimeMillis());
            mqttClient.publish(packet, 1, message);
        }

    }
    /**
     * Queues msg to the ServiceHandler on the worker thread and returns true once it is queued;
     * false only when the Messenger throws RemoteException. The publish result itself is reported
     * later through the ZTE_Message handler.
     */
    public Boolean sendMessage(Message msg) {
        try {
            messenger.send(msg);
        }catch (RemoteException exp) {
            exp.printStackTrace();
            return false;
        }


        return true;
    }

    @Override
    public void onDestroy() {
        // 服务销毁的时候，取消定时器，退出子线程
        Log.d(TAG, "Service destroyed ");
        // The checker is removed before the thread quits so it is not reposted; after quit, the
        // disconnect calls below still run on the calling thread.
        if (workerHandler != null && timeoutChecker != null) {
            workerHandler.removeCallbacks(timeoutChecker);
        }

        if (workerThread != null) {
            workerThread.quit();
        }

        MQTTClient mqttClient;
        Collection<MQTTClient> clientCollection = clientMap.values();
        for (Iterator<MQTTClient> iterator = clientCollection.iterator(); iterator.hasNext();) {
            mqttClient = iterator.next();
            mqttClient.disconnect(false);
        }
    }

    /**
     * Points an existing client at serverURL and connects it. A connected client is reconnected
     * only if the host differs ignoring case: "Broker.A" against "broker.a" compares as 0 and
     * nothing happens. A disconnected client always takes the new URL and starts connecting.
     * Returns true whenever the session id is in the map, even if its value is null.
     */
    public Boolean startConnect(String sessionId, String serverURL) {
        Boolean ret = false;
        if (sessionId == null || sessionId.isEmpty())
            return false;

        Log.e(TAG, "startConnect sissonId:" + sessionId);
        if (clientMap.containsKey(sessionId) == true) {
            MQTTClient mqttClient = clientMap.get(sessionId);
            Log.e(TAG, "startConnect mqttClient:" + mqttClient);
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    Log.d(TAG, "connectMqttBusiness startConnect mqttClient.brokerHostName:" + mqttClient.brokerHostName + ",newServerURL:" + serverURL);
                    // serverURL must not be null here, since compareToIgnoreCase throws on a null
                    // argument and the exception is not caught.
                    if (mqttClient.brokerHostName.compareToIgnoreCase(serverURL) != 0) {
                        mqttClient.disconnect(false);
                        mqttClient.brokerHostName = serverURL;
                        mqttClient.startConnect();
                    }
                } else {
                    Log.d(TAG, "Not connected, attempting to connect...");
                    mqttClient.brokerHostName = serverURL;
                    mqttClient.startConnect();
                }
            }
            ret =true;
        } else {
            Log.e(TAG, "startConnect mqttClientMap null:");
        }

        return ret;
    }

    public Boolean isCreateClient(String sessionId) {

        return clientMap.containsKey(sessionId);
    }
    /**
     * Runs on the worker thread. msg.what selects the operation: 1 publishes the request text as a
     * packet and 0 subscribes with the request text as the topic. msg.arg1 is the QoS for both
     * operations, and obj must be a ZTE_Message.
     */
    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            try {

                MQTTClient mqttClient = null;
                String publishString = "";

                Boolean resultOk = false;
                int  messageId = -1;
                String sessionId = "";
                ZTE_Message zteMsg = (ZTE_Message) msg.obj;
                if (zteMsg != null) {

                    if (zteMsg.request != null && zteMsg.strSessionId != null) {
                        publishString = zteMsg.request.toString();
                        LogUtils.logd(TAG, publishString);
                        messageId = zteMsg.id;
                        sessionId = zteMsg.strSessionId;
                    }
                }
                // If the session has no client, nothing is stored or sent, so resultOk stays false
                // and the caller gets RESULT_CONNECT_ERROR below.
                if (clientMap.containsKey(sessionId)) {
                    mqttClient = clientMap.get(sessionId);

                    synchronized (lock) {

                        if (mqttClient == null) {
                            Log.e(TAG, "IncomingHandler handleMessage null==mqttClient");
                            return;
                        }

                        if (!mqttClient.isConnected()) {
                            // A request queued while the client is disconnected gets 5 more
                            // timeOut units before TimeoutChecker treats it as expired, leaving
                            // time for a reconnect.
                            zteMsg.timeOut += 5;    // extend the timeout while not connected
                        }
                        zteMsg.time = System.currentTimeMillis();
                        // The request is stored before publishing so that a fast reply can be
                        // matched by id; an existing entry with the same id is replaced. For any
                        // what other than 0 or 1 it stays stored with resultOk false and is
                        // removed again below.
                        messageMap.put(messageId, zteMsg);
                        int qos = 1;
                        switch (msg.what) {
                            case 1:
                                qos = msg.arg1;
                                MQTTPacket packet = null;
                                if (publishString != null && !publishString.isEmpty()) {
                                    packet = new MQTTPacket(publishString.getBytes(), messageId, System.currentTimeMillis());
                                    resultOk = mqttClient.publish(packet, qos, zteMsg);
                                }
                                break;
                            case 0:
                                qos = msg.arg1;
                                if (publishString != null && !publishString.isEmpty()) {
                                    resultOk = mqttClient.subscribe(publishString, qos);

                                }

                                break;
                            default:
                                break;
                        }


                    }//sync
                }

                if (zteMsg != null) {
                    // On failure the pending entry is removed first, so TimeoutChecker will not
                    // report the same request again as a timeout.
                    if (resultOk == false) {
                        LogUtils.logd(TAG, "sendMessage fail:" + messageId);
                        takeMessage(messageId);
                        zteMsg.response = null;
                        if (zteMsg.handler != null) {
                            Message resultMsg = zteMsg.handler.obtainMessage();
                            ZNetResult netResult = new ZNetResult(SmartAPI.SEND_TYPE.SEND_MQTT, zteMsg.strSessionId);
                            netResult.resultTpe = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
                            netResult.response = null;

                            netResult.setId(messageId);
                            // Unlike the success and timeout replies, which use the request id as
                            // what, this failure reply always uses 1; the id is only available
                            // through netResult.setId.
                            resultMsg.what = 1;
                            resultMsg.obj = netResult;
                            zteMsg.handler.sendMessage(resultMsg);
                        }
                    } else {
                        LogUtils.logd(TAG, "sendMessage success:" + messageId);
                    }
                } else {
                    Log.e(TAG, "zteMessage == null:" + messageId);
                }

            }catch (Exception exp) {
                LogUtils.loge(TAG, "Exception in handle message", exp);
            }

        }
    }

    /**
     * Resends pending requests of one session that are marked immediate and still allowed a retry.
     * It holds lock for the whole pass, so no new request can be stored and no timeout can be
     * processed while it publishes.
     */
    public class ImmediateSender implements Runnable {

        public String sessionId;
        public void run() {
            synchronized (lock) {
                try {
                    if (sessionId == null) return;
                    for (ZTE_Message message : messageMap.values()) {
                        // strSessionId is dereferenced, so a pending message without a session id
                        // throws here; the catch below then stops the rest of the pass.
                        if (message.strSessionId.equals(sessionId)){
                            if (message.getImmediately() && message.bRetrySend()) {
                                publishMessage(message);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.loge(TAG, "SendImmediatelyMessage error");
                }
            }
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    // 每隔1s检测一次超时
    public class TimeoutChecker implements Runnable {
        public void run() {
            synchronized (lock) {
                try {
                    List<Integer> removeKeyList = new ArrayList<>();
                    for (ZTE_Message message : messageMap.values()) {
                        // Expired ids are collected and removed after the loop, because removing
                        // entries from messageMap while iterating its values would throw
                        // ConcurrentModificationException.
                        if (message.isTimeOut()) {
                            removeKeyList.add(message.id);
                            if (message.handler != null) {
                                Message resultMsg = message.handler.obtainMessage();
                                ZNetResult netResult = new ZNetResult(SmartAPI.SEND_TYPE.SEND_MQTT, message.strSessionId);
                                // A request is reported as a connection error only when its client
                                // is not connected and nSendTimes is 0 or less, meaning it was
                                // never sent. Otherwise, for example when it was sent once but no
                                // reply came, it is reported as a timeout.
                                if (!isClientConnected(message.strSessionId) && message.nSendTimes <= 0) {
                                    netResult.resultTpe = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
                                } else {
                                    netResult.resultTpe = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
                                }
                                netResult.response = null;

                                resultMsg.what = message.id;
                                resultMsg.obj = netResult;
                                netResult.setId(message.id);
                                message.handler.sendMessage(resultMsg);
                            }
                        }

                    }
                    for (int i = 0; i < removeKeyList.size(); i++) {
                        messageMap.remove(removeKeyList.get(i));
                    }
                } catch (Exception e) {

                }
            }
            // Reposted outside the try and the lock, so an exception during the scan does not stop
            // the periodic check.
            workerHandler.postDelayed(timeoutChecker, checkIntervalSeconds * 1000);
        }
    }

}
