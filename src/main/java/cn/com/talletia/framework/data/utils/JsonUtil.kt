/*
 * Converts objects to and from JSON through one Gson instance that both methods share.
 */
package cn.com.talletia.framework.data.utils

import com.google.gson.Gson

/**
 * JSON 转换 (Gson)
 */
object JsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun toJson(any: Any?): String = gson.toJson(any)

    @JvmStatic
    fun <T> fromJson(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
