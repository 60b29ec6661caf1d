package app.net.dns;

import app.task.TaskResult;

/**
 * Input of DnsLookupTask: the domain to look up (the config's item value, or the domain a caller
 * names) and the record type in name, "A" or "AAAA".
 */
public class DnsRequest extends TaskResult {
    private String name = "A";
    private String target = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTarget() {
        return target;
    }

    public void setValue(String value) {
        this.target = value;
    }

    public void setDomain(String domain) {
        this.target = domain;
    }
}
