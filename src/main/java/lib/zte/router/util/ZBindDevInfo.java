package lib.zte.router.util;

import android.text.TextUtils;

import lib.zte.router.ZTERouterSDK;

/**
 * A router bound to the user's account, reached through the MQTT broker: its oid, the topic it
 * listens on, the broker address and access key, and the MQTT session (client id) of this phone.
 */
public class ZBindDevInfo {

    public String oid;
    public String topic;
    public String mqttSession;
    public String accessKey;
    public String url;

    public ZBindDevInfo(String oid, String topic, String mqttSession, String accessKey, String url) {
        this.oid = oid;
        this.topic = topic;
        this.mqttSession = mqttSession;
        this.accessKey = accessKey;
        this.url = url;
    }

    /** The given session, else one made of this phone's id and the router's oid. */
    public String getMqttSession() {
        if (TextUtils.isEmpty(mqttSession)) {
            mqttSession = ZTERouterSDK.getM_MobileDevInfo().getUUID() + "_" + oid;
        }
        return mqttSession;
    }

    public String getOid() {
        return oid;
    }

    public String getTopic() {
        return topic;
    }
}
