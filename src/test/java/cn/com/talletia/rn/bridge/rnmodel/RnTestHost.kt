package cn.com.talletia.rn.bridge.rnmodel

import android.app.Activity
import cn.com.talletia.rn.bridge.rnpackage.PackageManager
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Starts a React instance on the app's package list, as the RN hosts do, and hands out its modules
 * by the name JS calls them by.
 */
class RnTestHost(activity: Activity? = null) {
    val context: ReactContext

    init {
        val app = RuntimeEnvironment.getApplication()
        val bundle = File(app.filesDir, "main.jsbundle").apply { writeText("// test bundle") }
        val builder = ReactInstanceManager.builder()
            .setApplication(app)
            .setCurrentActivity(activity)
            .setJSBundleFile(bundle.path)
            .setUseDeveloperSupport(false)
            .setInitialLifecycleState(if (activity != null) LifecycleState.RESUMED else LifecycleState.BEFORE_CREATE)
        PackageManager.getRNPackages().forEach { builder.addPackage(it) }
        val manager = builder.build()
        manager.createReactContextInBackground()
        context = manager.currentReactContext!!
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = context.catalystInstance.getNativeModule(name) as T
}
