/*
 * Works out which Locale the app should use from a stored language key and applies it to contexts
 * and resources. The key is read through MmkvUtils under LANGUAGE and falls back to LANGUAGE_AUTO
 * when nothing is stored. migrateSpToMmkv imports that key once from the default
 * SharedPreferences, and switchLanguage runs this import first when fromBaseApp is true. getLocale
 * turns a key into a Locale. getLocaleLanguageWithContext and switchLanguage add package-specific
 * rules that give English for two hard-coded package names. setLocalLanType writes the key to both
 * MmkvUtils and the default SharedPreferences.
 */
package cn.com.talletia.framework.data.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.os.ConfigurationCompat
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.migrate.SpMigrateManager
import java.util.Locale

object Languages {

    /**
     * Uses getLocale, so no package rules apply here. Under AUTO it gives simplified Chinese for
     * any "zh" system language and English for everything else.
     */
    val localeLanguage: Locale
        get() {
            val lanType = MmkvUtils.getString(LANGUAGE, LANGUAGE_AUTO, LANGUAGE)
            ZLogger.i(LOG_TAG, "系统语言是：" + Locale.getDefault() + ",通过configuration获取的语言是：" + lanType)
            return getLocale(lanType)
        }

    val localLanType: String
        get() {
            ZLogger.i(LOG_TAG, "---[getLocalLanType]---：lanType is " + MmkvUtils.getString(LANGUAGE, LANGUAGE_AUTO, LANGUAGE))
            return MmkvUtils.getString(LANGUAGE, LANGUAGE_AUTO, LANGUAGE)
        }

    /**
     * Checks equality with Locale.SIMPLIFIED_CHINESE (zh_CN). A stored "zh_CN" becomes
     * Locale("zh","CN") and matches, but a stored "zh" becomes Locale("zh","") and does not.
     */
    val isChinese: Boolean
        get() {
            val lanType = localeLanguage
            val isZh = lanType == Locale.SIMPLIFIED_CHINESE
            return isZh
        }

    /**
     * Matches only Locale("en",""). A stored "en_US" becomes Locale("en","US") through getLocale
     * and is not equal, so this is true under AUTO on a non-Chinese system or for a stored "en".
     */
    val isEnglish: Boolean
        get() = localeLanguage == Locale.ENGLISH

    fun migrateSpToMmkv(context: Context) {
        ZLogger.i(LOG_TAG, "language初始化：将sp数据转到mmkv,并删除sp保存的数据")

        val spFileName: String
        // From API 24 the platform supplies the default preferences name. Older releases build it
        // as packageName + "_preferences". That name is the key for the migrated flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spFileName = PreferenceManager.getDefaultSharedPreferencesName(context)
        } else {
            spFileName = context.packageName + "_preferences"
        }
        // The flag is kept per file name, so the import runs at most once while SpMigrateManager
        // keeps the flag set.
        val isFileMigrated = SpMigrateManager.isFileMigrated(spFileName)
        if (!isFileMigrated) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // 把sp保存的数据搞到mmkv，在把sp数据干掉
            MmkvUtils.importFromSharedPreferences(sp, LANGUAGE)
            SpMigrateManager.setFileMigrated(spFileName, true)
        }
    }

    /**
     * Reads the device-wide configuration through Resources.getSystem(), not the app's. A locale
     * already applied by setConfiguration or switchLanguage does not change this result.
     */
    fun getSystemLanguage(): Locale {
        return ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    }

    /**
     * A non-AUTO key is split on "_". "en_US" gives Locale("en","US") and "pt" gives
     * Locale("pt",""). Any key that does not split into exactly two parts, such as "a_b_c", keeps
     * only its first part with an empty country.
     */
    fun getLocale(languageType: String): Locale {
        val local = getSystemLanguage()
        val locale: Locale
        if (LANGUAGE_AUTO == languageType) {
            if ("zh" == local.language) {
                locale = Locale.SIMPLIFIED_CHINESE
            } else {
                locale = Locale.ENGLISH
            }
        } else {
            val arr = languageType.split("_")
            if (arr.size == 2) {
                locale = Locale(arr[0], arr[1])
            } else {
                locale = Locale(arr[0], "")
            }
        }
        return locale
    }

    /**
     * 根据保存的语言类型和应用包名获取应用语言
     */
    fun getLocaleLanguageWithContext(context: Context): Locale {
        val lanType = MmkvUtils.getString(LANGUAGE, LANGUAGE_AUTO, LANGUAGE)
        val packageName = context.packageName
        ZLogger.i(LOG_TAG, packageName + " 系统语言是：" + Locale.getDefault() + ",通过configuration获取的语言是：" + lanType)
        // AUTO on a Chinese system and the zh_CN key both give English when the context's package
        // is one of the two listed names. en_US gives Locale.ENGLISH without a country. Any other
        // key goes through getLocale.
        return when (lanType) {
            LANGUAGE_AUTO -> {
                if ("zh" == getSystemLanguage().language) {
                    if (packageName == "com.welvitor.zlife" || packageName == "com.zlife.skynet") {
                        Locale.ENGLISH
                    } else {
                        Locale.SIMPLIFIED_CHINESE
                    }
                } else {
                    Locale.ENGLISH
                }
            }
            LANGUAGE_CHINESE -> {
                if (packageName == "com.welvitor.zlife" || packageName == "com.zlife.skynet") {
                    Locale.ENGLISH
                } else {
                    Locale.SIMPLIFIED_CHINESE
                }
            }
            LANGUAGE_ENGLISH -> Locale.ENGLISH
            else -> getLocale(lanType)
        }
    }

    fun setConfiguration(mContext: Context) {
        ZLogger.i(LOG_TAG, "--[getLocaleLanguage]设置语言调用栈是：" + TraceUtil.of(10))
        // Changes the context's existing Configuration in place and pushes it with
        // updateConfiguration, so that context's resources switch directly and no new context is
        // created.
        val currentLocale = getLocaleLanguageWithContext(mContext)
        val resources = mContext.resources
        val configuration = resources.configuration
        configuration.setLocale(currentLocale)
        ZLogger.i(LOG_TAG, "setConfiguration设置语言是" + "Success".let { "$it Change Language To: $currentLocale" });
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    fun setLocalLanType(lanType: String) {
        ZLogger.i(LOG_TAG, "---[setLocalLanType]---：lanType is " + lanType)
        MmkvUtils.put(LANGUAGE, lanType, LANGUAGE)
        // The SharedPreferences copy is written with apply(), so it reaches disk asynchronously.
        // Once the migrated flag is set, migrateSpToMmkv no longer imports it.
        val sp = PreferenceManager.getDefaultSharedPreferences(BaseApp.instance)
        sp.edit()
            .putString(LANGUAGE, lanType)
            .apply()
    }

    /**
     * fromBaseApp：是否是BaseApp中调用的。
     * 迁移代码
     */
    fun switchLanguage(context: Context, fromBaseApp:Boolean = false): Context {
        ZLogger.i(LOG_TAG, "---[switchLanguage]---,是否来自BaseApp=$fromBaseApp")
        // 默认语言
        var applyLanguage: Locale
        // The migration must come before the read below, so the first read after an upgrade sees
        // the value imported from SharedPreferences.
        if (fromBaseApp){
            migrateSpToMmkv(context)
        }
        val assignLanguage:String = MmkvUtils.getString(LANGUAGE, LANGUAGE_AUTO, LANGUAGE)
        var curLocale: Locale? = null
        var packageName = context.packageName
        var resources = context.resources
        var configuration = resources.configuration
        curLocale =  configuration.locale
        ZLogger.i(LOG_TAG, "switchLanguage: mmkv保存的语言language: $assignLanguage")

        //应用的语言类型和系统保存的语言类型判断，有三种情况：
        //1. 跟随系统的； 2. 简中 ；3. 其他
        when (assignLanguage) {
            LANGUAGE_AUTO -> {// 检查系统的语言是不是简体中文
                // AUTO starts from the full system locale. For example, a French system keeps fr
                // here, where getLocale would give English.
                val systemLocale =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Resources.getSystem().configuration.locales[0]
                } else {
                    Resources.getSystem().configuration.locale
                }
                applyLanguage = systemLocale
                ZLogger.i(LOG_TAG, "LANGUAGE_AUTO:locale:${systemLocale.language}" +
                        "locale.toLanguageTag${systemLocale.toLanguageTag()}")
                if ("zh" == systemLocale.language) {
                    applyLanguage = if (packageName=="com.welvitor.zlife" || packageName=="com.zlife.skynet"){
                        Locale.ENGLISH
                    }else{
                        Locale.SIMPLIFIED_CHINESE
                    }
                }
                // For the two listed packages, a Portuguese system locale other than exactly
                // "pt-BR", such as "pt-PT", is replaced by English. "pt-BR" is kept.
                if (packageName=="com.welvitor.zlife" || packageName=="com.zlife.skynet") {
                    ZLogger.i(LOG_TAG, "equals(locale.toLanguageTag(1)")
                    if ("pt" == systemLocale.language) {
                        ZLogger.i(LOG_TAG, "equals(locale.toLanguageTag(2)")
                        if ("pt-BR" != systemLocale.toLanguageTag()) {
                            ZLogger.i(LOG_TAG, "equals(locale.toLanguageTag(3)")
                            applyLanguage = Locale.ENGLISH
                        }
                    }
                }
            }
            LANGUAGE_CHINESE -> {
                if (packageName=="com.welvitor.zlife"||packageName=="com.zlife.skynet"){
                    applyLanguage = Locale.ENGLISH
                }else{
                    applyLanguage = Locale.SIMPLIFIED_CHINESE
                }
            }
            else -> {
                // en_US also lands here and becomes Locale("en","US"), not the Locale.ENGLISH that
                // getLocaleLanguageWithContext returns for the same key.
                applyLanguage = getLocale(assignLanguage)
            }
        }

        // Also sets the JVM-wide default, so code that calls Locale.getDefault() sees the chosen
        // locale.
        Locale.setDefault(applyLanguage);

        ZLogger.i(LOG_TAG, "switchLanguage: Default:${Locale.getDefault()}")
        // Below API 24 the context's own resources are updated in place and the same context is
        // returned. From API 24 the configuration is changed and a new context is built from it,
        // so callers must use the returned context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            configuration.locale = applyLanguage //设置Locale
            resources.updateConfiguration(configuration, resources.displayMetrics)
            return context
        }else{
            // 这句很重要：更新Configuration
            configuration.setLocale(applyLanguage) //设置Locale
            return context.createConfigurationContext(configuration)
        }
    }

    /**
     * 语言切换后的回调
     */
    interface LanguageChangeHandler {
        fun onLanguageChanged()
    }
}
