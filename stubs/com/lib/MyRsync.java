// Stand-in for libmyrsync (native rsync client, not runnable on the JVM): pulls files from a camera's storage
// through the relay's file channel (see RelayChannel) into a local folder, and reports each file as the native
// does. The declared parameter names of the native were wrong; these follow what the callers pass.
// Modes: 1011/1012 pull the alarm files of every date, 1021/1022 the covers of the current date (TF/NAS),
// 103 one video (files = "<date>/<name>.mp4"), 104 pictures (files = "<dir>/<date>/<name>,..." whose first
// part names the local store). A file lands at storePath/<path under the device>, by way of tmpPart.
package com.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyRsync {

    public interface RsyncCallback {
        void onProgress(int progress, int filecode);
        void onNotFound();
        void onComplete(String msg);
        void onError(String msg);
    }

    public static final int VIDEO_DOWNLOAD_MODE = 103;
    public static final int PIC_DOWNLOAD_MODE = 104;
    public static final int TF_TIME_AXIS_MODE = 1011;
    public static final int NAS_TIME_AXIS_MODE = 1012;

    public enum Level {
        Debug,
        Trace,
        Info,
        Warning,
        Error,
        Fatal
    }

    private volatile RelayChannel channel;
    private volatile boolean cancelled;
    private String currentDate;
    private int logLevel;

    public int pullFiles(String host, int port, String user, String password, String module, String devId,
                         String files, String storePath, String tmpPart, int mode, RsyncCallback callback) {
        cancelled = false;
        try (RelayChannel relay = new RelayChannel()) {
            channel = relay;
            relay.open(host, port, user, password, module);
            List<String> wanted = new ArrayList<>();
            if (mode == VIDEO_DOWNLOAD_MODE) {
                wanted.add(files);
            } else if (mode == PIC_DOWNLOAD_MODE) {
                for (String pic : files.split(",")) {
                    wanted.add(pic.substring(pic.indexOf('/') + 1));
                }
            } else {
                boolean alarms = mode == TF_TIME_AXIS_MODE || mode == NAS_TIME_AXIS_MODE;
                String folder = alarms || currentDate == null ? devId + "/" : devId + "/" + currentDate + "/";
                for (String path : relay.list(folder).keySet()) {
                    String rel = path.substring(devId.length() + 1);
                    boolean isAlarm = rel.endsWith(".alarm");
                    boolean isCover = !isAlarm && !rel.contains(".");
                    if ((alarms ? isAlarm : isCover) && !new File(storePath, rel).exists()) {
                        wanted.add(rel);
                    }
                }
            }
            boolean found = false;
            for (int i = 0; i < wanted.size() && !cancelled; i++) {
                String rel = wanted.get(i);
                File target = new File(storePath, rel);
                int index = i;
                boolean got = relay.get(devId + "/" + rel, new File(tmpPart), target, (done, total) -> {
                    if (mode == VIDEO_DOWNLOAD_MODE) {
                        callback.onProgress((int) total, (int) (done * 100 / Math.max(total, 1)));
                    }
                });
                if (got) {
                    found = true;
                    callback.onComplete(target.getAbsolutePath());
                    if (mode != VIDEO_DOWNLOAD_MODE) {
                        callback.onProgress(index + 1, wanted.size());
                    }
                }
            }
            if (cancelled) {
                callback.onError("cancelled");
                return -1;
            }
            if (!found && (mode == VIDEO_DOWNLOAD_MODE || mode == PIC_DOWNLOAD_MODE)) {
                callback.onNotFound();
                return -1;
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            callback.onError(String.valueOf(e.getMessage()));
            return -1;
        } finally {
            channel = null;
        }
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public void cancelPull() {
        cancelled = true;
        RelayChannel relay = channel;
        if (relay != null) {
            relay.close();
        }
    }

    public void release() {
        cancelPull();
    }
}
