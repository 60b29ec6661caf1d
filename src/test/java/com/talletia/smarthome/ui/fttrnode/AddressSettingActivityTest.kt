/*
 * Exercises AddressSettingActivity: a certificate choice that appears only after five taps on the
 * prompt, the address field's clear icon, and the refusal of an address with Chinese characters.
 * open keeps every controller in opened so close can pause, stop and destroy each activity after
 * the test. That includes the second activity opened to read back the saved choice.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import cn.com.talletia.android.util.MmkvUtils
import com.talletia.mifavor.drawn
import com.talletia.smarthome.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddressSettingActivityTest {

    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * The controller is recorded before get returns the activity, so even activities the test only
     * inspects are torn down.
     */
    private fun open(): AddressSettingActivity =
        Robolectric.buildActivity(
            AddressSettingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), AddressSettingActivity::class.java)
        ).setup().also { opened += it }.get()

    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    @Test
    fun fiveTapsShowTheCertificateChoiceAndTheSelfSignedOneIsKept() {
        val activity = open()
        val prompt = activity.findViewById<View>(R.id.confirmPrompt)
        // Four taps leave signatureLayout GONE and the fifth makes it VISIBLE, so the threshold is
        // exactly five.
        repeat(4) { prompt.performClick() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signatureLayout).visibility)
        prompt.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signatureLayout).visibility)

        activity.findViewById<RadioButton>(R.id.selfSignatureBtn).isChecked = true
        activity.findViewById<EditText>(R.id.uiAddressEditHint).setText("https://127.0.0.1:8443")
        activity.findViewById<View>(R.id.address_btn).performClick()
        // Choosing self-signed is stored as "1" both under signatureChoice and as certificateType
        // in the choice JSON of the stationChoice store.
        assertEquals("1", MmkvUtils.getString("signatureChoice"))
        assertEquals("1", JSONObject(MmkvUtils.getString("choice", "", "stationChoice")).getString("certificateType"))
        // the next visit starts on the self-signed choice
        assertTrue(open().findViewById<RadioButton>(R.id.selfSignatureBtn).isChecked)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAddressFieldShowsItsClearIconOnceItHasTextAndATapOnItClearsIt() {
        val field = open().findViewById<EditText>(R.id.uiAddressEditHint)
        field.requestFocus()
        // Emptying first makes the following setText a change from no text to some text.
        field.setText("")
        field.setText("https://127.0.0.1:8443")
        val icon = field.context.getColor(R.color.service_shortcut_gray)
        // x is the middle of the right compound-drawable area, between width minus
        // totalPaddingRight and width minus paddingRight. For example, width 300,
        // totalPaddingRight 60 and paddingRight 12 give 240 + 24 = 264.
        val x = field.width - field.totalPaddingRight + (field.totalPaddingRight - field.paddingRight) / 2
        val y = field.height / 2
        val pixel = { drawn(field).getPixel(x, y) }
        // With text present, the pixel at that spot must be the service_shortcut_gray colour of
        // the icon.
        assertEquals(icon, pixel())
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point and time form a tap on the icon. After it the text is
        // empty and the icon's colour is gone from that pixel.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
        assertEquals("", field.text.toString())
        assertNotEquals(icon, pixel())
    }

    @Test
    fun refusesAnAddressWithChineseCharacters() {
        val activity = open()
        activity.findViewById<EditText>(R.id.uiAddressEditHint).setText("http://云平台.example.com")
        activity.findViewById<View>(R.id.address_btn).performClick()
        // The activity stays open and cloudPlatformAddress remains empty, so nothing was saved.
        assertFalse(activity.isFinishing)
        assertEquals("", MmkvUtils.getString("cloudPlatformAddress"))
    }
}
