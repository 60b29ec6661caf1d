/*
 * Tests the settings module as JS sees it. Values written through its setters, or straight into
 * MMKV, are read back through its getters. Some getters wrap the value in a map whose code 1000
 * means success; others answer bare numbers or booleans. The screen-opening methods need the
 * host's current activity. With one they start the system app-details screen or the RN service
 * activity carrying a JSON parameter; without one they reject with 1001.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.app.Activity
import android.provider.Settings
import cn.com.talletia.android.util.MmkvUtils
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RNSettingManagerTest {

    private fun PromiseImpl.map(): ReadableMap = value as ReadableMap

    @Test
    fun settingsAndFlagsAsJsReadsThem() {
        val settings: RNSettingManager = RnTestHost().module("RNSettingManager")
        settings.setWifiAutoDownload(true)
        assertEquals(true, PromiseImpl().also { settings.getWifiAutoDownload(it) }.value)

        // The keys are written straight to MMKV, which ties the getters to these exact key names
        // and value types.
        MmkvUtils.put("setting_map_type", 2)
        MmkvUtils.put("setting_offline_mode", true)
        val mapType = PromiseImpl().also { settings.getMapType(it) }.map()
        assertEquals(1000, mapType.getInt("code"))
        assertEquals(2, mapType.getInt("data"))
        // These two getters answer booleans as 1 or 0: offline mode was stored true and gives 1,
        // while auto-load image was never set and gives 0.
        assertEquals(1, PromiseImpl().also { settings.isOfflineMode(it) }.value)
        assertEquals(0, PromiseImpl().also { settings.isAutoLoadImage(it) }.value)
        assertEquals(false, PromiseImpl().also { settings.getUserLocationSwitch(it) }.map().getBoolean("data"))

        // the account-quit flag is read once
        settings.setAccountQuitFlag(true, "kicked")
        // The first read answers true and clears the flag, and the second answers false. The quit
        // code saved with it is reset to an empty string, not removed, since the default "none"
        // does not come back.
        assertEquals(true, PromiseImpl().also { settings.getAccountQuitFlag(it) }.value)
        assertEquals(false, PromiseImpl().also { settings.getAccountQuitFlag(it) }.value)
        assertEquals("", MmkvUtils.getString("accountQuitCode", "none"))
    }

    @Test
    fun opensTheSettingScreensThroughTheSettingService() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val settings: RNSettingManager = RnTestHost(activity).module("RNSettingManager")

        val general = PromiseImpl().also { settings.openGeneralSetting(it) }
        assertEquals(1000, general.map().getInt("code"))
        val settingsIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsIntent.action)
        assertEquals("package:" + activity.packageName, settingsIntent.dataString)

        val report = PromiseImpl().also { settings.openFaultReport(null, it) }
        assertEquals(1000, report.map().getInt("code"))
        // The main looper is idled so that any start posted to it has happened before the intent
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val feedback = shadowOf(activity).nextStartedActivity
        assertEquals("cn.com.talletia.rn.RNServiceActivity", feedback.component!!.className)
        assertTrue(feedback.getStringExtra("rn_param")!!.contains("\"appId\":\"A03448\""))
        controller.pause().stop().destroy()

    }

    @Test
    fun rejectsWhenNoScreenIsOpen() {
        val settings: RNSettingManager = RnTestHost().module("RNSettingManager")
        // The host has no activity here, and the test expects a rejection with 1001 as soon as the
        // call returns.
        val promise = PromiseImpl().also { settings.openGeneralSetting(it) }
        assertTrue(promise.isRejected)
        assertEquals("1001", promise.code)
    }
}
