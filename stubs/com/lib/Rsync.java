// Stand-in for libNewRsync (native rsync client, not runnable on the JVM): pulls a camera's index files, covers,
// alarm files or a whole day folder through the relay's file channel (see RelayChannel). One transfer runs at a
// time; cancel() breaks it off. The declared parameter names of the native were wrong; these follow the callers.
package com.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Rsync {

    public interface CheckCallback {
        void onIdle();
    }

    public enum Level {
        Debug,
        Trace,
        Info,
        Warning,
        Error,
        Fatal
    }

    private volatile RelayChannel channel;
    private volatile boolean busy;
    private int logLevel;

    /**
     * Pulls remotePath (under the module, starting with the device id) to localPath by way of partPath. A remote
     * path that ends in "/" is a folder: every file in it whose name does not match the exclude pattern
     * (a "*" wildcard pattern such as "*.mp4*") lands in the local folder. Returns 0, or -1 on failure.
     */
    public int start(String host, int port, String user, String password, String module, String remotePath,
                     String localPath, String partPath, String exclude) {
        List<String[]> pulls = new ArrayList<>();
        return transfer(host, port, user, password, module, relay -> {
            if (remotePath.endsWith("/")) {
                for (String path : relay.list(remotePath).keySet()) {
                    String name = path.substring(remotePath.length());
                    if (!matches(name, exclude)) {
                        pulls.add(new String[]{path, new File(localPath, name).getPath()});
                    }
                }
            } else {
                pulls.add(new String[]{remotePath, localPath});
            }
            return pulls;
        }, partPath);
    }

    /**
     * Pulls into storePath the device's ".dir_index", the ".file_index" of each date in datesCsv, and then the
     * covers in coversCsv (local paths under storePath), or, with a step above 0, up to step alarm files of those
     * dates. Returns 0, or -1 on failure.
     */
    public int myStartWithCoverList(String host, int port, String user, String password, String module, String devId,
                                    String datesCsv, String storePath, String partPath, String exclude, int step,
                                    String coversCsv) {
        return transfer(host, port, user, password, module, relay -> {
            List<String[]> pulls = new ArrayList<>();
            pulls.add(new String[]{devId + "/.dir_index", storePath + "/.dir_index"});
            for (String date : datesCsv.split(",")) {
                pulls.add(new String[]{devId + "/" + date + "/.file_index", storePath + "/" + date + "/.file_index"});
            }
            if (coversCsv != null) {
                for (String cover : coversCsv.split(",")) {
                    pulls.add(new String[]{devId + cover.substring(storePath.length()), cover});
                }
            } else if (step > 0) {
                int alarms = 0;
                for (String date : datesCsv.split(",")) {
                    for (String path : relay.list(devId + "/" + date + "/").keySet()) {
                        if (path.endsWith(".alarm") && alarms++ < step) {
                            pulls.add(new String[]{path, storePath + path.substring(devId.length())});
                        }
                    }
                }
            }
            return pulls;
        }, partPath);
    }

    private interface Plan {
        List<String[]> files(RelayChannel relay) throws IOException;
    }

    private int transfer(String host, int port, String user, String password, String module, Plan plan,
                         String partPath) {
        busy = true;
        try (RelayChannel relay = new RelayChannel()) {
            channel = relay;
            relay.open(host, port, user, password, module);
            for (String[] pull : plan.files(relay)) {
                relay.get(pull[0], new File(partPath), new File(pull[1]), null);
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            channel = null;
            synchronized (this) {
                busy = false;
                notifyAll();
            }
        }
    }

    private static boolean matches(String name, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }
        List<String> parts = new ArrayList<>();
        for (String part : pattern.split("\\*", -1)) {
            parts.add(java.util.regex.Pattern.quote(part));
        }
        return name.matches(String.join(".*", parts));
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public int cancel() {
        RelayChannel relay = channel;
        if (relay != null) {
            relay.close();
        }
        return 0;
    }

    public boolean isRsyncIdle() {
        return !busy;
    }

    /** Calls back on a new thread once no transfer runs. */
    public void waitForRsyncIdle(CheckCallback callback) {
        Thread thread = new Thread(() -> {
            synchronized (this) {
                while (busy) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            callback.onIdle();
        });
        thread.start();
    }
}
