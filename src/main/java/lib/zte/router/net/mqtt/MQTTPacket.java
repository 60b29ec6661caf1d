package lib.zte.router.net.mqtt;

/**
 * The bytes of one published request, with its message id and when it was made.
 */
public class MQTTPacket {

    public byte[] message;
    public int msgId;
    public long timestamp;

    public MQTTPacket(byte[] message, int msgId, long timestamp) {
        this.message = message;
        this.msgId = msgId;
        this.timestamp = timestamp;
    }

    public byte[] getMessage() {
        return message;
    }

    public int getMsgId() {
        return msgId;
    }
}
