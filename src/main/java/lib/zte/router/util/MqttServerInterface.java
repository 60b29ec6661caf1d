package lib.zte.router.util;

/**
 * Told whether the MQTT service could be started and bound.
 */
public interface MqttServerInterface {
    void onServiceConnected(boolean isConnected);
}
