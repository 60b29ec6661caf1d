/*
 * Loads key/value strings once from the config.json asset into an in-memory map, then answers
 * lookups from that map.
 */
package cn.com.talletia.commonutils

import android.content.Context
import java.nio.charset.Charset
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object UrlLoaderUtil {
    /**
     * Copies every top-level key of the JSON object with its value read through getString, giving
     * a flat string map.
     */
    private fun parseToMap(json: JSONObject): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (key in json.keys()) {
            val value = json.getString(key)
            map[key] = value
        }
        return map
    }

    private lateinit var urlMap: Map<String, String>

    /**
     * Must run before getValueForKey, since urlMap is lateinit and reading it earlier throws.
     * Later calls find it set and skip reloading the asset.
     */
    fun initialize(context: Context) {
        if (!::urlMap.isInitialized) {
            val inputStream = context.assets.open("config.json")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val jsonString = String(buffer, Charset.forName("UTF-8"))
            urlMap = parseToMap(JSONObject(jsonString))
        }
    }

    @JvmStatic
    fun getValueForKey(key: String): String {
        // A key that is absent from the config gives an empty string rather than null.
        return urlMap[key] ?: ""
    }
}
