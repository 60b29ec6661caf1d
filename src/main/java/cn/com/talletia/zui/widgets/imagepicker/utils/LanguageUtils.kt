package cn.com.talletia.zui.widgets.imagepicker.utils

import android.app.Activity
import java.util.Locale

object LanguageUtils {

    /**
     * Puts the screen's resources in the app's current language (the default locale), so the
     * picker's texts follow a language chosen inside the app.
     */
    @JvmStatic
    fun setConfiguration(activity: Activity) {
        val resources = activity.resources
        val configuration = resources.configuration
        if (configuration.locales.get(0) != Locale.getDefault()) {
            configuration.setLocale(Locale.getDefault())
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
