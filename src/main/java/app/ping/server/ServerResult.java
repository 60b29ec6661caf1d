/*
 * Describes one server's entry in a group test: its name, host, group, resolved IP, lookup latency
 * and status, plus the PingResult that supplies loss, latency and jitter for the display texts.
 */
package app.ping.server;

import app.ping.probe.PingResult;
import app.task.BaseResult;
import app.task.TaskTypes;

public class ServerResult extends BaseResult {

    /**
     * Starts as an empty PingResult, so the getters read zeros before a ping result is set.
     */
    private PingResult result = new PingResult();
    private int latency;
    private int status = 0;
    private String name;
    private String ip;
    private String host;
    private String group;

    public void setResult(PingResult result) {
        this.result = result;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getCodeText() {
        // The inherited code text wins when present; otherwise the ping average is shown with two
        // decimals.
        String text = super.getCodeText();
        if (!text.isEmpty()) {
            return text;
        }
        return String.format("%.2f", getResult().getAvg()) + "ms";
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getCodeDisplay() {
        String text = super.getCodeDisplay();
        if (!text.isEmpty()) {
            // When the inherited display text is not empty, only the name is prefixed to it.
            return " 游戏名称:" + getName() + "\n" + text;
        }
        return " 游戏名称: " + getName() + "\n" +
                "丢包率: " + getResult().getLoss() + "%\n" +
                "平均时延: " + String.format("%.2f", getResult().getAvg()) + " ms\n" +
                "最小时延: " + String.format("%.2f", getResult().getMin()) + " ms\n" +
                "最大时延: " + String.format("%.2f", getResult().getMax()) + " ms\n" +
                "时延抖动: " + String.format("%.2f", getResult().getJitter()) + " ms";
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String getErrorMessage() {
        // A nonzero code marks the name with (无效).
        if (getCode() != 0) {
            return getName() + "(无效)";
        }
        return getName();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public int getKind() {
        return TaskTypes.TYPE_GAME;
    }

    public int getLatency() {
        return latency;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public PingResult getResult() {
        return result;
    }

    public float getJitter() {
        // Returns a grade from the ping average rather than a jitter value: 70 ms gives 1, 40 ms
        // gives 2 and 20 ms gives 3.
        if (result.getAvg() >= 60) {
            return 1;
        } else if (result.getAvg() >= 35) {
            return 2;
        }
        return 3;
    }

    public String getIp() {
        return ip;
    }

    public String getHost() {
        return host;
    }

    public String getGroup() {
        return group;
    }
}
