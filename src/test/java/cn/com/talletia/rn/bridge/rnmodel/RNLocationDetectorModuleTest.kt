/*
 * Exercises the location module registered as RNLocationDetector under Robolectric's
 * LocationManager shadow. One test grants fine location and starts the listener. It feeds one GPS
 * fix and one network fix through the shadow and idles the main looper so the callbacks run, then
 * reads each provider's fix back and checks mock detection. Another test shows that without the
 * permission neither listening nor mock detection succeeds. The country-code tests use a geocoder
 * shadow that answers CN inside a latitude/longitude box, and the default geocoder shadow to reach
 * the no-result, out-of-range and no-geocoder rejections.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGeocoder
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RNLocationDetectorModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Builds a fix stamped with the current time. Tests shift time to order two fixes and set
     * isMock to mark one as coming from a mock provider.
     */
    private fun fix(provider: String, lat: Double, lng: Double, mock: Boolean = false) = Location(provider).apply {
        latitude = lat
        longitude = lng
        time = System.currentTimeMillis()
        isMock = mock
    }

    private fun PromiseImpl.map(): ReadableMap = value as ReadableMap

    @Test
    fun listensAndAnswersTheLastFixOfEachProvider() {
        // Both the permission and the enabled location setting are in place before the module is
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(true)
        val location: RNLocationDetectorModule = RnTestHost().module("RNLocationDetector")

        assertEquals(true, PromiseImpl().also { location.isLocationEnabled(it) }.value)
        assertTrue(PromiseImpl().also { location.startListener(it) }.map().getBoolean("startListenerSuccess"))
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.23, 121.47))
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.9, 116.4))
        // Simulated fixes reach listeners through the main looper, and idling it runs those queued
        // callbacks before the reads below.
        shadowOf(Looper.getMainLooper()).idle()

        // getLocation answers a map keyed by the provider name asked for, e.g. "gps" holding
        // latitude 31.23, compared with a 1e-9 tolerance.
        val gps = PromiseImpl().also { location.getLocation("gps", it) }.map().getMap("gps")!!
        assertEquals(31.23, gps.getDouble("latitude"), 1e-9)
        assertFalse(gps.getBoolean("isFromMockProvider"))
        val network = PromiseImpl().also { location.getLocation("network", it) }.map().getMap("network")!!
        assertEquals(116.4, network.getDouble("longitude"), 1e-9)
        // an unknown provider answers an empty map
        assertFalse(PromiseImpl().also { location.getLocation("", it) }.map().keySetIterator().hasNextKey())

        // the newer of the two last known fixes decides whether the location is mocked
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.0, 2.0))
        // The network fix is 1000 ms newer and flagged mock. With maxNumAge at 60 000 ms both
        // fixes count, and the newer, mocked one makes the answer true.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            fix(LocationManager.NETWORK_PROVIDER, 1.0, 2.0, mock = true).apply { time += 1000 })
        val options = Arguments.createMap().apply { putInt("maxNumAge", 60_000) }
        assertTrue(PromiseImpl().also { location.isMockLocation(options, it) }.map().getBoolean("isMockLocation"))
        // without maxNumAge, the fixes of the last 5 s decide
        assertTrue(PromiseImpl().also { location.isMockLocation(Arguments.createMap(), it) }.map().getBoolean("isMockLocation"))

        // Stopping resolves a map whose stopListenerSuccess is true after the listener was
        // started.
        assertTrue(PromiseImpl().also { location.stopListener(it) }.map().getBoolean("stopListenerSuccess"))
    }

    @Test
    fun withoutPermissionNothingIsListenedTo() {
        val location: RNLocationDetectorModule = RnTestHost().module("RNLocationDetector")
        // No permission is granted in this test, so startListener reports false instead of
        // rejecting.
        assertFalse(PromiseImpl().also { location.startListener(it) }.map().getBoolean("startListenerSuccess"))
        // A null options map is accepted, and the test expects false.
        assertFalse(PromiseImpl().also { location.isMockLocation(null, it) }.map().getBoolean("isMockLocation"))
    }

    /** The phone's geocoder backend for one test: a point inside the box of China is CN. */
    @Implements(Geocoder::class)
    class BoxGeocoder {
        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }

        /**
         * Shanghai at 31.23, 121.47 lies inside 18–54 and 73–135 and gets one Address with code
         * CN. The point 0.0, -30.0 lies outside and gets an empty list.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            if (latitude in 18.0..54.0 && longitude in 73.0..135.0) listOf(Address(Locale.CHINA).apply { countryCode = "CN" })
            else emptyList()
    }

    @Test
    @Config(shadows = [BoxGeocoder::class])
    fun countryCodeOfAPoint() {
        val location: RNLocationDetectorModule = RnTestHost().module("RNLocationDetector")
        val shanghai = PromiseImpl().also { location.getCountryCode(31.23, 121.47, it) }
        // The answer arrives asynchronously here, so the test waits up to 30 s before reading
        // value.
        assertTrue(shanghai.await(30_000))
        assertEquals("CN", shanghai.value)
        val atSea = PromiseImpl().also { location.getCountryCode(0.0, -30.0, it) }
        assertTrue(atSea.await(30_000))
        // An empty address list rejects with NO_COUNTRY_FOUND rather than resolving an empty code.
        assertEquals("NO_COUNTRY_FOUND", atSea.code)
    }

    @Test
    fun countryCodeRejectsWhenTheGeocoderHasNoAnswer() {
        val location: RNLocationDetectorModule = RnTestHost().module("RNLocationDetector")
        // Without the box shadow, the default geocoder shadow returns no address for this point.
        val none = PromiseImpl().also { location.getCountryCode(31.23, 121.47, it) }
        assertTrue(none.await(30_000))
        assertEquals("NO_COUNTRY_FOUND", none.code)
        // Latitude 123 lies outside ±90, and the test expects that failure to surface as
        // UNKNOWN_ERROR.
        val outOfRange = PromiseImpl().also { location.getCountryCode(123.0, 121.47, it) }
        assertTrue(outOfRange.await(30_000))
        assertEquals("UNKNOWN_ERROR", outOfRange.code)
        // With no geocoder present the rejection is already there when the call returns, so it is
        // not awaited. The flag is set back to present afterwards.
        ShadowGeocoder.setIsPresent(false)
        assertEquals("GEOCODER_NOT_AVAILABLE", PromiseImpl().also { location.getCountryCode(1.0, 1.0, it) }.code)
        ShadowGeocoder.setIsPresent(true)
    }
}
