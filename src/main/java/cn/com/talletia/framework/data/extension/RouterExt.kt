/*
 * Wraps ARouter so a caller can reach a service or a page by its path string. Each helper builds a
 * Postcard for the path, calls navigation, logs the class name of what came back (or "null") with
 * a TraceUtil trace, and returns it cast to T. The service variants differ only in how they treat
 * a missing result. With a non-null T, a null result fails at the cast; with a nullable T or a
 * `?.let`, it comes back as null. startNavigation lets the caller fill the Postcard before it
 * navigates.
 */
package cn.com.talletia.framework.data.extension

import android.content.Context
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.alibaba.android.arouter.facade.template.IProvider
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Public top-level tag that every log line in this file uses, so the router calls can be filtered
 * together in logcat.
 */
const val TAG = "Router"

/**
 * 获取ARouter路由服务
 */
inline fun <reified T : IProvider> getRouterService(router: String): T {
    val service =
        ARouter.getInstance().build(router).navigation()
    ZLogger.w(TAG, "[getRouterService]: $router = ${service?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}")
    return service as T
}

/**
 * 获取ARouter路由服务
 */
fun <T : IProvider?> getRouterService2Java(
    router: String,
    navigationCallback: NavigationCallback? = null
): T? {
    val routerRouter = ARouter.getInstance().build(router).navigation(null, navigationCallback)
    ZLogger.w(TAG, "2Java [getRouterService]: $router = ${routerRouter?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}")
    // T is not reified here, so this cast is unchecked and a wrong type only fails later, where
    // the caller uses the value.
    return routerRouter?.let {
        it as T
    }
}

/**
 * 获取ARouter路由服务
 */
inline fun <reified T : IProvider?> getRouterServiceNullable(router: String): T? {
    val service =
        ARouter.getInstance().build(router).navigation()
    ZLogger.w(TAG, "[getRouterService]: $router = ${service?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(3)}")
    return service?.let {
        it as T
    }
}

/**
 * 获取ARouter路由服务
 */
inline fun <reified T : IProvider?> getRouterService(
    router: String,
    navigationCallback: NavigationCallback? = null
): T? {
    val routerRouter = ARouter.getInstance().build(router).navigation(null, navigationCallback)
    ZLogger.w(TAG, "[getRouterService]: $router = ${routerRouter?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}")
    // This is a plain cast with no null check, so a null result survives only when the caller
    // picks a nullable T.
    return routerRouter as T
}

/**
 * 启动跳转
 */
fun startNavigation(
    router: String,
    navigationCallback: NavigationCallback? = null,
    ctx: Context? = null,
    withParams: Postcard.() -> Unit = {}
) {
    ZLogger.i(TAG, "[startNavigation]: $router, ${TraceUtil.of(6)}")
    val postcard = ARouter.getInstance().build(router)
    // The caller's extras and flags must be applied before navigation(), or the target would not
    // receive them.
    postcard.apply(withParams)
    postcard.navigation(ctx, navigationCallback)
}
