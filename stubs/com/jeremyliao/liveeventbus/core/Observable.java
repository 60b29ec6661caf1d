/*
 * Stand-in for LiveEventBus's Observable: one event channel.
 */
package com.jeremyliao.liveeventbus.core;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

public interface Observable<T> {
    void post(T value);

    /** Also meant for other apps; in one process it is delivered like post. */
    void postAcrossApp(T value);

    void observe(LifecycleOwner owner, Observer<T> observer);

    void observeForever(Observer<T> observer);
}
