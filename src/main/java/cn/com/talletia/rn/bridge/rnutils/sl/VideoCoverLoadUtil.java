/*
 * Exposes the most recently constructed instance and its VideoCoverLoadManager through a static
 * weak reference. Each constructor call replaces that reference, and getInstance returns null
 * before any construction or once the instance is no longer strongly held elsewhere.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.coverload.VideoCoverLoadManager;

import java.lang.ref.WeakReference;

public class VideoCoverLoadUtil {
    private static WeakReference<VideoCoverLoadUtil> me;

    private final VideoCoverLoadManager manager;

    public VideoCoverLoadUtil(Context context) {
        me = new WeakReference<>(this);

        this.manager = new VideoCoverLoadManager(context, 3);
    }

    public static VideoCoverLoadUtil getInstance() {
        WeakReference<VideoCoverLoadUtil> reference = me;
        return (reference == null) ? null : reference.get();
    }

    public synchronized VideoCoverLoadManager getManager() {
        return manager;
    }

}
