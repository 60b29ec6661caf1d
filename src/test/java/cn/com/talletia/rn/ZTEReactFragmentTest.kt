/*
 * Hosts the fragment in a minimal FragmentActivity and checks that it loads a mini-app's bundle
 * into its root view. The bundle comes from rn/<appId>/main.jsbundle under external files, and the
 * appId is taken from the launch options. show() builds the fragment as HomeActivity does, adds it
 * synchronously and drains the main looper. The static localHost field is cleared and set to null
 * after each test, so the next test starts without React state left over.
 */
package cn.com.talletia.rn

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.uimanager.UIManagerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZTEReactFragmentTest {
    /**
     * Implements the default back handler that React hands control to when JS does not consume a
     * back press; the counter records those hand-offs.
     */
    class HostActivity : FragmentActivity(), DefaultHardwareBackBtnHandler {
        var defaultBackPresses = 0
        override fun invokeDefaultOnBackPressed() {
            defaultBackPresses++
        }
    }

    /**
     * JUnit creates a new test-class instance for each test, so each test gets its own resumed
     * host.
     */
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup()

    private fun show(appId: String): ZTEReactFragment {
        // as HomeActivity builds its RN page
        val fragment = ZTEReactFragment.Builder()
            .setComponentName("com.welvitor.zlife.fttr")
            .setLaunchOptions(Bundle().apply { putString("appId", appId) })
            .build(0)
        // commitNow adds the fragment at once, so its view exists when show returns.
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        // localHost is static, so clearing it here keeps one test's React state out of the next.
        ZTEReactFragment.localHost?.clear()
        ZTEReactFragment.localHost = null
    }

    @Test
    fun loadsTheAppsBundleIntoItsRootView() {
        val appDir = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "rn/A1").apply { mkdirs() }
        File(appDir, "main.jsbundle").writeText("AppRegistry.registerComponent('com.welvitor.zlife.fttr')")

        val fragment = show("A1")

        val rootView = fragment.view as ReactRootView
        val instanceManager = rootView.reactInstanceManager!!
        assertEquals(File(appDir, "main.jsbundle").absolutePath, instanceManager.sourceUrl)
        val context = instanceManager.currentReactContext!!
        assertNotNull(context.getNativeModule(UIManagerModule::class.java))
        // Exactly one runApplication call must be among the catalyst instance's recorded JS calls.
        val run = context.catalystInstance.jsCalls.single { it.method == "runApplication" }
        assertEquals("com.welvitor.zlife.fttr", run.args[0])
        // The second argument holds initialProps, which carry the appId from the launch options.
        assertEquals("A1", (run.args[1] as com.facebook.react.bridge.ReadableMap).getMap("initialProps")!!.getString("appId"))

        // JS does not take the back press, so it comes back to the host activity
        assertTrue(fragment.onBackPressed())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, host.get().defaultBackPresses)
    }

    @Test
    fun aSecondAppsFragmentLoadsItsOwnBundle() {
        // A1 and C3 each get their own bundle path.
        val bundles = listOf("A1", "C3").map { id ->
            File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "rn/$id/main.jsbundle").apply {
                parentFile!!.mkdirs()
                writeText("AppRegistry.registerComponent('com.welvitor.zlife.fttr')")
            }
        }
        show("A1")
        val second = show("C3")
        // The second fragment points at C3's bundle, not at A1's, even though localHost is shared.
        assertEquals(bundles[1].absolutePath, (second.view as ReactRootView).reactInstanceManager!!.sourceUrl)
    }

    @Test
    fun anAppWithoutBundleShowsNotFound() {
        val fragment = show("B2")

        // Without a bundle no instance manager is attached, and an app_not_found toast is shown.
        assertNull((fragment.view as ReactRootView).reactInstanceManager)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast())
    }
}
