package app.ping.server;

import app.task.TaskResult;

/**
 * A game of the game-server test: its name, the server group it belongs to and the host names of
 * its servers.
 */
public class TypeEntry extends TaskResult {
    private String name = "";
    private String group = "";
    private String[] hosts = new String[0];
    private int latency = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getHosts() {
        return hosts;
    }

    public void setTypes(String[] hosts) {
        this.hosts = hosts;
    }

    public String getGroup() {
        return group;
    }

    public void setType(String group) {
        this.group = group;
    }

    public int getLatency() {
        return latency;
    }
}
