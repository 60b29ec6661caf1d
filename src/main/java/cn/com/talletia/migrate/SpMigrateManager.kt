package cn.com.talletia.migrate

import android.content.Context
import cn.com.talletia.android.util.MmkvUtils

/**
 * Moves SharedPreferences files into MMKV stores of the same name, once per file.
 */
object SpMigrateManager {

    private const val MIGRATE_ID = "sp_migrate"

    @JvmStatic
    fun isFileMigrated(spFileName: String): Boolean = MmkvUtils.getBoolean(spFileName, false, MIGRATE_ID)

    @JvmStatic
    fun setFileMigrated(spFileName: String, migrated: Boolean) {
        MmkvUtils.put(spFileName, migrated, MIGRATE_ID)
    }

    /** Imports the preferences file into the MMKV store [spFileName] and empties the file. */
    @JvmStatic
    fun migrateSpFile(spFileName: String) {
        if (isFileMigrated(spFileName)) return
        val context = MmkvUtils.getContext() ?: return
        val sp = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE)
        MmkvUtils.importFromSharedPreferences(sp, spFileName)
        sp.edit().clear().apply()
        setFileMigrated(spFileName, true)
    }
}
