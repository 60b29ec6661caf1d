// Stand-in for the app's fork of OkServer's DownloadTask (com.lzy.net:okserver, not served): downloads one url on
// OkHttp into the folder of OkDownload under the task's file name, and tells its listeners. The fork decrypts the
// file when extra1 is an AESKey: here AES-128/ECB over each whole 16-byte block, a short tail stays as it is.
package com.lzy.okserver.download;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

public class DownloadTask implements Runnable {
    public final Progress progress = new Progress();
    private final GetRequest<?> request;
    private final Map<Object, DownloadListener> listeners = new ConcurrentHashMap<>();

    public DownloadTask(String tag, GetRequest<?> request) {
        this.request = request;
        progress.tag = tag;
        progress.url = request.getUrl();
        progress.folder = OkDownload.getInstance().getFolder();
        progress.fileName = tag;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        return this;
    }

    public DownloadTask extra1(Serializable extra) {
        progress.extra1 = extra;
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    /** Keeps the task in OkDownload, so hasTask/getTask find it by tag. */
    public DownloadTask save() {
        OkDownload.getInstance().addTask(progress.tag, this);
        return this;
    }

    /**
     * Every call starts a fresh thread. OkServer runs tasks on its own thread pool, which caps how
     * many download at once.
     */
    public void start() {
        Thread thread = new Thread(this, "DownloadTask-" + progress.tag);
        thread.start();
    }

    public void remove(boolean deleteFile) {
        OkDownload.getInstance().removeTask(progress.tag);
        if (deleteFile && progress.filePath != null) {
            new File(progress.filePath).delete();
        }
        for (DownloadListener listener : listeners.values()) {
            listener.onRemove(progress);
        }
    }

    /**
     * Listeners are called on this download thread, whereas OkServer posts their calls to the main
     * thread.
     */
    @Override
    public void run() {
        File file = new File(progress.folder, progress.fileName);
        progress.filePath = file.getAbsolutePath();
        progress.status = Progress.LOADING;
        for (DownloadListener listener : listeners.values()) {
            listener.onStart(progress);
        }
        // No Range header is sent, so the file is always fetched from its first byte. OkServer
        // resumes from the bytes already saved.
        try (Response response = OkGo.getOkHttpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("HTTP " + response.code());
            }
            progress.totalSize = response.body().contentLength();
            file.getParentFile().mkdirs();
            Cipher cipher = null;
            if (progress.extra1 instanceof AESKey) {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((AESKey) progress.extra1).getKey(), 0, 16, "AES"));
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] block = new byte[16];
                int filled = 0;
                int read;
                while ((read = in.read(block, filled, 16 - filled)) != -1) {
                    filled += read;
                    if (filled == 16) {
                        out.write(cipher == null ? block : cipher.update(block));
                        filled = 0;
                    }
                    progress.currentSize += read;
                    for (DownloadListener listener : listeners.values()) {
                        listener.onProgress(progress);
                    }
                }
                out.write(block, 0, filled);
            }
            progress.status = Progress.FINISH;
            for (DownloadListener listener : listeners.values()) {
                listener.onFinish(file, progress);
            }
        } catch (Exception e) {
            progress.status = Progress.ERROR;
            progress.exception = e;
            for (DownloadListener listener : listeners.values()) {
                listener.onError(progress);
            }
        }
    }
}
