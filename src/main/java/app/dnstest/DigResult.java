/*
 * Holds the outcome of one dig-type task and turns it into display text, with the base class's
 * code choosing between an error rendering and a success rendering. When the code is nonzero,
 * getCodeText and getCodeDisplay both show the formatted code. When the code is zero, they show
 * the measured delay and the lookup details. Fields start as empty strings and zero counts, with
 * the method set to "A".
 */
package app.dnstest;

import app.speedtest.model.DurationFormatter;
import app.task.BaseResult;
import app.task.TaskTypes;

public class DigResult extends BaseResult {
    private String hostName = "";
    private String domain = "";
    private String digMethod = "A";
    private String address = "";
    private String server = "";
    private long delayMs = 0;
    private String answer = "";
    private String recordType = "";
    private String nameserver = "";
    private int successCount = 0;
    private int failCount = 0;
    private int totalCount = 0;
    private String statusText = "";


    /**
     * A zero code means success, so the delay is shown as, for example, "35ms". Any other code,
     * negative ones included, is passed to DurationFormatter instead.
     */
    @Override
    public String getCodeText() {
        if (getCode() != 0) {
            return DurationFormatter.format(getCode());
        } else {
            return getDelay() + "ms";
        }
    }

    @Override
    public String getCodeDisplay() {
        if (getCode() != 0) {
            return " 解析:" + domain + "\n" + DurationFormatter.format(getCode());
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(" 域名：").append(this.domain).append("\n");
            // The delay line is written only for a delayMs of zero or more, so a negative delay
            // drops that line while the method, server and status lines still appear.
            if (this.delayMs >= 0)
                buf.append("解析时延：").append(this.delayMs).append("ms").append("\n");
            buf.append("DIG方式: ").append(this.digMethod).append("\n")
                    .append("服务器: ").append(this.server).append("\n")
                    .append("测试状态: ").append(this.statusText);
            return buf.toString();
        }
    }

    @Override
    public String getErrorMessage() {
        String s = super.getErrorMessage();
        if (!s.isEmpty()) {
            return s;
        } else {
            return getHostName();
        }
    }

    @Override
    public int getKind() {
        return TaskTypes.TYPE_DIG;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public String getRecordType() {
        return recordType;
    }

    public String getAddress() {
        return address;
    }

    public String getDigMethod() {
        return digMethod;
    }

    public long getDelay() {
        return delayMs;
    }

    public String getAnswer() {
        return answer;
    }

    public String getHostName() {
        return hostName;
    }

    public String getNameserver() {
        return nameserver;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getDomain() {
        return domain;
    }
}
