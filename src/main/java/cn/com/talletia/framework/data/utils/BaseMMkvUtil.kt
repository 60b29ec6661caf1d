/*
 * Key-value settings kept in MMKV under named files, with typed getters and setters. Its init
 * migrates the two named SharedPreferences files, so the first use of any member triggers that
 * migration before any read or write. Boolean settings and getStringUserIdConfig use
 * iCenter_Common_SP, the other string and int shortcuts use the default file, and the fileName
 * overloads reach any file.
 */
package cn.com.talletia.framework.data.utils

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.migrate.SpMigrateManager

object BaseMMkvUtil {

    const val iCenter_Common_SP = "iCenter_Common_SP"
    const val DEFAULT_SHARED_PREF_FILE_NAME: String = "zte_kotlin_local_shared_file"
    const val BASE_TAG: String = "ZTEBase"

    init {
        SpMigrateManager.migrateSpFile(iCenter_Common_SP)
        SpMigrateManager.migrateSpFile(DEFAULT_SHARED_PREF_FILE_NAME)
    }

    @JvmStatic
    fun getBooleanConfig(key: String, defValue: Boolean): Boolean {
        return MmkvUtils.getBoolean(key, defValue, iCenter_Common_SP)
    }

    @JvmStatic
    fun setBooleanConfig(key: String, value: Boolean) {
        MmkvUtils.put(key, value, iCenter_Common_SP)
    }

    @JvmStatic
    fun addOrModifyInt(key: String, value: Int): Boolean {
        MmkvUtils.put(key, value, DEFAULT_SHARED_PREF_FILE_NAME)
        return true
    }

    @JvmStatic
    fun getStringConfig(key: String, defValue: String): String? {
        return getString(DEFAULT_SHARED_PREF_FILE_NAME, key, defValue)
    }

    @JvmStatic
    fun setStringConfig(key: String, value: String) {
        addOrModify(DEFAULT_SHARED_PREF_FILE_NAME, key, value)
    }

    @JvmStatic
    fun getStringUserIdConfig(key: String, defValue: String): String? {
        return getString(iCenter_Common_SP, key, defValue)
    }

    @JvmStatic
    fun getSSOAuthLoginIp(): String? {
        // Reads from its own file, with the key built by concatenation; an empty string comes back
        // when nothing is stored.
        return getString("ssoAuthLoginAddressSP","sso" + "AuthLogin" + "Ip","")
    }

    @JvmStatic
    fun getString(fileName: String, key: String, defValue: String): String {
        return MmkvUtils.getString(key, defValue, fileName);
    }

    @JvmStatic
    fun addOrModifyInt(fileName: String, key: String, value: Int): Boolean {
        MmkvUtils.put(key, value, fileName)
        return true
    }

    @JvmStatic
    fun addOrModify(fileName: String, key: String, value: String): Boolean {
        // Unlike the int variants, returns the actual result of the put.
        return MmkvUtils.put(key, value, fileName)
    }

    @JvmStatic
    fun getInt(fileName: String, key: String, defValue: Int): Int {
        return MmkvUtils.getInt(key, defValue, fileName)
    }
}
