package lib.zte.router.net.mqtt;

import android.os.Binder;

/**
 * Hands the bound MQTTMgrService to its client.
 */
public class MqttServiceBinder extends Binder {

    public MQTTMgrService service;

    public MqttServiceBinder(MQTTMgrService service) {
        this.service = service;
    }

    public MQTTMgrService getService() {
        return service;
    }
}
