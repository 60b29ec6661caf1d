/*
 * Declares the language keys and the storage and broadcast constants. Also adds a Context
 * extension that reads one string resource in a chosen locale.
 */
@file:JvmName("LanguagesKt")

package cn.com.talletia.framework.data.utils

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/**
 * 语言相关常量
 */
const val LANGUAGE = "language"
/**
 * Keys have the form language_COUNTRY so getLocale can split them on "_". LANGUAGE_AUTO contains
 * no "_" and selects the follow-system branch instead.
 */
const val LANGUAGE_ENGLISH = "en_US"
const val LANGUAGE_CHINESE = "zh_CN"
const val LANGUAGE_AUTO = "follow_system"
const val LANGUAGE_BROADCAST = "com.talletia.softda.language"

const val LOG_TAG = "Languages"

fun Context.getStringByLocale(@StringRes strRes: Int, locale:Locale):String{
    // Works on a copy so the caller's own resources keep their locale. A new configuration context
    // is built on every call.
    val configration = Configuration(resources.configuration)
    configration.setLocale(locale)
    return createConfigurationContext(configration).getString(strRes)
}
