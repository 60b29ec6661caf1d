package lib.zte.router.net;

import android.os.Handler;

import org.json.JSONObject;

/**
 * One JSON-RPC request to the router and where its answer goes. The target is the router's
 * address for TCP and the MQTT session for MQTT; timeOut is in seconds.
 */
public class ZTE_Message {

    public Handler handler;
    public String strSessionId;
    public String destAddress;
    public int port;
    public int id;
    public Boolean isSmart = false;
    public JSONObject request;
    public JSONObject response;
    public int timeOut;
    /** When the message was handed to the transport (ms). */
    public long time = System.currentTimeMillis();
    /** Sends left: a message that was published once has none. */
    public int nSendTimes = 1;
    public Boolean immediately = false;

    public ZTE_Message(Handler handler, String target, int id, Boolean isSmart, int timeout, JSONObject request) {
        this(handler, target, id, timeout, request);
        this.isSmart = isSmart;
    }

    public ZTE_Message(Handler handler, String target, int id, int timeout, JSONObject request) {
        this(handler, id, timeout, request);
        this.strSessionId = target;
        this.destAddress = target;
    }

    public ZTE_Message(Handler handler, String target, int port, int id, int timeout, JSONObject request) {
        this(handler, target, id, timeout, request);
        this.port = port;
    }

    public ZTE_Message(Handler handler, int id, int timeout, JSONObject request) {
        this(handler, timeout);
        this.id = id;
        this.request = request;
    }

    public ZTE_Message(Handler handler, int timeout) {
        this.handler = handler;
        this.timeOut = timeout;
    }

    /** Flags the message to be published again as soon as its MQTT session connects. */
    public void sendImmediately(Boolean immediately) {
        this.immediately = immediately != null && immediately;
    }

    public Boolean getImmediately() {
        return immediately;
    }

    public boolean bRetrySend() {
        return nSendTimes > 0;
    }

    public boolean bSetRetryEnd() {
        nSendTimes = 0;
        return true;
    }

    public boolean isTimeOut() {
        return System.currentTimeMillis() - time > timeOut * 1000L;
    }
}
