/*
 * Drives SystemSettingsModule as JS would, through an RnTestHost, and checks its Wi-Fi and
 * location answers against Robolectric's shadowed WifiManager and LocationManager. Each call gets
 * a fresh PromiseImpl that is read straight afterwards, so the shadow state set just before a call
 * decides its answer. With an activity, openLocationService starts the settings screen for a
 * result and settles only when that result comes back. Without one, the screens start from the
 * application and the promise is answered at once.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.provider.Settings
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemSettingsModuleTest {
    /**
     * Shared application whose system services the tests switch on and off through their shadows.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun turnsWifiOnAndOpensTheLocationSettingsUntilLocationIsOn() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val host = RnTestHost(activity)
        val settings: SystemSettingsModule = host.module("SystemSettingsModule")
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Wi-Fi starts off, so the later true answers can only come from openWiFi.
        wifi.isWifiEnabled = false
        assertEquals(false, PromiseImpl().also { settings.isWifiOpened(it) }.value)
        // Granted before openWiFi; the last test shows that without it the call answers false.
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE)
        assertEquals(true, PromiseImpl().also { settings.openWiFi(it) }.value)
        assertEquals(true, PromiseImpl().also { settings.isWifiOpened(it) }.value)

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers off, location counts as off; turning on GPS alone later is enough
        // for true.
        assertEquals(false, PromiseImpl().also { settings.isLocServiceEnable(it) }.value)
        val open = PromiseImpl().also { settings.openLocationService(it) }
        // The promise stays pending while the settings screen is open.
        assertFalse(open.isSettled)
        // Its request code is what the host must pass back to reach the module's result handler.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_SETTINGS, request.intent.action)
        // the user turns location on and comes back
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Even a cancelled result settles the promise with true, so the answer comes from reading
        // the location state again, not from the result code.
        host.context.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(true, open.value)

        settings.startWifiActivity()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        controller.pause().stop().destroy()
    }

    @Test
    fun withoutAnActivityTheSettingsOpenInANewTaskAndTheCallerIsAnswered() {
        val settings: SystemSettingsModule = RnTestHost().module("SystemSettingsModule")
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(false, PromiseImpl().also { settings.openLocationService(it) }.value)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        settings.startWifiActivity()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun wifiStaysOffWithoutThePermission() {
        val settings: SystemSettingsModule = RnTestHost().module("SystemSettingsModule")
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        assertEquals(false, PromiseImpl().also { settings.openWiFi(it) }.value)
    }
}
