package cn.com.talletia.rn

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView

/**
 * The ReactDelegate of ZTEReactFragment. The fragment asks for the root view (onCreateView) before it loads the
 * app (onViewCreated), so the root view is made once and the app is loaded into that same view, once.
 */
class ZTEReactDelegate(
    private val activity: Activity,
    reactNativeHost: ReactNativeHost,
    appKey: String?,
    launchOptions: Bundle?
) : ReactDelegate(activity, reactNativeHost, appKey, launchOptions) {

    private var rootView: ReactRootView? = null

    public override fun createRootView(): ReactRootView =
        rootView ?: ReactRootView(activity).also { rootView = it }

    override fun loadApp() {
        if (reactRootView == null) {
            super.loadApp()
        }
    }
}
