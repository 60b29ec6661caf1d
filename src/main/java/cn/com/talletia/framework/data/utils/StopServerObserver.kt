/*
 * Opens a notice page when a stop-server event arrives. init stores the Activity class to launch,
 * and register and unregister keep a set of subscribers. observe offers the event to each
 * subscriber until one returns SubscriberResult.Show. It then starts the stored class from that
 * result's activity and passes noticePageUrl as the "url" extra. observe, register and unregister
 * synchronize on the instance, and get() returns the one instance held by SingletonHolder.
 */
package cn.com.talletia.framework.data.utils

import android.app.Activity
import android.content.Intent

/**
 * 停服通知：订阅者匹配后打开通知页面
 */
class StopServerObserver {

    private var target: Class<out Activity>? = null

    private val subscribers = HashSet<Subscriber>()

    @Synchronized
    fun observe(info: StopServerInfo) {
        // If init has not been called, the event is only logged and dropped.
        val realCLz: Class<out Activity> = target ?: let {
            BaseLogger.i("StopServerObserver", "target == null")
            return
        }

        if (subscribers.isEmpty()) {
            BaseLogger.i("StopServerObserver", "subscribers.isEmpty() == true")
            return
        }

        // HashSet iteration order is unspecified, so when several subscribers would return Show,
        // which one handles the event is not fixed. The loop stops at the first Show even when its
        // activity is finishing or the URL is empty, so later subscribers never see that event.
        for (sub in subscribers) {
            when (val result = sub.onSubscribe(info)) {
                is SubscriberResult.Show -> {
                    val act = result.act
                    if (!act.isFinishing and !act.isDestroyed) {
                        val url = info.noticePageUrl
                        if (url.isNotEmpty()) {
                            val intent = Intent(act, realCLz)
                            intent.putExtra("url", url)
                            act.startActivity(intent)
                        }
                    }
                    break
                }
                else -> {
                    BaseLogger.i("StopServerObserver", "appId(${info.appId}) not match, ")
                }
            }
        }
    }

    @Synchronized
    fun register(subscriber: Subscriber) {
        subscribers.add(subscriber)
    }

    @Synchronized
    fun unregister(subscriber: Subscriber) {
        subscribers.remove(subscriber)
    }

    fun init(cls: Class<out Activity>) {
        target = cls
    }

    /**
     * Exact, case-sensitive comparison against one fixed code.
     */
    fun match(code: String): Boolean {
        return code == "A001"
    }

    companion object {

        fun get() = SingletonHolder.getInstance()
    }

    private object SingletonHolder {
        val observer = StopServerObserver()

        fun getInstance() = observer
    }
}
