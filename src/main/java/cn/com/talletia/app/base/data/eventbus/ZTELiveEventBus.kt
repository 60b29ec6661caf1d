/*
 * Wraps LiveEventBus so callers pick a channel either by event class, read from a reified type
 * parameter, or by a string key plus a payload type, and then observe or post on it. observe ties
 * delivery to a LifecycleOwner, while observeForever keeps the observer registered until it is
 * removed.
 */
package cn.com.talletia.app.base.data.eventbus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.LiveEvent
import com.jeremyliao.liveeventbus.core.Observable

/**
 * 简化LiveEventBus
 * 的调用, 仍然需要自己定义LiveEvent
 */
object ZTELiveEventBus {

    /**
     * 获取事件的Observable
     */
    @JvmStatic
    inline fun <reified T : LiveEvent> get(): Observable<T> {
        // Reified T lets the runtime class serve as the channel key, so each LiveEvent subclass,
        // such as LanguageEvent, gets its own channel.
        val clz = T::class.java
        return LiveEventBus.get(clz)
    }

    @JvmStatic
    inline fun <reified T : LiveEvent> observeForever(observer: Observer<T>) {
        LiveEventBus.get(T::class.java).observeForever(observer)
    }

    /**
     * 订阅事件
     * @param owner 页面控制器
     * @param observer 订阅者
     */
    inline fun <reified T : LiveEvent> observe(owner: LifecycleOwner, observer : Observer<T>){
        LiveEventBus.get(T::class.java).observe(owner, observer)
    }

    /**
     * The channel is keyed by the string, not by T; T only sets the payload type, so it need not
     * be a LiveEvent.
     */
    inline fun <reified T> observe(key: String, owner: LifecycleOwner, observer : Observer<T>){
        LiveEventBus.get(key, T::class.java).observe(owner, observer)
    }

    inline fun <reified T> observeForever(key: String, observer : Observer<T>){
        LiveEventBus.get(key, T::class.java).observeForever(observer)
    }

    /**
     * Non-inline overload that takes the Class explicitly, usable from Java where reified type
     * parameters are unavailable.
     */
    @JvmStatic
    fun <T : LiveEvent?> get(clz: Class<T>): Observable<T> {
        return LiveEventBus.get(clz)
    }

    @JvmStatic
    inline fun <reified T> get(key: String): Observable<T> {
        return LiveEventBus.get(key, T::class.java)
    }

    inline fun <reified T : LiveEvent> post(event : T){
        LiveEventBus.get(T::class.java).post(event)
    }

    inline fun <reified T : LiveEvent> postAcrossApp(event : T){
        LiveEventBus.get(T::class.java).postAcrossApp(event)
    }

}
