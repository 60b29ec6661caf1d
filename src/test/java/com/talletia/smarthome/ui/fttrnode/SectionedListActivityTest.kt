/*
 * Tests the area picker SectionedListActivity against a local CloudServer. The server is seeded in
 * init with 08616 上海 and 08604 北京, and its address is saved as cloudPlatformAddress before any
 * activity opens. Every opened controller is torn down and the server stopped after each test.
 * names and row read the list's adapter directly, and waitFor idles the main looper until the
 * adapter holds the expected count. The cases are consent, pinyin grouping and index headers,
 * search, choosing an area, pull-to-refresh, the offline fallback, the network prompt before a
 * policy page, and the address-setting round trip.
 */
package com.talletia.smarthome.ui.fttrnode

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import cn.com.talletia.android.util.MmkvUtils
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.home.HomeActivity
import lib.zte.homecare.server.CloudServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SectionedListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudServer().start()
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * This runs for each test instance, so each test starts with the same two areas on its own
     * server.
     */
    init {
        cloud.addArea(cloud.url(), "08616", "上海", "0")
        cloud.addArea(cloud.url(), "08604", "北京", "1")
        MmkvUtils.put("cloudPlatformAddress", cloud.url())
    }

    @After
    fun stop() {
        opened.forEach { it.pause().stop().destroy() }
        cloud.stop()
    }

    private fun <T : Activity> open(type: Class<T>): T =
        Robolectric.buildActivity(type, Intent(app, type)).setup().also { opened += it }.get()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Every item is cast to SectionListData; an item of another type would throw
     * ClassCastException.
     */
    private fun ListView.names() = (0 until adapter.count).map { (adapter.getItem(it) as SectionListData).areaName }

    /**
     * Passing null as convertView makes the adapter build a fresh row for the position.
     */
    private fun ListView.row(position: Int): View = adapter.getView(position, null, this)!!

    @Test
    fun listsTheCloudsAreasByPinyinSearchesAndOpensHomeForTheChosenOne() {
        val picker = open(SectionedListActivity::class.java)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.privacyDialog).visibility)
        // The privacy panel is visible at first, and confirming it stores privacyAgreement as
        // true.
        picker.findViewById<View>(R.id.privacy_btn_sure).performClick()
        assertTrue(MmkvUtils.getBoolean("privacyAgreement", false))

        val list = picker.findViewById<ListView>(R.id.lv)
        waitFor("the area list") { list.adapter.count == 2 }
        // Areas are ordered by pinyin: 北京 (B) comes before 上海 (S), whatever the order they were
        // added in.
        assertEquals(listOf("北京", "上海"), list.names())
        assertEquals("B", list.row(0).findViewById<TextView>(R.id.tv_word).text.toString())
        // The second row starts a new letter group, so its letter stays visible too.
        assertEquals(View.VISIBLE, list.row(1).findViewById<TextView>(R.id.tv_word).visibility)
        // Position 1 of the index list shows the header S.
        assertEquals("S", picker.findViewById<ListView>(R.id.index_list).let { it.adapter.getView(1, null, it) }
            .findViewById<TextView>(R.id.tv_header_word).text.toString())

        // Typing 上 filters the list down to 上海.
        picker.findViewById<EditText>(R.id.uiSearchTopBarSearchHint).setText("上")
        val filtered = picker.findViewById<ListView>(R.id.lv)
        assertEquals(listOf("上海"), filtered.names())
        // Clicking the only row saves the area and the server's address as the choice, sets the
        // areaCode flag, starts HomeActivity and finishes the picker.
        filtered.performItemClick(filtered.row(0), 0, 0)

        val choice = JSONObject(MmkvUtils.getString("choice", "", "stationChoice"))
        assertEquals("08616", choice.getString("areaCode"))
        assertEquals(cloud.url(), choice.getString("scpDomain"))
        assertTrue(MmkvUtils.getBoolean("areaCode", false))
        assertEquals(HomeActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun pullingTheListDownRefreshesItFromTheCloud() {
        // Agreement is stored beforehand so the privacy panel does not cover the list.
        MmkvUtils.put("privacyAgreement", true)
        val picker = open(SectionedListActivity::class.java)
        val list = picker.findViewById<ListView>(R.id.lv)
        waitFor("the area list") { list.adapter.count == 2 }
        // This area is added after the first load, so only a refresh can bring the count to 3.
        cloud.addArea(cloud.url(), "08623", "重庆", "0")

        val t = SystemClock.uptimeMillis()
        // A downward drag from y 10 to y 400 over 100 ms, starting at the top of the list,
        // triggers the refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 400f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, 400f, 0))
        waitFor("the refreshed list") { list.adapter.count == 3 }
        // 重庆 is grouped under C, not under the Z of its first reading
        assertEquals(listOf("北京", "重庆", "上海"), list.names())
    }

    @Test
    fun withoutTheCloudTheSavedOrBuiltInAreasAreShown() {
        MmkvUtils.put("privacyAgreement", true)
        // With the server gone before the picker opens, the list falls back to the 34 built-in
        // areas.
        cloud.stop()
        val picker = open(SectionedListActivity::class.java)
        val list = picker.findViewById<ListView>(R.id.lv)
        waitFor("the built-in list") { list.adapter.count == 34 }
    }

    @Test
    fun aPrivacyLinkAsksAboutTheNetworkFirstThenOpensThePolicy() {
        // A saved choice gives the policy link the server address to build the page address from.
        MmkvUtils.put("choice", JSONObject().put("scpDomain", cloud.url()).put("areaCode", "08616")
            .put("areaName", "上海").toString(), "stationChoice")
        val picker = open(SectionedListActivity::class.java)
        val text = picker.findViewById<TextView>(R.id.dialog_tv_content_third)
        val spans = (text.text as android.text.Spanned).getSpans(0, text.text.length, android.text.style.ClickableSpan::class.java)
        // The last span opens the network dialog first, and "url" already holds the policy page
        // address.
        spans.last().onClick(text)
        waitFor("the network dialog") { picker.findViewById<View>(R.id.networkDialog).visibility == View.VISIBLE }
        assertEquals(cloud.url() + "/privacy/policy.html", MmkvUtils.getString("url"))

        // Confirming the network starts PrivacyDetailActivity. That activity is built from the
        // started intent, shows the privacy_policy title and loads the same address in its
        // WebView.
        picker.findViewById<View>(R.id.network_btn_sure).performClick()
        val detail = shadowOf(picker).nextStartedActivity
        assertEquals(PrivacyDetailActivity::class.java.name, detail.component!!.className)
        val page = Robolectric.buildActivity(PrivacyDetailActivity::class.java, detail).setup().also { opened += it }.get()
        assertEquals(app.getString(R.string.privacy_policy), page.findViewById<TextView>(R.id.Title).text.toString())
        assertEquals(cloud.url() + "/privacy/policy.html", shadowOf(page.findViewById<android.webkit.WebView>(R.id.web)).lastLoadedUrl)

        cloud.stop()
        // With the server stopped, the first span cannot get the server info and shows the
        // fail_to_get_server_info toast.
        spans.first().onClick(text)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.fail_to_get_server_info), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theCloudAddressSetHereLeadsHome() {
        MmkvUtils.put("privacyAgreement", true)
        val picker = open(SectionedListActivity::class.java)
        picker.findViewById<View>(R.id.cloudPlatformAddressSetting).performClick()
        val request = shadowOf(picker).nextStartedActivityForResult
        // The setting screen is started for a result with request code 1008, and the activity is
        // built from that same intent.
        assertEquals(1008, request.requestCode)
        val setting = Robolectric.buildActivity(AddressSettingActivity::class.java, request.intent).setup().also { opened += it }.get()
        val edit = setting.findViewById<EditText>(R.id.uiAddressEditHint)

        // An empty address is rejected with url_format_error and the setting screen stays open.
        edit.setText("")
        setting.findViewById<View>(R.id.address_btn).performClick()
        assertEquals(app.getString(R.string.url_format_error), ShadowToast.getTextOfLatestToast())
        assertTrue(!setting.isFinishing)

        edit.setText(cloud.url())
        setting.findViewById<View>(R.id.address_btn).performClick()
        assertTrue(setting.isFinishing)
        assertEquals(cloud.url(), MmkvUtils.getString("cloudPlatformAddress"))
        // The setting's result code and intent are handed to the picker by hand; on that result
        // the picker starts HomeActivity.
        shadowOf(picker).receiveResult(request.intent, shadowOf(setting).resultCode, shadowOf(setting).resultIntent)
        assertEquals(HomeActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
    }
}
