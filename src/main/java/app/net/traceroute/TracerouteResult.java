/*
 * Holds the outcome of one traceroute task, reported as TaskTypes.TYPE_TRACE, and formats it for
 * display. A nonzero code is shown through DurationFormatter; otherwise the hop count is shown
 * with its unit suffix.
 */
package app.net.traceroute;

import app.speedtest.model.DurationFormatter;
import app.task.BaseResult;
import app.task.TaskTypes;

public class TracerouteResult extends BaseResult {

    private String ip;
    private String url = "";
    private int hops = 0;
    private StringBuilder output = new StringBuilder();
    private StringBuilder route = new StringBuilder();

    public TracerouteResult() {
    }

    @Override
    public int getKind() {
        return TaskTypes.TYPE_TRACE;
    }

    @Override
    public String getCodeText() {
        if (getCode() != 0) {
            return DurationFormatter.format(getCode());
        }
        return getHops() + "跳";
    }

    @Override
    public String getCodeDisplay() {
        if (getCode() != 0) {
            return "URL:" + getUrl() + "\n" + DurationFormatter.format(getCode());
        }
        return "URL: " + getUrl() + "\n" + "跳数: " + getHops() + "跳";
    }

    @Override
    public String getErrorMessage() {
        // The parent must return a non-null message, since isEmpty is called on it. When that
        // message is empty, the traced URL is used as the error text instead.
        String errMsg = super.getErrorMessage();

        if (!errMsg.isEmpty()) {
            return errMsg;
        } else {
            return getUrl();
        }
    }

    public String getOutput() {
        return this.output.toString();
    }

    @Override
    public String toString() {
        return getOutput();
    }

    public String getIp() {
        return this.ip;
    }

    public String getUrl() {
        return this.url;
    }

    public int getHops() {
        return this.hops;
    }

    public String getRoute() {
        String result = this.route.toString();
        // Strips a single trailing "||" separator, so "a||b||" is returned as "a||b"; only the
        // last separator is removed.
        if (result.endsWith("||")) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }
}
