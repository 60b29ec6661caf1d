package cn.com.talletia.rn.bridge.rnutils.sl.model.bean;

/**
 * The relay server (rsync channel) address that RequestRelayServerTask fills in.
 */
public class ServerBean {

    private String ip;

    private int port;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
