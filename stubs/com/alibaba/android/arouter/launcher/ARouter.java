/*
 * Stand-in for ARouter's launcher (the runtime AAR is not served, and off-device there are no route
 * tables made by arouter-compiler). init() finds the @Route classes itself (RouteTable), build()
 * makes a Postcard, navigation() returns one instance per IProvider (init'ed on first use), a new
 * Fragment with the extras as arguments, or starts an Activity by Intent with the Postcard's extras
 * and flags. inject() fills @Autowired fields from an Activity's intent extras or a Fragment's
 * arguments (JSON strings are read back into the field's type).
 */
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.NavigationCallback;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.template.IProvider;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class ARouter {

    private static final String TAG = "ARouter";
    private static final ARouter INSTANCE = new ARouter();
    private static volatile Context appContext;
    private static volatile boolean logOpen;
    private static final Map<Class<?>, IProvider> PROVIDERS = new HashMap<>();

    private ARouter() {
    }

    /**
     * This stub always returns the instance; the library throws an InitException when init has not
     * yet run.
     */
    public static ARouter getInstance() {
        return INSTANCE;
    }

    public static void openLog() {
        logOpen = true;
    }

    /**
     * Each call here clears the cached providers and resets the context; the library's init runs
     * once and ignores later calls.
     */
    public static synchronized void init(Application application) {
        appContext = application;
        synchronized (PROVIDERS) {
            PROVIDERS.clear();
        }
        int count = RouteTable.load(ARouter.class.getClassLoader());
        log("init: " + count + " routes");
    }

    /**
     * This stub makes a Postcard for any path, even an empty or null one; the library throws a
     * HandlerException on an empty path.
     */
    public Postcard build(String path) {
        return new Postcard(path);
    }

    /** Fills the @Autowired fields of an Activity or Fragment from its extras or arguments. */
    public void inject(Object target) {
        Bundle extras = null;
        if (target instanceof Activity) {
            Intent intent = ((Activity) target).getIntent();
            extras = intent == null ? null : intent.getExtras();
        } else if (target instanceof androidx.fragment.app.Fragment) {
            extras = ((androidx.fragment.app.Fragment) target).getArguments();
        }
        if (extras == null) return;
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Map.Entry<String, String> e : RouteTable.autowiredFields(c).entrySet()) {
                String key = e.getValue().isEmpty() ? e.getKey() : e.getValue();
                if (!extras.containsKey(key)) continue;
                try {
                    Field f = c.getDeclaredField(e.getKey());
                    f.setAccessible(true);
                    Object value = extras.get(key);
                    if (value instanceof String && !f.getType().isAssignableFrom(String.class)) {
                        value = new Gson().fromJson((String) value, f.getGenericType());
                    }
                    f.set(target, value);
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    Log.w(TAG, "inject " + c.getName() + "." + e.getKey() + " failed", ex);
                }
            }
        }
    }

    /**
     * No interceptors run in this stub, so onInterrupt is never called; the library passes routes
     * that are not on its green channel through an interceptor chain first.
     */
    public Object navigation(Context context, Postcard postcard, int requestCode, NavigationCallback callback) {
        Class<?> destination = RouteTable.find(postcard.getPath());
        if (destination == null) {
            log("no route for " + postcard.getPath());
            if (callback != null) callback.onLost(postcard);
            return null;
        }
        postcard.setDestination(destination);
        if (callback != null) callback.onFound(postcard);
        Object result = null;
        try {
            if (IProvider.class.isAssignableFrom(destination)) {
                postcard.setType(RouteType.PROVIDER);
                result = provider(destination, context);
            } else if (Activity.class.isAssignableFrom(destination)) {
                postcard.setType(RouteType.ACTIVITY);
                startActivity(context, postcard, requestCode);
            } else if (androidx.fragment.app.Fragment.class.isAssignableFrom(destination)) {
                postcard.setType(RouteType.FRAGMENT);
                androidx.fragment.app.Fragment f = (androidx.fragment.app.Fragment) destination.newInstance();
                f.setArguments(postcard.getExtras());
                result = f;
            } else if (android.app.Fragment.class.isAssignableFrom(destination)) {
                postcard.setType(RouteType.FRAGMENT);
                android.app.Fragment f = (android.app.Fragment) destination.newInstance();
                f.setArguments(postcard.getExtras());
                result = f;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create " + destination.getName(), e);
        }
        if (callback != null) callback.onArrival(postcard);
        return result;
    }

    private IProvider provider(Class<?> destination, Context context) throws ReflectiveOperationException {
        synchronized (PROVIDERS) {
            IProvider provider = PROVIDERS.get(destination);
            if (provider == null) {
                provider = (IProvider) destination.getDeclaredConstructor().newInstance();
                // The caller's context is preferred here; the library initialises providers with
                // the application context.
                provider.init(context != null ? context : appContext);
                PROVIDERS.put(destination, provider);
            }
            return provider;
        }
    }

    private void startActivity(Context context, Postcard postcard, int requestCode) {
        final Context ctx = context != null ? context : appContext;
        final Intent intent = new Intent(ctx, postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        if (postcard.getFlags() != 0) intent.setFlags(postcard.getFlags());
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Runnable start = () -> {
            if (requestCode >= 0 && ctx instanceof Activity) {
                ((Activity) ctx).startActivityForResult(intent, requestCode);
            } else {
                ctx.startActivity(intent);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) start.run();
        else new Handler(Looper.getMainLooper()).post(start);
    }

    private static void log(String msg) {
        if (logOpen) Log.i(TAG, msg);
    }
}
