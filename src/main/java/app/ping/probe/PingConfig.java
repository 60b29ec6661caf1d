/*
 * Holds the settings for one ping run, with defaults of 5 packets, 64-byte packets, a 2-second
 * timeout and port 80; PingHelper fills it and PingTask reads it to build the shell ping command
 * and the HTTP connect URL.
 */
package app.ping.probe;

import app.task.TaskResult;

public class PingConfig extends TaskResult {
    private int count = 5;//需要执行ping的总次数
    private int size = 64;//包的大小
    /**
     * In seconds: PingTask passes it to ping -W and multiplies it by 1000 for the HTTP connect and
     * read timeouts.
     */
    private int timeout = 2;//超时
    private String host = "";
    /**
     * The value ping6 makes PingTask run ping6 instead of ping.
     */
    private String pingName = "";
    private String ip = "";
    private int port = 80;//端口

    public void setCount(int count) {
        this.count = count;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getCount() {
        return count;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHost() {
        return host;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getSize() {
        return size;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getName() {
        return pingName;
    }

    public void setName(String name) {
        this.pingName = name;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return "ping -c " + count + " -s " + size + " -W " + timeout + " " + host;
    }
}
