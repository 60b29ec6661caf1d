/*
 * Opens HomeActivity with an empty areaData JSON and checks either the React Native page or, with
 * no bundle, the retry view. init points the app update service, found through ARouter, at
 * UpdateServer's address. The tests then read the "Router" and "AppUpdateService" log tags through
 * ShadowLog to tell which server answers arrived. controller holds the one opened activity so
 * close can tear it down. waitFor idles the main looper until a condition holds or 30 seconds
 * pass.
 */
package com.talletia.smarthome.ui.home

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.rn.ZTEReactFragment
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.base.IZTEBaseInterface
import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.react.ReactRootView
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.AsyncLoadRNTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import standin.UpdateServer

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nullable so that close does nothing when a test fails before open.
     */
    private var controller: ActivityController<HomeActivity>? = null

    init {
        // the update service asks the update server that the app is set to; it offers nothing newer
        (ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation() as AppUpdateInterface)
            .setRNServerProdUrl(UpdateServer.get().url(""))
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java).putExtra("areaData", "{}"))
            .setup().also { controller = it }.get()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Searches depth-first in child order and returns the first ReactRootView found, or null when
     * there is none in the tree.
     */
    private fun View.rootView(): ReactRootView? = when (this) {
        is ReactRootView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).rootView() }
        else -> null
    }

    @Test
    fun showsTheRnPageOfTheUnpackedBundle() {
        // the bundle as the splash unpacks it
        AsyncLoadRNTask().doInBackground()
        val home = open()
        // Opening home stores the isLanucher flag as true.
        assertTrue(MmkvUtils.getBoolean("isLanucher", false))
        waitFor("the RN page") { home.findViewById<View>(R.id.rn_container).rootView() != null }
        assertTrue(home.currentFragment is ZTEReactFragment)
        val root = home.findViewById<View>(R.id.rn_container).rootView()!!
        assertEquals("com.welvitor.zlife.fttr", root.jsModuleName)
        // The page runs the module com.welvitor.zlife.fttr and gets appId A00033 in its app
        // properties.
        assertEquals("A00033", root.appProperties!!.getString("appId"))
        // the page lies over the loading and retry views (the retry timer runs whatever the load state)
        val frame = home.findViewById<View>(R.id.rn_container).parent as ViewGroup
        // The container must be the frame's last child. With three children, for example, it has
        // to sit at index 2.
        assertEquals(frame.childCount - 1, frame.indexOfChild(home.findViewById(R.id.rn_container)))
        // the page came from the update server's "no new version" (an error would show it too)
        val router = ShadowLog.getLogsForTag("Router").map { it.msg }
        assertTrue(router.contains("checkNewVersion--OnServerResponse--hasNewVersion:false"))
        // An OnError entry would also lead to the page, so its absence is checked separately.
        assertFalse(router.contains("checkNewVersion--OnError"))
        // the APK check, hosted by the resumed home screen, got its answer from the server too
        waitFor("the APK check") {
            ShadowLog.getLogsForTag("AppUpdateService")
                .any { it.msg.startsWith("[PARSE] no new version. current is ") && !it.msg.endsWith("null") }
        }
    }

    @Test
    fun withoutABundleTheRetryViewShowsAndTheBaseServiceCanCloseHome() {
        val home = open()
        // No bundle is unpacked in this test, so the load ends in the retry view.
        waitFor("the retry view") { home.binding!!.retryView.visibility == View.VISIBLE }
        // only "Tap to retry" shows: the retry view lies opaque over the whole loading view
        shadowOf(Looper.getMainLooper()).idle()
        val retry = home.binding!!.retryView
        val loading = home.binding!!.loadingView
        assertEquals(app.getString(R.string.retry), retry.text.toString())
        val frame = retry.parent as ViewGroup
        // The retry view must sit above the loading view in the frame, and the loading view must
        // have been laid out with a width.
        assertTrue(frame.indexOfChild(retry) > frame.indexOfChild(loading) && loading.width > 0)
        assertTrue(retry.left <= loading.left && retry.top <= loading.top && retry.right >= loading.right && retry.bottom >= loading.bottom)
        // A fully opaque background colour, alpha 0xFF, keeps the loading view hidden beneath.
        assertEquals(0xFF, Color.alpha((retry.background as ColorDrawable).color))
        // and a tap on it asks the update server again
        val answers = { ShadowLog.getLogsForTag("Router").count { it.msg.startsWith("checkNewVersion--OnServerResponse") } }
        // Responses are counted before the tap so the wait needs one more than before.
        val before = answers()
        assertTrue(retry.performClick())
        waitFor("the second check") { answers() > before }

        val base = ARouter.getInstance().build("/cn_com_talletia_base/zteBaseService").navigation() as IZTEBaseInterface
        // Setting rnReTryLiveData to true swaps back to the loading view. The idle lets any posted
        // work run before the visibilities are read.
        base.rnReTryLiveData.value = true
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, home.binding!!.loadingView.visibility)
        assertEquals(View.GONE, home.binding!!.retryView.visibility)

        // Setting homeLiveData to false finishes home, after which its value reads true again.
        base.homeLiveData.value = false
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
        assertEquals(true, base.homeLiveData.value)
    }
}
