/*
 * Finds routers on the local network by sending a JSON-RPC "Search" request over UDP and
 * collecting the JSON replies. doInBackground acquires a Wi-Fi multicast lock, opens a sending
 * socket and a receiving socket bound to port 8888, and starts a thread that runs run() on this
 * same object. It then sends the request to the SDK's search address on port 8887 up to tryCount
 * times. Meanwhile run() parses each reply, tags it with the sender's IP and adds it to results
 * unless that IP is already listed. Closing the receiver makes the blocked receive throw, which
 * ends run(); doInBackground joins that thread, and onPostExecute hands results to the MessageData
 * handler and/or the callback and releases the lock.
 */
package com.welvitor.homecare.smartrouter.bussiness;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.mars.xlog.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import lib.zte.router.ZTERouterSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在局域网内广播搜索路由器的AsyncTask
 */

public class RouterSearchTask extends AsyncTask<MessageData, Void, Object> implements Runnable {

    public static final String TAG = "RouterSearchTask";


    /**
     * Taken from the first execute argument; it supplies the reply handler, the message type and
     * the try count. When it is null, no handler message is sent and the try count stays at 3.
     */
    public MessageData messageData;

    /**
     * Acquired in doInBackground and released in onPostExecute, so it is held for the whole
     * search.
     */
    public WifiManager.MulticastLock multicastLock;

    public MulticastSocket sendSocket;
    /**
     * Bound to port 8888 and read by run() on searchThread; closing it from doInBackground is what
     * ends the receive loop.
     */
    public MulticastSocket receiveSocket;
    public Thread searchThread;
    /**
     * Runs on the main looper; a message with what == 1 sets stopped, which ends the send loop
     * early.
     */
    public Handler handler;
    public String responderIp;
    /**
     * Written by the receive thread and read after that thread is joined. Entries are unique by
     * their "ipAddress" value.
     */
    public final JSONArray results = new JSONArray();

    public interface SearchResult {
        void result(JSONArray list);
    }

    public SearchResult resultCallback;
    /**
     * On Android Q and later this raises tryCount to 30, adds a 5 s wait after a failed send, and
     * lets a repeated reply stop the sending.
     */
    public boolean isFirstConfig;

    public RouterSearchTask(SearchResult resultCallback) {
        this.resultCallback = resultCallback;
    }

    public RouterSearchTask() {

    }

    /**
     * Runs after doInBackground has joined the receive thread, so results is no longer being
     * written. Both receivers get the shared results array itself.
     */
    @Override
    public void onPostExecute(Object o) {
        if (null != messageData && null != messageData.getHandler()) {
            Message msg = messageData.getHandler().obtainMessage();
            msg.obj = results;
            msg.what = messageData.getType();
            messageData.getHandler().sendMessage(msg);
        }
        if (null != resultCallback) {
            resultCallback.result(results);
        }

        if (multicastLock != null) {
            multicastLock.release();
        }
    }

    /**
     * Volatile because the main-thread handler writes it while the background send loop reads it.
     */
    public volatile boolean stopped;

    @Override
    public void run() {

        byte[] buffer = new byte[8 * 1024];
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
        if (receiveSocket == null) {
            Log.e(TAG, "HostSearchTask run ds is null");
            return;
        }
        String replyText;
        try {
            while (true) {
                if (receiveSocket != null) {
                    receiveSocket.receive(dp);
                }
                // 接收socket不可用时继续等待，关闭后的receive会抛出异常结束循环
                if ((receiveSocket == null) || (receiveSocket.isClosed())) {
                    continue;
                }
                // Only the received length is decoded, using the platform default charset; replies
                // over 8 KB do not fit the buffer.
                replyText = new String(buffer, 0, dp.getLength());
                responderIp = dp.getAddress().getHostAddress();

                // A reply wrapped in a "result" object is unwrapped, otherwise the whole object is
                // kept. If the text is not JSON, jobj stays null and nothing is stored.
                JSONObject jobj = null;
                try {
                    jobj = new JSONObject(replyText);
                    if (jobj.optJSONObject("result") != null) {
                        jobj = jobj.getJSONObject("result");
                    }
                    jobj.put("ipAddress", responderIp);
                } catch (Exception e) {
                    Log.e(TAG, "HostSearchTask onPostExecute exception: " + e.getLocalizedMessage());
                }

                // A reply from an IP already in results counts as found; an empty responderIp
                // matches the first entry. In first-config mode a repeated reply posts what = 1,
                // so the sender stops after its current one-second sleep.
                boolean find = false;
                if (results.length() > 0) {
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject jsonObject = results.getJSONObject(i);
                        if (TextUtils.isEmpty(responderIp) || (jsonObject.get("ipAddress").equals(responderIp))) {
                            if (null != handler && isFirstConfig) {
                                Log.d(TAG, "has found device");
                                Message message = Message.obtain();
                                message.what = 1;
                                handler.sendMessage(message);
                            }
                            find = true;
                            break;
                        }
                    }
                }

                if (!find && jobj != null) {
                    results.put(jobj);
                }

                Log.e(TAG, "search result:" + results.toString());
            }

        } catch (Exception e) {
            // Expected exit: closing receiveSocket in doInBackground makes the blocked receive
            // throw, which lands here.
            Log.e(TAG, "receive error:" + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    @Override
    public Object doInBackground(MessageData... params) {
        if (params != null && params.length > 0) {
            messageData = params[0];
        }

        try {
            Log.d(TAG, "start search router");
            WifiManager wifiManager = (WifiManager) ZTERouterSDK.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifiManager.createMulticastLock("wireless host udp");
            multicastLock.acquire();
            // The first-config case on Q and later wins even when messageData is present;
            // otherwise messageData's try count is used, else 3.
            int tryCount = 3;
            if (isFirstConfig && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                tryCount = 30;
            } else if (null != messageData) {
                tryCount = messageData.getTryTimes();
            }

            sendSocket = new MulticastSocket();
            receiveSocket = new MulticastSocket(8888);

            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    if (msg.what == 1) {
                        stopped = true;
                    }
                    return true;
                }
            });
            // Must start after receiveSocket exists, because run() returns at once when it finds
            // the socket null.
            searchThread = new Thread(this);
            searchThread.start();

            //发送Search消息
            JSONObject jsonObject = new JSONObject();
            // Builds {"jsonrpc":"2.0","id":"0","method":"Search","params":{"version":"3.0"}};
            // replies are expected on port 8888.
            JSONObject paramsObj = new JSONObject();
            paramsObj.put("version", "3.0");

            jsonObject.put("jsonrpc", "2.0");
            jsonObject.put("id", "0");
            jsonObject.put("method", "Search");
            jsonObject.put("params", paramsObj);
            byte[] msg = jsonObject.toString().getBytes();

            if (sendSocket != null) {
                InetAddress ip = InetAddress.getByName(ZTERouterSDK.getSearchAddress());
                DatagramPacket packet = new DatagramPacket(msg, msg.length, ip, 8887);

                Log.e(TAG, String.valueOf(msg));
                int i = tryCount;
                // Each pass sends once and waits one second, so with tryCount = 3 the search lasts about
                // 3 s unless stopped.
                while ((i > 0) && !stopped) {
                    try {
                        Log.d(TAG, "send to host " + (i - 1));
                        sendSocket.send(packet);
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // A failed send still uses up one try. In first-config mode, 30 failing
                        // sends skip the 1 s sleep but wait 5 s each, about 150 s in total.
                        if (isFirstConfig && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            Log.d(TAG, "send to host failed " + (i - 1) + ",exception:" + e);
                            Thread.sleep(1000 * 5);
                        }
                    }
                    i--;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "HostSearchTask doinbackground:" + e.getLocalizedMessage());
        }
        // Cleanup runs whether or not the search succeeded; closing the receiver is what lets the
        // join below return.
        try {
            if (sendSocket != null && !sendSocket.isClosed()) {
                Log.d(TAG, "close ms");
                sendSocket.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "HostSearchTask doInBackground ms exception: " + e.getMessage());
        }
        try {
            if ((receiveSocket != null) && (!receiveSocket.isClosed())) {
                Log.d(TAG, "close ds");
                receiveSocket.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "HostSearchTask doInBackground ds exception: " + e.getMessage());
        }
        try {
            if (searchThread != null) {
                searchThread.join();
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "HostSearchTask doInBackground join exception: " + e.getMessage());
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
        }
        return results;
    }

    /**
     * Only has effect if called before execute, since doInBackground reads it when choosing
     * tryCount.
     */
    public void setIsFirstConfig(boolean isFirstConfig) {
        this.isFirstConfig = isFirstConfig;
    }
}
