/*
 * Stand-in for LiveEventBus, on LiveData: one channel per key (an event class's name for
 * get(Class)). post() delivers on the main thread; observers get only events posted after they
 * subscribed (not the last one before), as in LiveEventBus.
 */
package com.jeremyliao.liveeventbus;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.jeremyliao.liveeventbus.core.LiveEvent;
import com.jeremyliao.liveeventbus.core.Observable;

import java.util.HashMap;
import java.util.Map;

public final class LiveEventBus {

    private static final Map<String, Channel<?>> CHANNELS = new HashMap<>();

    private LiveEventBus() {
    }

    public static <T extends LiveEvent> Observable<T> get(Class<T> eventType) {
        return get(eventType.getName(), eventType);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> Observable<T> get(String key, Class<T> type) {
        Channel<?> channel = CHANNELS.get(key);
        if (channel == null) {
            channel = new Channel<T>();
            CHANNELS.put(key, channel);
        }
        return (Observable<T>) channel;
    }

    private static final class Channel<T> implements Observable<T> {
        private final MutableLiveData<T> data = new MutableLiveData<>();
        private int version = 0;

        @Override
        public void post(T value) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                version++;
                data.setValue(value);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> post(value));
            }
        }

        @Override
        public void postAcrossApp(T value) {
            post(value);
        }

        @Override
        public void observe(LifecycleOwner owner, Observer<T> observer) {
            // Plain LiveData delivers only while the owner is at least started, and then only the
            // latest value. LiveEventBus by default keeps lifecycle observers always active, so
            // they also get events posted in the background.
            data.observe(owner, fresh(observer));
        }

        @Override
        public void observeForever(Observer<T> observer) {
            data.observeForever(fresh(observer));
        }

        private Observer<T> fresh(Observer<T> observer) {
            final int since = version;
            return value -> {
                if (version > since) observer.onChanged(value);
            };
        }
    }
}
