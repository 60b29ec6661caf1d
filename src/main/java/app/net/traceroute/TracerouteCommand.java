/*
 * Holds a traceroute target and renders it as a command line: with host h and the default limits,
 * toString yields "traceroute h -m 20 -q 3 -w 2 -z 3".
 */
package app.net.traceroute;

import app.task.TaskResult;

public class TracerouteCommand extends TaskResult {
    private int maxHops = 20;
    private int waitSeconds = 2;
    private String host = "";

    public void setHost(String host) {
        this.host = host;
    }

    public void setName(String name) {
    }

    @Override
    public String toString() {
        StringBuilder cmd = new StringBuilder("traceroute ");
        cmd.append(this.host);
        cmd.append(" -m ");
        cmd.append(this.maxHops);
        cmd.append(" -q 3 -w ");
        cmd.append(this.waitSeconds);
        cmd.append(" -z 3");
        return cmd.toString();
    }
}
