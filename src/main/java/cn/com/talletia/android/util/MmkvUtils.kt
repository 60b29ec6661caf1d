package cn.com.talletia.android.util

import android.content.Context
import android.content.SharedPreferences
import com.tencent.mmkv.MMKV

/**
 * MMKV 存取工具: an empty mmapId is the default store, any other id its own store.
 */
object MmkvUtils {

    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
        MMKV.initialize(context)
    }

    /** The context given to [init]; used by the SharedPreferences migration. */
    @JvmStatic
    fun getContext(): Context? = appContext

    private fun kv(mmapId: String, cryptKey: String?): MMKV =
        if (mmapId.isEmpty()) MMKV.defaultMMKV() else MMKV.mmkvWithID(mmapId, MMKV.SINGLE_PROCESS_MODE, cryptKey)

    @JvmStatic
    @JvmOverloads
    fun getString(key: String, defValue: String = "", mmapId: String = "", cryptKey: String? = null): String =
        kv(mmapId, cryptKey).decodeString(key, defValue) ?: defValue

    @JvmStatic
    @JvmOverloads
    fun getBoolean(key: String, defValue: Boolean = false, mmapId: String = "", cryptKey: String? = null): Boolean =
        kv(mmapId, cryptKey).decodeBool(key, defValue)

    @JvmStatic
    @JvmOverloads
    fun getInt(key: String, defValue: Int = 0, mmapId: String = "", cryptKey: String? = null): Int =
        kv(mmapId, cryptKey).decodeInt(key, defValue)

    @JvmStatic
    @JvmOverloads
    fun getStringSet(key: String, defValue: Set<String> = HashSet(), mmapId: String = "", cryptKey: String? = null): Set<String> =
        kv(mmapId, cryptKey).decodeStringSet(key, defValue) ?: defValue

    @JvmStatic
    @JvmOverloads
    fun put(key: String, value: String, mmapId: String = "", cryptKey: String? = null): Boolean =
        kv(mmapId, cryptKey).encode(key, value)

    @JvmStatic
    @JvmOverloads
    fun put(key: String, value: Boolean, mmapId: String = "", cryptKey: String? = null): Boolean =
        kv(mmapId, cryptKey).encode(key, value)

    @JvmStatic
    @JvmOverloads
    fun put(key: String, value: Int, mmapId: String = "", cryptKey: String? = null): Boolean =
        kv(mmapId, cryptKey).encode(key, value)

    @JvmStatic
    @JvmOverloads
    fun putStringSet(key: String, value: Set<String>, mmapId: String = "", cryptKey: String? = null): Boolean =
        kv(mmapId, cryptKey).encode(key, value)

    @JvmStatic
    @JvmOverloads
    fun remove(key: String, mmapId: String = "", cryptKey: String? = null) {
        kv(mmapId, cryptKey).removeValueForKey(key)
    }

    @JvmStatic
    @JvmOverloads
    fun clearAll(mmapId: String = "", cryptKey: String? = null) {
        kv(mmapId, cryptKey).clearAll()
    }

    /** Copies the preferences into the store [mmapId]; returns how many entries were copied. */
    @JvmStatic
    fun importFromSharedPreferences(sp: SharedPreferences, mmapId: String): Int =
        kv(mmapId, null).importFromSharedPreferences(sp)
}
