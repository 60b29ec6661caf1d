package cn.com.talletia.framework.data.utils

import retrofit2.Retrofit
import java.util.concurrent.ConcurrentHashMap

/**
 * One Retrofit per key (a base URL, or what else its setup depends on): the first one made or given
 * for a key is kept.
 */
object RetrofitCache {
    private val cache = ConcurrentHashMap<Any, Retrofit>()

    fun getRetrofit(key: Any, create: () -> Retrofit): Retrofit =
        cache.getOrPut(key) { create() }

    fun getRetrofit(key: Any, retrofit: Retrofit): Retrofit =
        cache.putIfAbsent(key, retrofit) ?: retrofit
}
