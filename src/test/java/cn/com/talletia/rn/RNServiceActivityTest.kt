/*
 * Tests RNServiceActivity, the container that loads a mini-app's bundle from external files under
 * rn/<appId>. A1 is installed with a bundle and an app.json. B2 gets only an app.json. The
 * activity is opened in two ways: through the ARouter route with rn_param and rn_config objects,
 * or directly with rn_param1 and rn_config1 as fastjson strings. The companion helpers are also
 * used by RNContainerManagerTest. open() returns once the React root view has an instance manager
 * or the activity is finishing. The capsuleType in app.json decides whether the capsule title bar
 * appears.
 */
package cn.com.talletia.rn

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import cn.com.talletia.rn.activities.AppDetailActivity
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.rn.RNContainerConfig
import cn.com.talletia.router.rn.RNServiceParams
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.facebook.react.ReactRootView
import com.talletia.smarthome.ui.home.HomeActivity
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
import standin.UpdateServer
import java.io.File

/** The RN container activity: two mini-apps, A1 with a bundle and B2 with none. */
@RunWith(RobolectricTestRunner::class)
class RNServiceActivityTest {
    /**
     * Shared helpers; installA1 must run before open for A1, or A1 has no bundle to load.
     */
    companion object {
        /** Opens RNServiceActivity from an intent and waits until it shows its app or finishes. */
        fun open(intent: Intent, started: MutableList<ActivityController<*>>): RNServiceActivity {
            // setup() runs the activity up to resume, but the bundle may finish loading later, so
            // the polling loop below follows.
            val controller = Robolectric.buildActivity(RNServiceActivity::class.java, intent).setup()
            started += controller
            val activity = controller.get()
            val end = System.currentTimeMillis() + 30_000
            // The loop waits for either outcome, loaded or finishing, so a case without a bundle
            // such as B2 returns instead of timing out.
            while (!activity.isFinishing && activity.findViewById<ReactRootView>(R.id.rn_root_view)?.reactInstanceManager == null) {
                check(System.currentTimeMillis() < end) { "timed out waiting for the RN app" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return activity
        }

        /** Installs mini-app A1 (bundle and app.json) and points the update check at the update server. */
        fun installA1(): File {
            val app = RuntimeEnvironment.getApplication()
            (ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation() as AppUpdateInterface)
                .setRNServerProdUrl(UpdateServer.get().url(""))
            // rn/A1 under the external files directory is the folder where these tests place an
            // app's bundle and metadata.
            val dir = File(app.getExternalFilesDir(null), "rn/A1").apply { mkdirs() }
            File(dir, "main.jsbundle").writeText("AppRegistry.registerComponent('com.talletia.a1')")
            // versionCode 3 is the value AppDetail later receives as VERSIONCODE; capsuleType 1
            // shows the capsule title bar.
            File(dir, "app.json").writeText("""{"versionCode":3,"capsuleType":1}""")
            return dir
        }

        /**
         * componentName matches the name the bundle registers, and paramValue is delivered as the
         * app property named by paramKey.
         */
        fun params(appId: String) = RNServiceParams().apply {
            this.appId = appId
            componentName = "com.talletia.a1"
            appName = "Camera"
            appNameEn = "Camera"
            paramKey = "appData"
            paramValue = """{"type":"entrance"}"""
        }
    }

    /**
     * Routes navigated with this application context record their start on the application shadow,
     * not on an activity.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ActivityController<*>>()

    @After
    fun close() {
        // Closes the opened screens newest first, then flushes what their destruction posts.
        started.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theRouteOpensTheAppsBundleWithItsTitleBar() {
        val dir = installA1()
        // Navigating the route with the app context means the resulting intent is read from
        // shadowOf(app) below.
        ARouter.getInstance().build("/cn_com_talletia_rn/rn/rnservice")
            .withObject("rn_param", params("A1"))
            .withObject("rn_config", RNContainerConfig())
            .navigation(app)
        val activity = open(shadowOf(app).nextStartedActivity, started)

        val root = activity.findViewById<ReactRootView>(R.id.rn_root_view)
        // The instance manager's source URL is the absolute path of the installed bundle file.
        assertEquals(File(dir, "main.jsbundle").absolutePath, root.reactInstanceManager!!.sourceUrl)
        assertEquals("com.talletia.a1", root.jsModuleName)
        // paramKey appData becomes a key in the root view's app properties, and the JSON string is
        // its value.
        assertEquals("""{"type":"entrance"}""", root.appProperties!!.getString("appData"))
        // app.json's capsuleType 1 shows the capsule title bar; its menu names the app
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rn_app_title_bar).visibility)
        activity.findViewById<View>(R.id.capsule_more).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rn_app_menu).visibility)
        assertEquals("Camera", activity.findViewById<TextView>(R.id.rn_app_menu_title).text.toString())
        assertFalse(activity.isFinishing)
        // the capsule's close goes home
        activity.findViewById<View>(R.id.capsule_close).performClick()
        // The capsule's close button starts HomeActivity from the application context.
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theMenuTitleOpensAppDetailWhoseFeedbackOpensTheReportApp() {
        installA1()
        // The server gets version 3 of A1 with a description, so AppDetail can show it once its
        // lookup returns.
        UpdateServer.get().addVersion("A1", 3, "1.0.3", "Shows the camera", ByteArray(0))
        val activity = open(Intent(app, RNServiceActivity::class.java)
            .putExtra("rn_param1", JSON.toJSONString(params("A1")))
            .putExtra("rn_config1", JSON.toJSONString(RNContainerConfig())), started)
        activity.findViewById<View>(R.id.rn_app_menu_title).performClick()
        val detailIntent = shadowOf(activity).nextStartedActivity
        // The version code sent to AppDetail is 3, the versionCode in app.json.
        assertEquals(3, detailIntent.getIntExtra("VERSIONCODE", 0))

        val controller = Robolectric.buildActivity(AppDetailActivity::class.java, detailIntent).setup()
        started += controller
        val detail = controller.get()
        assertEquals("Camera", detail.findViewById<TextView>(R.id.aad_app_name).text.toString())
        val end = System.currentTimeMillis() + 30_000
        // The description fills in asynchronously, so the test polls until the server's text
        // appears.
        while (detail.findViewById<TextView>(R.id.rn_app_desc).text.toString() != "Shows the camera") {
            check(System.currentTimeMillis() < end) { "timed out waiting for the version info" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        detail.findViewById<View>(R.id.aad_feed_back).performClick()
        // Feedback starts the container from the app context and passes rn_param as a JSON string.
        val report = JSON.parseObject(shadowOf(app).nextStartedActivity.getStringExtra("rn_param"), RNServiceParams::class.java)
        // The report app's appId is fixed, while the caller's paramValue is passed through
        // unchanged.
        assertEquals("A03448", report.appId)
        assertEquals("""{"type":"entrance"}""", report.paramValue)
    }

    @Test
    fun anEmptyAppJsonOpensTheAppWithoutTitleBar() {
        // An empty app.json gives no capsuleType; supportRNUpdate is false, so no update check
        // runs.
        File(installA1(), "app.json").writeText("")
        val activity = open(Intent(app, RNServiceActivity::class.java)
            .putExtra("rn_param1", JSON.toJSONString(params("A1").apply { supportRNUpdate = false }))
            .putExtra("rn_config1", JSON.toJSONString(RNContainerConfig())), started)

        assertFalse(activity.isFinishing)
        // With no capsuleType, the title bar stays hidden, yet the app still opens.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rn_app_title_bar).visibility)
    }

    @Test
    fun extrasOfAnAppWithoutBundleFinishAndDropItsFolder() {
        // B2 has metadata but no main.jsbundle.
        val dir = File(app.getExternalFilesDir(null), "rn/B2").apply { mkdirs() }
        File(dir, "app.json").writeText("""{"versionCode":1,"capsuleType":0}""")
        val intent = Intent(app, RNServiceActivity::class.java)
            .putExtra("rn_param1", JSON.toJSONString(params("B2").apply { supportRNUpdate = false }))
            .putExtra("rn_config1", JSON.toJSONString(RNContainerConfig()))

        val activity = open(intent, started)

        // The missing bundle makes the activity finish and delete the app's folder.
        assertTrue(activity.isFinishing)
        assertFalse(dir.exists())
    }
}
