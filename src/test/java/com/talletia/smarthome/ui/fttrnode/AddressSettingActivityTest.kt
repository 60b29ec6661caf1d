package com.talletia.smarthome.ui.fttrnode

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import cn.com.talletia.android.util.MmkvUtils
import com.talletia.smarthome.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddressSettingActivityTest {

    private val opened = mutableListOf<ActivityController<*>>()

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
        repeat(4) { prompt.performClick() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signatureLayout).visibility)
        prompt.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signatureLayout).visibility)

        activity.findViewById<RadioButton>(R.id.selfSignatureBtn).isChecked = true
        activity.findViewById<EditText>(R.id.uiAddressEditHint).setText("https://127.0.0.1:8443")
        activity.findViewById<View>(R.id.address_btn).performClick()
        assertEquals("1", MmkvUtils.getString("signatureChoice"))
        assertEquals("1", JSONObject(MmkvUtils.getString("choice", "", "stationChoice")).getString("certificateType"))
        // the next visit starts on the self-signed choice
        assertTrue(open().findViewById<RadioButton>(R.id.selfSignatureBtn).isChecked)
    }

    @Test
    fun refusesAnAddressWithChineseCharacters() {
        val activity = open()
        activity.findViewById<EditText>(R.id.uiAddressEditHint).setText("http://云平台.example.com")
        activity.findViewById<View>(R.id.address_btn).performClick()
        assertFalse(activity.isFinishing)
        assertEquals("", MmkvUtils.getString("cloudPlatformAddress"))
    }
}
