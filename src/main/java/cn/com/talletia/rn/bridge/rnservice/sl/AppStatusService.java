/*
 * Keeps a process-wide record of the React Native activity screens that are open and relays app
 * and screen lifecycle status codes to player listeners. Screens are held in rnActivityStack, and
 * its head is the screen in front. registerIJKModule2 pushes a screen onto the head and links it
 * to its v2 module and to a per-screen caller, while changeAppStatus appends unknown names at the
 * tail. A status first reaches the head screen's v2 caller through changeAppStatus2, then the
 * single v1 listener set by registerListener. Stack and map access holds the instance lock, but
 * the volatile v1 listener fields change without it.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2;
import cn.com.talletia.rn.bridge.rnservice.sl.listener.AppStatusRemoteChangeListener;
import cn.com.talletia.rn.bridge.rnservice.sl.listener.AppStatusRemoteChangeListener2;

import com.tencent.mars.xlog.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * 类描述 : app 生命周期控制 Service
 */
public class AppStatusService {
    private static final String TAG = "AppStatusService";
    /**
     * Created lazily by getInstance under the class lock, which is a different lock from the
     * instance lock taken by the methods below.
     */
    private static AppStatusService appStatusService;
    /**
     * Status codes passed to listeners. APP_* values describe the app, while RN_ON_STOP and
     * RN_ON_RESUME tell a screen it was covered or is back in front.
     */
    public static final int APP_ON_RESUME = 1;
    public static final int APP_ON_STOP = 2;
    public static final int APP_ON_DESTROY = 3;
    public static final int RN_ON_RESUME = 10;
    public static final int RN_ON_STOP = 11;
    public static final int INIT_STATUS = -1;

    private volatile boolean listenerIsRegistered;
    private volatile boolean appIsDestroy;
    private volatile boolean appIsResume;
    private volatile boolean appIsStop;
    private volatile AppStatusRemoteChangeListener listener;
    private WeakReference<CameraIJKMediaService> cameraIJKMediaServiceRef;
    /**
     * Caller for the v1 listener. It starts with no listener, so changes are dropped until
     * registerListener runs.
     */
    private final AppStatusChangeCaller remoteCallerMgr = new AppStatusChangeCaller(null);
    /**
     * Holds the keys for both maps below. A name pushed by registerIJKModule2 has a module and a
     * caller, while a name appended by changeAppStatus may have neither.
     */
    private final Deque<String> rnActivityStack = new ArrayDeque<>();
    private final Map<String, IOTCameraIJKModule2> ijkModuleMgr = new HashMap<>();
    private final Map<String, AppStatusChangeCaller> remoteCallerMgrMap = new HashMap<>();

    public interface StatusChangeListener {
        void onChange(int status);
    }

    /**
     * Wraps a nullable listener so statuses can be sent before one is set or after it is cleared;
     * change does nothing while the listener is null.
     */
    public static class AppStatusChangeCaller {
        private StatusChangeListener listener;

        public AppStatusChangeCaller(StatusChangeListener listener) {
            this.listener = listener;
        }

        public void change(int status) {
            if (listener != null) {
                listener.onChange(status);
            }
        }

        public void unregisterListener() {
            if (listener != null) {
                listener = null;
            }
        }

        public void registerListener(StatusChangeListener listener) {
            this.listener = listener;
        }
    }

    private AppStatusService() {
    }

    private void checkStack() {
        synchronized (this) {
            // Before a new screen is pushed, the screen currently in front is told RN_ON_STOP; an
            // empty stack has no one to tell.
            if (rnActivityStack.size() >= 1) {
                // 回调栈顶
                AppStatusChangeCaller caller = getRemoteCaller();
                if (caller != null) {
                    caller.change(RN_ON_STOP);
                }
            }
        }
    }

    public static synchronized AppStatusService getInstance() {
        if (appStatusService == null) {
            appStatusService = new AppStatusService();
        }
        return appStatusService;
    }

    private AppStatusChangeCaller getRemoteCaller() {
        synchronized (this) {
            String key = rnActivityStack.peek();
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            return remoteCallerMgrMap.get(key);
        }
    }

    private void putIJKModule2(String rnActivity, IOTCameraIJKModule2 iotCameraIJKModule2) {
        synchronized (this) {
            // The first registration for a name wins, and a later module under the same name is
            // ignored.
            if (!ijkModuleMgr.containsKey(rnActivity)) {
                ijkModuleMgr.put(rnActivity, iotCameraIJKModule2);
            }
        }
    }

    private void registerRemoteListener(String rnActivity, Context context, IOTCameraIJKModule2 module) {
        synchronized (this) {
            if (!remoteCallerMgrMap.containsKey(rnActivity)) {
                StatusChangeListener listener = new AppStatusRemoteChangeListener2(context, module);
                AppStatusChangeCaller caller = new AppStatusChangeCaller(listener);
                remoteCallerMgrMap.put(rnActivity, caller);
            }
        }
    }

    private void removeIJKModule(String rnActivity) {
        synchronized (this) {
            ijkModuleMgr.remove(rnActivity);
        }
    }

    private void unregisterRemoteListener(String rnActivity) {
        synchronized (this) {
            remoteCallerMgrMap.remove(rnActivity);
        }
    }

    /**
     * Appends unknown activities at the tail, forwards the status only when the activity is at the
     * head, and removes it on APP_ON_DESTROY. The v2 players hear of it first, while the activity is
     * still on the stack.
     */
    public void changeAppStatus(String rnActivity, int status) {
        synchronized (this) {
            changeAppStatus2(rnActivity, status);
            // changeAppStatus2 runs first, so on APP_ON_DESTROY it may already have popped this
            // name. For example, with stack [B, A], destroying B pops B, B is appended again here
            // to give [A, B], and the last step removes it, leaving [A].
            if (!rnActivityStack.contains(rnActivity)) {
                // A screen that appears while others are tracked and the v1 listener is registered
                // stops the v1 media service's video before it is appended.
                if (!rnActivityStack.isEmpty() && listenerIsRegistered && cameraIJKMediaServiceRef != null) {
                    cameraIJKMediaServiceRef.get().stopIJKVideo();
                }
                rnActivityStack.add(rnActivity);
            }

            // Names enter at the tail, so a screen reaches the head, and with it the v1 listener,
            // only if the stack was empty or the screens ahead of it were removed.
            if (rnActivity.equals(rnActivityStack.peek()) && listenerIsRegistered) {
                remoteCallerMgr.change(status);
            }

            if (status == APP_ON_DESTROY) {
                rnActivityStack.remove(rnActivity);
            }
        }
    }

    public void changeAppStatus2(String rnActivity, int status) {
        synchronized (this) {
            if (rnActivityStack.isEmpty()) {
                Log.e(TAG, "changeAppStatus2: rnActivityStack is empty, so return");
                return;
            }

            Log.d(TAG, "changeAppStatus2: rnActivity = " + rnActivity + ", status = " + status);

            // Statuses for screens behind the head are not forwarded; for those screens only the
            // APP_ON_DESTROY cleanup below applies.
            if (rnActivity.equals(rnActivityStack.peek())) {
                if (status != APP_ON_DESTROY) {
                    // 回调对应 rn 生命周期状态
                    AppStatusChangeCaller caller = remoteCallerMgrMap.get(rnActivity);
                    if (caller != null) {
                        caller.change(status);
                    }
                } else {
                    // rn 销毁，需要继续看是否还有 rn
                    if (rnActivityStack.size() > 1) {
                        // Example: with stack [B, A] and B destroyed, B is popped along with its
                        // module and caller, then A, now at the head, is told RN_ON_RESUME.
                        rnActivityStack.pop();
                        removeIJKModule(rnActivity);
                        unregisterRemoteListener(rnActivity);
                        AppStatusChangeCaller caller = getRemoteCaller();
                        if (caller != null) {
                            caller.change(RN_ON_RESUME);
                        }
                    } else {
                        // For the last screen, its own caller hears APP_ON_DESTROY before being
                        // removed, because no screen remains to resume.
                        AppStatusChangeCaller caller = remoteCallerMgrMap.get(rnActivity);
                        if (caller != null) {
                            caller.change(status);
                        }
                        rnActivityStack.pop();
                        removeIJKModule(rnActivity);
                        unregisterRemoteListener(rnActivity);
                    }
                }
            }

            // 如果接收到 rn 销毁，并且其模块仍未移除，则清理残留
            if (status == APP_ON_DESTROY && ijkModuleMgr.containsKey(rnActivity)) {
                rnActivityStack.remove(rnActivity);
                removeIJKModule(rnActivity);
                unregisterRemoteListener(rnActivity);
            }
        }
    }

    public IOTCameraIJKModule2 getIOTCameraIJKModule2() {
        synchronized (this) {
            // Returns the v2 module of the screen in front, or null when the stack is empty or
            // that screen has no module.
            String key = rnActivityStack.peek();
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            return ijkModuleMgr.get(key);
        }
    }

    public void registerIJKModule2(String rnActivity, Context context, IOTCameraIJKModule2 iotCameraIJKModule2) {
        synchronized (this) {
            Log.d(TAG, "registerIJKModule: rnActivity = " + rnActivity + ", iotCameraIJKModule2 = " + iotCameraIJKModule2);
            checkStack();
            // Pushing puts the name at the head, so it becomes the screen whose module
            // getIOTCameraIJKModule2 returns and whose caller changeAppStatus2 notifies.
            rnActivityStack.push(rnActivity);
            // 记录该 rn 界面对应的模块
            putIJKModule2(rnActivity, iotCameraIJKModule2);
            // 设置监听，监听以便接收 app 状态变化
            registerRemoteListener(rnActivity, context, iotCameraIJKModule2);
        }
    }

    public void registerListener(Context context, IOTCameraIJKModule iotCameraIJKModule) {
        // Clearing any earlier v1 listener first lets the check below pass, so each call replaces
        // the previous listener and media service reference.
        unregisterListener();
        if (!listenerIsRegistered) {
            Log.d(TAG, "registerListener");
            cameraIJKMediaServiceRef = new WeakReference<>(iotCameraIJKModule.getCameraIJKMediaService());
            listener = new AppStatusRemoteChangeListener(context, iotCameraIJKModule);
            remoteCallerMgr.registerListener(listener);
            listenerIsRegistered = true;
        }
    }

    public void unregisterIJKModule2(String rnActivity) {
        synchronized (this) {
            if (rnActivityStack.isEmpty()) {
                return;
            }
            Log.d(TAG, "unregisterIJKModule2: rnActivity = " + rnActivity);
            // Unlike an APP_ON_DESTROY status, removal here notifies no one, not even the screen
            // that becomes the new head.
            rnActivityStack.remove(rnActivity);
            removeIJKModule(rnActivity);
            unregisterRemoteListener(rnActivity);
        }
    }

    public void unregisterListener() {
        if (listenerIsRegistered) {
            Log.d(TAG, "unregisterListener");
            // The caller object stays in place and only its listener is cleared, so later changes
            // are dropped until registerListener runs again.
            remoteCallerMgr.unregisterListener();
            listener = null;
            listenerIsRegistered = false;
        }
    }

    public AppStatusRemoteChangeListener getListener() {
        return listener;
    }

    /**
     * These flags are only stored and returned through these accessors; nothing else in this class
     * reads them.
     */
    public boolean isAppDestroy() {
        return appIsDestroy;
    }

    public boolean isAppResume() {
        return appIsResume;
    }

    public boolean isAppStop() {
        return appIsStop;
    }

    public void setAppIsDestroy(boolean appIsDestroy) {
        this.appIsDestroy = appIsDestroy;
    }

    public void setAppIsResume(boolean appIsResume) {
        this.appIsResume = appIsResume;
    }

    public void setAppIsStop(boolean appIsStop) {
        this.appIsStop = appIsStop;
    }
}
