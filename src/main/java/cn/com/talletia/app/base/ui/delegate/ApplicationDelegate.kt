package cn.com.talletia.app.base.ui.delegate

import android.app.Application
import android.content.res.Configuration
import cn.com.talletia.framework.data.utils.Languages

/**
 * The Application's lifecycle, handed on by BaseApp; subclasses add their own start-up work.
 */
open class ApplicationDelegate {

    /** Applies the chosen app language (moving an old SharedPreferences choice into MMKV first). */
    open fun attachBaseContext(application: Application) {
        Languages.switchLanguage(application, true)
    }

    open fun onCreate(application: Application) {}

    open fun onConfigurationChanged(application: Application, newConfig: Configuration) {}

    open fun onLowMemory(application: Application) {}

    open fun onTerminate(application: Application) {}

    open fun onTrimMemory(application: Application, level: Int) {}
}
