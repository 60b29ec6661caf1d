/*
 * Drives SplashActivity under Robolectric against a local CloudServer that is started with each
 * test instance and stopped after each test. launch builds the activity from the app's own
 * launcher intent. waitFor idles the main looper until the consent dialog, a started activity or a
 * stored value shows up. The tests cover the first start with bundle unpacking and consent, a
 * splash that is not task root, refused consent, a changed policy, the policy links' addresses,
 * and a later start that refreshes the area list and then starts again with the cloud gone.
 */
package com.talletia.smarthome.ui

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.sl.PrivacyUtils
import cn.com.talletia.framework.data.utils.getRNPackageFolder
import cn.com.talletia.framework.data.utils.getRNPackageVersion
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.fttrnode.PrivacyDetailActivity
import com.talletia.smarthome.ui.fttrnode.SectionedListActivity
import com.talletia.smarthome.ui.home.HomeActivity
import lib.zte.homecare.server.CloudServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so every test gets a fresh server here and stop
     * releases it afterwards.
     */
    private val cloud = CloudServer().start()

    @After
    fun stop() = cloud.stop()

    private fun launch(): SplashActivity {
        // The double bang throws if the package declares no launcher activity, which fails the
        // test at once.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /**
     * Returns at once if the condition already holds. Otherwise it idles the main looper and
     * sleeps 20 ms per round, and check throws IllegalStateException naming what after 30 seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun firstStartUnpacksTheBundleAsksForConsentAndOpensTheAreaPicker() {
        val splash = launch()
        // The first child of the first view in the content frame is expected to be the TextView
        // that shows app_name.
        val shown = (splash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0)
        assertEquals(app.getString(R.string.app_name), (shown as android.widget.TextView).text.toString())
        waitFor("the privacy dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // By the time the dialog shows, package A00033 must be unpacked with its main.jsbundle and
        // report version 100205.
        assertTrue(File(getRNPackageFolder("A00033"), "main.jsbundle").isFile)
        assertEquals(100205, getRNPackageVersion("A00033"))

        val dialog = ShadowDialog.getLatestDialog()
        // The box is ticked before OK, and the last assertion expects experience_refine to be true
        // in the default shared preferences.
        dialog.findViewById<android.widget.CheckBox>(R.id.agree_check).isChecked = true
        dialog.findViewById<Button>(com.talletia.slui.R.id.ok_action).performClick()
        // nextStartedActivity removes the intent it returns, so reading it again would give the
        // next one or null.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SectionedListActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals(app.getString(R.string.privacy_link), PrivacyUtils.getPrivacyLink(app))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("experience_refine", false))
    }

    @Test
    fun aSplashOpenedOverTheRunningAppClosesAgain() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Task root has to be set to false before setup, since the finish is checked straight
        // after creation.
        shadowOf(controller.get()).setIsTaskRoot(false)
        assertTrue(controller.setup().get().isFinishing)
    }

    @Test
    fun refusingConsentClosesTheApp() {
        val splash = launch()
        waitFor("the privacy dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<Button>(com.talletia.slui.R.id.cancel_action).performClick()
        assertTrue(splash.isFinishing)
        // Cancelling must finish the splash without starting any other activity.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun aChangedPolicyIsAskedForAgainWithoutTheExperienceChoice() {
        // Saving a link that differs from R.string.privacy_link brings up the changed-policy form
        // of the dialog: agree_check gone and changed visible.
        PrivacyUtils.savePrivacyLink(app, "privacy-policy-v0")
        val splash = launch()
        waitFor("the privacy dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(android.view.View.GONE, dialog.findViewById<android.view.View>(R.id.agree_check).visibility)
        assertEquals(android.view.View.VISIBLE, dialog.findViewById<android.view.View>(R.id.changed).visibility)
        dialog.findViewById<Button>(com.talletia.slui.R.id.ok_action).performClick()
        // OK in that form replaces the stored link with the current one.
        assertEquals(app.getString(R.string.privacy_link), PrivacyUtils.getPrivacyLink(app))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun thePolicyLinksOpenThePagesThatTheCloudNames() {
        PrivacyUtils.savePrivacyLink(app, "privacy-policy-v0")
        // Points the link lookup at the local server so the page addresses can be compared with
        // cloud.url().
        MmkvUtils.put("cloudPlatformAddress", cloud.url())
        val splash = launch()
        waitFor("the privacy dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val text = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.downContext)
        val spanned = text.text as android.text.Spanned
        val links = spanned.getSpans(0, spanned.length, android.text.style.ClickableSpan::class.java)
        // The spans are sorted by their start in the text and paired in that order with the policy
        // and agreement paths. zip stops at the shorter list, so any further span is not clicked.
        for ((link, page) in links.sortedBy { spanned.getSpanStart(it) }
            .zip(listOf("/privacy/policy.html", "/privacy/agreement.html"))) {
            link.onClick(text)
            // The peek does not consume the intent; the next line does, so the second round waits
            // for a newly started activity.
            waitFor("the page") { shadowOf(splash).peekNextStartedActivity() != null }
            assertEquals(PrivacyDetailActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            // The clicked link leaves the full page address under "url", the server's address
            // followed by the path.
            assertEquals(cloud.url() + page, MmkvUtils.getString("url"))
        }
    }

    @Test
    fun laterStartRefreshesTheAreaListAndOpensHome() {
        // Storing the current link means no consent dialog, so the splash goes straight on to
        // home.
        PrivacyUtils.savePrivacyLink(app, app.getString(R.string.privacy_link))
        cloud.addArea(cloud.url(), "08616", "上海", "0")
        MmkvUtils.put("cloudPlatformAddress", cloud.url())
        MmkvUtils.put("choice", "{\"scpDomain\":\"http://old\",\"areaCode\":\"08616\",\"areaName\":\"上海\",\"certificateType\":\"0\"}", "stationChoice")
        MmkvUtils.put("areaCode", true)

        val splash = launch()
        waitFor("the home screen") { shadowOf(splash).peekNextStartedActivity() != null }
        val home = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // the saved choice follows the fresh list, the list is kept for a start without network
        assertTrue(home.getStringExtra("areaData")!!.contains("\"scpDomain\":\"${cloud.url()}\""))
        // The fetched area list is written to the savedData file in the app's files.
        assertTrue(app.openFileInput("savedData").bufferedReader().readText().contains("08616"))
        // and the chosen cloud's server info gives the crash report its address
        waitFor("the server info") { MmkvUtils.getString("appNorthUrl") == cloud.url() }

        // With the server stopped, the second launch still reaches home, but without an areaData
        // extra.
        cloud.stop()
        val offline = launch()
        waitFor("the home screen") { shadowOf(offline).peekNextStartedActivity() != null }
        assertFalse(shadowOf(offline).nextStartedActivity.hasExtra("areaData"))
    }
}
