package lib.zte.router.util;

import lib.zte.router.logic.SmartAPI;

import org.json.JSONObject;

/**
 * The outcome of one message to the router: how it was sent, whether an answer came, and the
 * answer itself.
 */
public class ZNetResult {

    public enum RESULT_TYPE {
        RESULT_OK,
        RESULT_TIMEOUT,
        RESULT_CONNECT_ERROR
    }

    public RESULT_TYPE resultTpe = RESULT_TYPE.RESULT_OK;
    public JSONObject response;
    public SmartAPI.SEND_TYPE sendType;
    public String mqttSessionId;
    public int id = -1;

    public ZNetResult(SmartAPI.SEND_TYPE sendType) {
        this.sendType = sendType;
    }

    public ZNetResult(SmartAPI.SEND_TYPE sendType, String mqttSessionId) {
        this.sendType = sendType;
        this.mqttSessionId = mqttSessionId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The transport result as a code: "0" ok, "1" timeout, "2" connect error. */
    public String getCode() {
        return resultTpe == null ? null : String.valueOf(resultTpe.ordinal());
    }

    public SmartAPI.SEND_TYPE getSendType() {
        return sendType;
    }

    public String getMqttSessionId() {
        return mqttSessionId;
    }

    public ZResponse getZResponse() {
        return ZResponse.parseResponse(response);
    }

    @Override
    public String toString() {
        return "ZNetResult{" + sendType + ", " + resultTpe + ", id=" + id + ", " + response + "}";
    }
}
