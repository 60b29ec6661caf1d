/*
 * Calls the small native modules of SLIJKPackage the way JS does, each taken by its registered
 * name from a fresh RnTestHost, and reads their answers from PromiseImpl values or the first
 * CallbackImpl argument. Android state is set up first through platform APIs or Robolectric
 * shadows: audio mode, system settings, a sticky battery broadcast, notifications and a fake
 * accelerometer. The key-value store is checked per device id. Sensor readings are checked as JS
 * calls recorded by the host's catalyst instance.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.SystemClock
import android.provider.Settings
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.rn.bridge.rnmodel.RnTestHost
import cn.com.talletia.rn.bridge.rnpackage.sl.SLSystemModule
import com.facebook.react.bridge.CallbackImpl
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import lib.zte.homecare.ZTEHomecareSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The small modules that SLIJKPackage registers, called as JS calls them. */
@RunWith(RobolectricTestRunner::class)
class SLIJKPackageModulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun systemStateAsJsReadsIt() {
        val system: SLSystemModule = RnTestHost().module("SLSystemModule")
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_COMMUNICATION
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, PromiseImpl().also { system.getMicrophoneState(it) }.value)

        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // The auto-rotate setting comes back as stored: 1 in, 1 out.
        assertEquals(1, CallbackImpl().also { system.getRotation(it) }.args!![0])

        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 200))
        // Level over scale as a whole percentage: 57 * 100 / 200 = 28.5, reported as 28.
        assertEquals(28, CallbackImpl().also { system.getBatteryPercentage(it) }.args!![0])

        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.notify(7, Notification.Builder(app, "alarm").setSmallIcon(android.R.drawable.ic_dialog_alert).build())
        notifications.notify(8, Notification.Builder(app, "alarm").setSmallIcon(android.R.drawable.ic_dialog_alert).build())
        assertEquals(true, PromiseImpl().also { system.cancelMessage(7, it) }.value)
        assertEquals(listOf(8), notifications.activeNotifications.map { it.id })

        // without an activity there is no navigation bar, without Wi-Fi no camera network
        assertEquals(0, CallbackImpl().also { system.checkNavigationBars(it) }.args!![0])
        val net = CallbackImpl().also { system.checkCameraNet(it) }
        // The network check answers later, so the callback is awaited for up to 30 s before its
        // value is read.
        assertTrue(net.await(30_000))
        assertEquals(0, net.args!![0])
    }

    @Test
    fun keyValueStoreOfTheCurrentDevice() {
        val store: MMKVModule = RnTestHost().module("MMKVModule")
        store.setStr("k", "lost")
        // Before any device id is set, writes are lost and reads give the empty default.
        assertEquals("", store.getStr("k"))

        store.setDevId("42")
        store.setStr("k", "v")
        store.setStr("other", "w")
        assertEquals("v", store.getStr("k"))
        // The store for device 42 is the MMKV instance named camera-42, which MmkvUtils can read
        // directly.
        assertEquals("v", MmkvUtils.getString("k", "", "camera-42"))
        store.remove("k")
        assertEquals("", store.getStr("k"))
        store.setDevId("43")
        // Each device id has its own store: 43 does not see what 42 wrote.
        assertEquals("", store.getStr("other"))
        store.setDevId("42")
        store.clearAll()
        // clearAll empties the store of the current device, here 42 again.
        assertEquals("", store.getStr("other"))
    }

    @Test
    fun tokenGoesToTheCloudSdk() {
        val business: FmBusinessModule = RnTestHost().module("FmBusinessModule")
        business.setToken("token-from-js")
        assertEquals("token-from-js", ZTEHomecareSDK.getAccessToken())
    }

    @Test
    fun accelerometerReadingsReachJs() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor is registered before the host exists, so the module finds it when asked.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val host = RnTestHost()
        val accelerometer: RNSensor = host.module("RNSensorsAccelerometer")
        assertTrue(PromiseImpl().also { accelerometer.isAvailable(it) }.isResolved)
        // With a 100 ms interval, the event 10 ms after the first is dropped and the one 200 ms
        // after it passes.
        accelerometer.setUpdateInterval(100)
        accelerometer.startUpdates()

        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        fun send(x: Float, atNs: Long) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, 0f, 9.8f)).setTimestamp(atNs).build())
        val t = SystemClock.elapsedRealtimeNanos()
        send(1f, t)
        send(2f, t + 10_000_000)   // inside the update interval: dropped
        send(3f, t + 200_000_000)
        accelerometer.stopUpdates()
        // Sent after stopUpdates, so it must not reach JS.
        send(4f, t + 400_000_000)

        // Each reading is a recorded JS call whose first argument is the module name and whose
        // second is the map of axis values.
        val readings = host.context.catalystInstance.jsCalls.filter { it.args[0] == "RNSensorsAccelerometer" }
        assertEquals(listOf(1.0, 3.0), readings.map { (it.args[1] as ReadableMap).getDouble("x") })
    }

    @Test
    fun withoutAnAccelerometerJsIsToldItIsNotAvailable() {
        val accelerometer: RNSensor = RnTestHost().module("RNSensorsAccelerometer")
        val promise = PromiseImpl().also { accelerometer.isAvailable(it) }
        assertTrue(promise.isRejected)
        // With no accelerometer the promise is rejected, and its message names the module.
        assertEquals("RNSensorsAccelerometer is not available", promise.message)
    }
}
