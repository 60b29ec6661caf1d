/*
 * Stand-in for Tencent mars xlog's native file logger: it writes plain text log files
 * "<prefix>_<yyyy-MM-dd>.xlog" into the log folder, starts a new numbered file past the maximum size,
 * keeps at most the maximum count of files of a prefix, and echoes to logcat when the console is open.
 * No compression or encryption.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Xlog implements Log.LogImp {

    public static final int AppednerModeAsync = 0;
    public static final int AppednerModeSync = 1;

    public static class XLogConfig {
        public int level = Log.LEVEL_VERBOSE;
        public int mode = AppednerModeAsync;
        public String logdir;
        public String nameprefix;
        public String pubkey = "";
        public int compressmode = 0;
        public int compresslevel = 0;
        public String cachedir;
        public int cachedays = 0;
    }

    /** One open log: its settings and the file it writes. */
    static final class Instance {
        int level;
        String dir;
        String prefix;
        boolean console = true;
        long maxFileSize;
        long maxFileCount;
        long maxAliveTime;
    }

    private static final Map<Long, Instance> INSTANCES = new HashMap<>();
    private static long nextId = 1;

    /** The default instance: 0, opened by appenderOpen. */
    private static final Instance DEFAULT = new Instance();

    /**
     * Only level, logdir and nameprefix are taken from the config. Unlike mars, the stub ignores
     * mode, cachedir, cachedays, pubkey and both compress settings.
     */
    public long newXlogInstance(XLogConfig config) {
        synchronized (INSTANCES) {
            Instance in = new Instance();
            in.level = config.level;
            in.dir = config.logdir;
            in.prefix = config.nameprefix;
            long id = nextId++;
            INSTANCES.put(id, in);
            return id;
        }
    }

    public long getXlogInstance(String prefix) {
        synchronized (INSTANCES) {
            for (Map.Entry<Long, Instance> e : INSTANCES.entrySet()) {
                if (e.getValue().prefix != null && e.getValue().prefix.equals(prefix)) return e.getKey();
            }
            return 0;
        }
    }

    public void releaseXlogInstance(String prefix) {
        synchronized (INSTANCES) {
            INSTANCES.values().removeIf(in -> in.prefix != null && in.prefix.equals(prefix));
        }
    }

    private static Instance of(long id) {
        synchronized (INSTANCES) {
            Instance in = INSTANCES.get(id);
            return in == null ? DEFAULT : in;
        }
    }

    /**
     * Only level, logDir and namePrefix are kept. The stub ignores mode, cacheDir, cacheDays and
     * pubKey, so it has no async buffering and no cache folder, unlike mars.
     */
    public void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays, String pubKey) {
        DEFAULT.level = level;
        DEFAULT.dir = logDir;
        DEFAULT.prefix = namePrefix;
    }

    public void appenderClose() {
        DEFAULT.dir = null;
    }

    /**
     * Does nothing in this stub, because write already appends each line to its file. Mars instead
     * holds lines in its cache buffer until they are flushed.
     */
    public void appenderFlush(long id, boolean isSync) {
    }

    public void setConsoleLogOpen(long id, boolean isOpen) {
        of(id).console = isOpen;
    }

    public void setMaxFileSize(long id, long size) {
        of(id).maxFileSize = size;
    }

    public void setMaxAliveTime(long id, long seconds) {
        of(id).maxAliveTime = seconds;
    }

    public void setMaxFileCount(long id, long count) {
        of(id).maxFileCount = count;
    }

    public int getLogLevel(long id) {
        return of(id).level;
    }

    @Override
    public void logWrite(int level, String tag, String msg) {
        write(DEFAULT, level, tag, "", "", 0, android.os.Process.myPid(), Thread.currentThread().getId(), 0, msg);
    }

    public static void logWrite2(long id, int level, String tag, String filename, String funcname, int line,
                                 int pid, long tid, long maintid, String log) {
        write(of(id), level, tag, filename, funcname, line, pid, tid, maintid, log);
    }

    private static final String[] LEVELS = {"V", "D", "I", "W", "E", "F"};

    private static void write(Instance in, int level, String tag, String filename, String funcname, int line,
                              int pid, long tid, long maintid, String log) {
        if (level < in.level || level >= Log.LEVEL_NONE) return;
        String text = String.format(Locale.US, "[%s][%s][%d, %d%s][%s][%s, %s, %d][%s\n",
                LEVELS[Math.max(0, level)],
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()),
                pid, tid, tid == maintid ? "*" : "", tag, filename, funcname, line, log);
        if (in.console) {
            android.util.Log.println(Math.min(android.util.Log.ASSERT, level + 2), String.valueOf(tag), log);
        }
        if (in.dir == null || in.prefix == null) return;
        synchronized (in) {
            try {
                File dir = new File(in.dir);
                dir.mkdirs();
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                File file = currentFile(in, dir, bytes.length);
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(bytes);
                }
                trim(in, dir);
            } catch (IOException ignored) {
                // logging never fails the caller
            }
        }
    }

    /** Today's file, or the next numbered one when the size limit would be passed. */
    private static File currentFile(Instance in, File dir, int adding) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String base = in.prefix + "_" + day;
        File file = new File(dir, base + ".xlog");
        for (int n = 1; in.maxFileSize > 0 && file.exists() && file.length() + adding > in.maxFileSize; n++) {
            file = new File(dir, base + "_" + n + ".xlog");
        }
        return file;
    }

    /** Drops the oldest files of this prefix past the count and age limits. */
    private static void trim(Instance in, File dir) {
        File[] all = dir.listFiles((d, name) -> name.startsWith(in.prefix + "_") && name.endsWith(".xlog"));
        if (all == null) return;
        List<File> files = new ArrayList<>(Arrays.asList(all));
        files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long now = System.currentTimeMillis();
        while (!files.isEmpty() && ((in.maxFileCount > 0 && files.size() > in.maxFileCount)
                || (in.maxAliveTime > 0 && now - files.get(0).lastModified() > in.maxAliveTime * 1000))) {
            files.remove(0).delete();
        }
    }
}
