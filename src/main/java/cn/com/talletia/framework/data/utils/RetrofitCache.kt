package cn.com.talletia.framework.data.utils

import retrofit2.Retrofit
import java.util.concurrent.ConcurrentHashMap

/**
 * One Retrofit per base URL: the first one made or given for a URL is kept.
 */
object RetrofitCache {
    private val cache = ConcurrentHashMap<String, Retrofit>()

    fun getRetrofit(baseUrl: String, create: () -> Retrofit): Retrofit =
        cache.getOrPut(baseUrl) { create() }

    fun getRetrofit(baseUrl: String, retrofit: Retrofit): Retrofit =
        cache.putIfAbsent(baseUrl, retrofit) ?: retrofit
}
