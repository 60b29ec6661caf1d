package lib.zte.router.business;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.net.ZTE_Message;
import lib.zte.router.util.ZBindDevInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A router as the app reaches it: over TCP on the LAN (AES when the router asks for it) while it
 * is in the LAN, else through the MQTT broker under its bind info. Parameters are read with the
 * JSON-RPC method "GetParm" ({path: [names]}) and written with "SetParm" ({path: {name: value}}).
 */
public class CPEDevice {

    public static final String TAG = "CPEDevice";
    public static final String METHOD_GET_PARM = "GetParm";
    public static final String METHOD_SET_PARM = "SetParm";

    /** The router's TCP port in the LAN. */
    public static int port = 18991;

    public String oid;
    public String hostname;
    public String model;
    public String CPEAddress;
    public String cookie;
    public String swVer;
    public String encryption;
    public String status;
    public boolean inLAN;
    public boolean bind;
    public boolean online;
    public int devRole = -1;
    public int bindStatusFromSearch;
    public ZBindDevInfo m_BindDevInfo;

    public CPEDevice(String oid, String hostname, String model, String ip, String cookie, String swVer,
                     String encryption, String status) {
        this.oid = oid;
        this.hostname = hostname;
        this.model = model;
        this.CPEAddress = ip;
        this.cookie = cookie;
        this.swVer = swVer;
        this.encryption = encryption;
        this.status = status;
    }

    public CPEDevice(ZBindDevInfo bindDevInfo) {
        this.oid = bindDevInfo.getOid();
        this.m_BindDevInfo = bindDevInfo;
    }

    public static void setPort(int newPort) {
        port = newPort;
    }

    public String getOid() {
        return oid;
    }

    public String getCPEAddress() {
        return CPEAddress;
    }

    public void setCPEAddress(String address) {
        CPEAddress = address;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public boolean IsInLAN() {
        return inLAN;
    }

    public void setInLAN(boolean inLAN) {
        this.inLAN = inLAN;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setDevRole(int devRole) {
        this.devRole = devRole;
    }

    public void setBindStatusFromSearch(int bindStatus) {
        this.bindStatusFromSearch = bindStatus;
    }

    public void setLanCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setM_BindDevInfo(ZBindDevInfo bindDevInfo) {
        this.m_BindDevInfo = bindDevInfo;
    }

    /** The router's access key and broker address, as the cloud gives them. */
    public void upDataFromRouter(String accessKey, String url) {
        if (m_BindDevInfo != null) {
            m_BindDevInfo.accessKey = accessKey;
            m_BindDevInfo.url = url;
        }
    }

    public String getMqttSession() {
        return m_BindDevInfo == null ? null : m_BindDevInfo.getMqttSession();
    }

    /** In the LAN when the search found it at an address. */
    public boolean useLan() {
        return inLAN && !TextUtils.isEmpty(CPEAddress);
    }

    /** A key for SmartAPI when the router's LAN link is encrypted, else null. */
    public String getAesKey() {
        return TextUtils.isEmpty(encryption) || "0".equals(encryption) ? null : encryption;
    }

    public void callGetParmMethod(Map<String, List<String>> parms, Handler handler) {
        JSONObject params = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> entry : parms.entrySet()) {
                params.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            LogUtils.loge(TAG, "callGetParmMethod", e);
        }
        send(build(METHOD_GET_PARM, 0, params, handler));
    }

    public void callSetParmMethod(Map<String, Map<String, String>> parms, Handler handler) {
        JSONObject params = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, String>> entry : parms.entrySet()) {
                params.put(entry.getKey(), new JSONObject(entry.getValue()));
            }
        } catch (JSONException e) {
            LogUtils.loge(TAG, "callSetParmMethod", e);
        }
        send(build(METHOD_SET_PARM, 0, params, handler));
    }

    /** Sends prepared parameter sets ([{path: {name: value}}, ...]) as they are. */
    public void callSetParmMethod(JSONArray parms, Handler handler, int timeout, boolean isSmart, boolean sendImmediately) {
        Message message = useLan()
                ? SmartAPI.buildMessage(METHOD_SET_PARM, CPEAddress, port, timeout, parms, handler)
                : SmartAPI.buildMessage(METHOD_SET_PARM, getMqttSession(), timeout, parms, handler);
        if (message != null) {
            ZTE_Message msg = (ZTE_Message) message.obj;
            msg.isSmart = isSmart;
            msg.sendImmediately(sendImmediately);
        }
        send(message);
    }

    /** Sends data under the caller's id, so that the answer comes back to handler with that id. */
    public void sendRNDeviceMessage(int id, String method, JSONObject data, Handler handler) {
        Message message = useLan()
                ? SmartAPI.buildMessageRNTcp(id, method, CPEAddress, port, 0, data, handler)
                : SmartAPI.buildMessageRN(id, method, getMqttSession(), 0, data, handler);
        send(message);
    }

    public Message build(String method, int timeout, JSONObject params, Handler handler) {
        return useLan()
                ? SmartAPI.buildMessage(method, CPEAddress, port, timeout, params, handler)
                : SmartAPI.buildMessage(method, getMqttSession(), timeout, params, handler);
    }

    public boolean send(Message message) {
        if (message == null) {
            return false;
        }
        if (useLan()) {
            return SmartAPI.SendMessage(SmartAPI.SEND_TYPE.SEND_TCP, getAesKey(), message);
        }
        message.arg1 = 0;
        return SmartAPI.SendMessage(SmartAPI.SEND_TYPE.SEND_MQTT, null, message);
    }
}
