/*
 * Walks the information screens of one mini-app from start to finish under Robolectric.
 * UpdateServer is given two versions of C3, and AppDetailActivity is opened at version code 12.
 * The test then follows about, version detail, history and one history row. Robolectric only
 * records an activity start, so each next screen is built by hand from the intent the previous
 * screen recorded. Every controller goes into `started`, and the @After method tears them all
 * down. The waits drain the main looper and also sleep, which gives work running outside that
 * looper time to finish.
 */
package cn.com.talletia.rn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.rn.activities.AppDetailActivity
import cn.com.talletia.rn.activities.RNAboutActivity
import cn.com.talletia.rn.activities.RNHistoryActivity
import cn.com.talletia.rn.activities.RNVersionDetailActivity
import cn.com.talletia.router.appupdate.AppUpdateInterface
import com.alibaba.android.arouter.launcher.ARouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.UpdateServer

@RunWith(RobolectricTestRunner::class)
class RNInfoScreensTest {
    /**
     * Holds controllers in the order they were opened, so teardown can close every screen a test
     * reached, even when an assertion fails partway.
     */
    private val started = mutableListOf<ActivityController<*>>()

    /**
     * Runs every main-looper task that is due now; clicks and lifecycle steps post work that only
     * takes effect after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() drives the activity through create, start and resume before it is recorded and
     * returned.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { started += it }.get()

    @After
    fun closeScreens() {
        // Screens are closed newest first, in the same order as a back stack would unwind them.
        started.reversed().forEach { it.pause().stop().destroy() }
        // Flushes the callbacks that destruction posts, so they do not leak into the next test.
        idle()
    }

    @Test
    fun aboutScreenLeadsToVersionDetailsAndHistory() {
        // The app-update service is reached through its ARouter path, and its production URL is
        // set to the root of UpdateServer, so version lookups go to that server.
        val app = RuntimeEnvironment.getApplication()
        (ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation() as AppUpdateInterface)
            .setRNServerProdUrl(UpdateServer.get().url(""))
        // Versions 11 and 12 give the history list two rows; 12 matches the VERSIONCODE extra
        // below.
        UpdateServer.get().addVersion("C3", 11, "1.1.0", "Adds talk-back", ByteArray(0))
        UpdateServer.get().addVersion("C3", 12, "1.2.0", "Fixes playback", ByteArray(0))
        val detailScreen = start(AppDetailActivity::class.java, Intent(app, AppDetailActivity::class.java)
            .putExtra("APPID", "C3").putExtra("APPNAME", "Camera").putExtra("VERSIONCODE", 12)
            .putExtra("APPLOGO", "").putExtra("KEY_APP_COMPONENT", "com.talletia.c3"))
        // The version info arrives without any signal the test can wait on, so the loop polls for
        // up to 30 seconds.
        val end = System.currentTimeMillis() + 30_000
        while (detailScreen.appVersionInfo == null) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the version info" }
            idle()
            Thread.sleep(20)
        }
        // the user taps "about" once the version info has loaded
        detailScreen.findViewById<View>(R.id.aad_go_about).performClick()
        // The about tap only records an intent; the test builds RNAboutActivity from that intent.
        val about = start(RNAboutActivity::class.java, shadowOf(detailScreen).nextStartedActivity)
        idle()
        // 1.2.0 is the version name stored for code 12, the code passed in VERSIONCODE.
        assertEquals("1.2.0", about.findViewById<TextView>(R.id.version).text.toString())

        // five taps on the version show the version code
        repeat(5) { about.findViewById<View>(R.id.version).performClick() }
        idle()
        // Five taps on the version should open a dialog; its content shows the code 12 as text.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("12", dialog.findViewById<TextView>(cn.com.talletia.zui.R.id.tvAlertContent).text.toString())

        about.findViewById<View>(R.id.about_go_detail).performClick()
        val detailIntent = shadowOf(about).nextStartedActivity
        // The test checks the target class first, so a wrong route fails here and not at start().
        assertEquals(RNVersionDetailActivity::class.java.name, detailIntent.component!!.className)
        val detail = start(RNVersionDetailActivity::class.java, detailIntent)
        idle()
        // "Fixes playback" is the description of version 12, so the detail screen shows the
        // current version.
        assertEquals("Fixes playback", detail.findViewById<TextView>(R.id.about_detail_version_info).text.toString())

        detail.findViewById<View>(R.id.about_detail_go_history).performClick()
        val historyIntent = shadowOf(detail).nextStartedActivity
        val history = start(RNHistoryActivity::class.java, historyIntent)
        idle()
        val list = history.findViewById<RecyclerView>(R.id.version_list)
        // Nothing lays the list out in this test, so a manual measure and a layout at 1080x1920
        // make the RecyclerView bind rows; without them findViewHolderForAdapterPosition returns
        // null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Two rows, one for each version added above.
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Position 0 holds 1.1.0, the entry for code 11.
        assertEquals("1.1.0", first.findViewById<TextView>(R.id.history_item_version_name).text.toString())

        // a history row opens that version's details, without the history link
        first.performClick()
        val itemIntent = shadowOf(history).nextStartedActivity
        val itemDetail = start(RNVersionDetailActivity::class.java, itemIntent)
        idle()
        assertEquals("Adds talk-back", itemDetail.findViewById<TextView>(R.id.about_detail_version_info).text.toString())
        // A detail screen opened from a history row hides the link to history.
        assertEquals(View.GONE, itemDetail.findViewById<View>(R.id.about_detail_go_history).visibility)
        // Opening this screen must not start any further activity.
        assertNull(shadowOf(itemDetail).nextStartedActivity)
    }
}
