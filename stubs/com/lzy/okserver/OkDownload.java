// Stand-in for OkServer's OkDownload (com.lzy.net:okserver, not served): the tasks by tag and their folder.
package com.lzy.okserver;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();

    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    private volatile String folder = System.getProperty("java.io.tmpdir");

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    /**
     * A new task enters the task map only on save(). OkServer's request() adds it at once.
     */
    public static DownloadTask request(String tag, GetRequest<?> request) {
        DownloadTask task = INSTANCE.tasks.get(tag);
        return task != null ? task : new DownloadTask(tag, request);
    }

    public boolean hasTask(String tag) {
        return tasks.containsKey(tag);
    }

    public DownloadTask getTask(String tag) {
        return tasks.get(tag);
    }

    public void addTask(String tag, DownloadTask task) {
        tasks.put(tag, task);
    }

    public void removeTask(String tag) {
        tasks.remove(tag);
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
