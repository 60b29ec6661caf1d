/*
 * Tracks pending cover downloads for TF and NAS queries. Callers register a callback under a cover
 * path; when a trigger method is called for that path, the callback receives a File for it and the
 * entry is removed, so each registration fires at most once. A separate queue lists TF covers not
 * yet downloaded. The most recently constructed instance is published through a static weak
 * reference for getInstance. Each map is guarded by its own monitor, the date and TF-init flag are
 * volatile, and clear resets the date together with all TF and NAS state.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ESQueryHelper {
    private static final String TAG = ESQueryHelper.class.getSimpleName();
    //存储封面路径-回调的映射，用于查询某个TF封面是否存在
    private final Map<String, CoverCallback> tfCoverCallbackMap;
    //存储封面路径-回调的映射，用于查询某个NAS封面是否存在
    private final Map<String, CoverCallback> nasCoverCallbackMap;
    //TF未下载的封面
    private final LinkedBlockingQueue<String> notDownloadedCovers;
    private volatile String selectedDate;
    private volatile boolean tfQueryInit;
    /**
     * Each new construction replaces this reference; because it is weak, getInstance returns null
     * once that instance is garbage-collected.
     */
    private static WeakReference<ESQueryHelper> me;

    public ESQueryHelper() {
        me = new WeakReference<>(this);
        tfCoverCallbackMap = new HashMap<>();
        nasCoverCallbackMap = new HashMap<>();
        notDownloadedCovers = new LinkedBlockingQueue<>();
    }

    private void clearParams() {
        clearTFParams();
        //清空NAS参数
        synchronized (nasCoverCallbackMap) {
            if (!nasCoverCallbackMap.isEmpty()) {
                nasCoverCallbackMap.clear();
            }
        }
    }

    public static ESQueryHelper getInstance() {
        // Copying the static field into a local keeps the null check and get() on the same
        // reference if another thread constructs a helper meanwhile.
        WeakReference<ESQueryHelper> instanceRef = me;
        if (instanceRef == null) {
            return null;
        }
        return instanceRef.get();
    }

    public void clear() {
        setSelectedDate(null);
        //清空TF与NAS参数
        clearParams();
    }

    /**
     * 仅清理tf相关缓存
     */
    public void clearTFParams() {
        synchronized (tfCoverCallbackMap) {
            if (!tfCoverCallbackMap.isEmpty()) {
                tfCoverCallbackMap.clear();
            }
        }

        // The queue is a concurrent collection, so it is cleared without taking the map lock.
        if (!notDownloadedCovers.isEmpty()) {
            notDownloadedCovers.clear();
        }
    }

    public void registerNASCoverCallback(String index, CoverCallback callback) {
        synchronized (nasCoverCallbackMap) {
            // A second registration under the same path replaces the first, so only the latest
            // callback fires.
            nasCoverCallbackMap.put(index, callback);
        }
    }

    public void registerTFCoverCallback(String index, CoverCallback callback) {
        synchronized (tfCoverCallbackMap) {
            tfCoverCallbackMap.put(index, callback);
        }
    }

    public void sendToRN(String did, String event, Object object) {
        Log.d(TAG, "sendToRN: eventName = " + event + ", obj = " + object);
        // Forwards the event name and payload to the module's static sendEventToJs.
        IOTCameraIJKModule2.sendEventToJs(event, object);
    }

    public void triggerNASCoverCallback(String index) {
        synchronized (nasCoverCallbackMap) {
            CoverCallback callback = nasCoverCallbackMap.get(index);
            if (callback != null) {
                // The callback runs while the map lock is held: other threads block on this map
                // until it returns, while the same thread may re-enter, since Java monitors are
                // reentrant.
                callback.onCoverExists(new File(index));
            }
            // The entry is removed even when no callback was registered for this path.
            nasCoverCallbackMap.remove(index);
        }
    }

    public void triggerTFCoverCallback(String index) {
        synchronized (tfCoverCallbackMap) {
            CoverCallback callback = tfCoverCallbackMap.get(index);
            if (callback != null) {
                // Same once-only firing as the NAS trigger, on the TF map.
                callback.onCoverExists(new File(index));
            }
            tfCoverCallbackMap.remove(index);
        }
    }

    public void addCoverToNotDownloadedQueue(String index) {
        // Duplicates are allowed: adding the same path twice queues it twice.
        notDownloadedCovers.add(index);
    }

    public interface CoverCallback {
        void onCoverExists(File file);
    }

    public LinkedBlockingQueue<String> getNotDownloadedCovers() {
        // Returns the live queue itself, so changes made by the caller affect this helper's state.
        return notDownloadedCovers;
    }

    public String getSelectedDate() {
        return selectedDate;
    }

    public boolean isLocalOnline(String did) {
        // Returns false for every device id.
        return false;
    }

    public boolean isNASCoverCallbackMapEmpty() {
        return nasCoverCallbackMap.isEmpty();
    }

    public boolean isTFCoverCallbackMapEmpty() {
        return tfCoverCallbackMap.isEmpty();
    }

    public boolean isTFQueryInit() {
        return tfQueryInit;
    }

    public void removeCoverFromNotDownloadQueue(String index) {
        // Removes only one occurrence, so a path queued twice stays queued once.
        notDownloadedCovers.remove(index);
    }

    public void setSelectedDate(String selectedDate) {
        this.selectedDate = selectedDate;
    }

    public void setTFQueryInit(boolean tfQueryInit) {
        this.tfQueryInit = tfQueryInit;
    }
}
