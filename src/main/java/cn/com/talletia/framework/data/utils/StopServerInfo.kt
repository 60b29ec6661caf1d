package cn.com.talletia.framework.data.utils

import android.app.Activity

/**
 * A stop-service notice for one app: its id and the page that explains it.
 */
class StopServerInfo(val appId: String, val noticePageUrl: String)

/**
 * Told of every notice that [StopServerObserver] receives; answers whether and where to show it.
 */
fun interface Subscriber {
    fun onSubscribe(info: StopServerInfo): SubscriberResult
}

sealed class SubscriberResult {
    /** Show the notice page from [act]. */
    class Show(val act: Activity) : SubscriberResult()

    /** The notice is not for this subscriber. */
    object Ignore : SubscriberResult()
}
