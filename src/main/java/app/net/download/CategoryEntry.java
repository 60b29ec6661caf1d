package app.net.download;

import app.task.TaskResult;

/**
 * A file of the download test: its display name and the URL it is fetched from.
 */
public class CategoryEntry extends TaskResult {
    private String name = "";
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

    public void setValue(String url) {
        this.target = url;
    }
}
