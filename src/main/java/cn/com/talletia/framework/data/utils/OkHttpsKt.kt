@file:JvmName("OkHttpsKt")

package cn.com.talletia.framework.data.utils

import okhttp3.OkHttpClient
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Http常用参数字段
 */
const val AGENT = "user-agent"

const val CLIENT = "Client"

const val X_LANG_ID = "X-Lang-Id"

const val X_AUTH_VALUE = "X-Auth-Value"

const val X_TENANT_ID = "X-Tenant-Id"

const val X_EMP_NO = "X-Emp-No"

const val DEFAULT_READ_TIMEOUT = 10L

const val DEFAULT_WRITE_TIMEOUT = 10L

const val DEFAULT_CONNECT_TIMEOUT = 10L


/**
 * 创建默认retrofit接口
 *
 * @param baseUrl 根路径
 * @param converterFactory 转换器
 * @param callAdapterFactory 转换参数
 * @param httpClient http
 */
inline fun <reified T> createDefaultRetrofitApi(
    baseUrl: String,
    converterFactory: Converter.Factory = GsonConverterFactory.create(),
    callAdapterFactory: CallAdapter.Factory = RxJava2CallAdapterFactory.create(),
    httpClient: OkHttpClient = DefaultOkHttpClient.httpClient.value
): T =
    getDefaultRetrofit(baseUrl, converterFactory, callAdapterFactory, httpClient)
        .create(T::class.java)


/**
 * 获取默认生产的okhttp的builder
 */
fun getDefaultOkHttpBuilder(): OkHttpClient.Builder
{
    // The builder shares the default client's connection pool and dispatcher. Settings changed on
    // it do not alter the shared default client.
    return DefaultOkHttpClient.httpClient.value.newBuilder()
}

/**
 * 创建一个默认retrofit
 *
 * @param baseUrl url
 * @param converterFactory 转换工厂
 * @param callAdapterFactory 调用适配器
 * @param httpClient http
 */
fun getDefaultRetrofit(
    baseUrl: String,
    converterFactory: Converter.Factory = GsonConverterFactory.create(),
    callAdapterFactory: CallAdapter.Factory = RxJava2CallAdapterFactory.create(),
    httpClient: OkHttpClient = DefaultOkHttpClient.httpClient.value
): Retrofit = RetrofitCache.getRetrofit(listOf(baseUrl, converterFactory, callAdapterFactory, httpClient)) {
    // Cached per base URL, converter, call adapter and client, so a caller with another client
    // gets its own Retrofit.
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(converterFactory)
        .addCallAdapterFactory(callAdapterFactory)
        .build()
}
