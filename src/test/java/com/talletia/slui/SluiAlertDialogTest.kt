/*
 * Drives the AlertDialog and AlertDialog2 builders under Robolectric and reads the views they
 * inflate by id. The tests cover the bold spans in the message, which buttons, divider and panel
 * are visible or gone, and the button code handed to a click listener. They also cover a list of
 * Wi-Fi scan results drawn as rows with a left icon. Each builder chain ends in create(); most
 * tests then call show(), but the span-only test reads the message right after create().
 */
package com.talletia.slui

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.graphics.Typeface
import android.net.wifi.ScanResult
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SluiAlertDialogTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun builderShowsBoldMessageAndReportsTheButton() {
        val pressed = mutableListOf<Int>()
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Privacy")
            .setMessage("Read the terms first", "terms")
            .setPositiveButton("Agree") { d, which -> pressed += which; d.dismiss() }
            .create()
        dialog.show()
        val message = dialog.findViewById<TextView>(R.id.alert_message)!!
        // single() fails unless exactly one StyleSpan is on the message, so the one bold string
        // "terms" must give exactly one bold range.
        val span = (message.text as Spanned).getSpans(0, message.text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, span.style)
        // "terms" starts at 9 in "Read the terms first": "Read " takes 0 to 4 and "the " takes 5
        // to 8.
        assertEquals(9, (message.text as Spanned).getSpanStart(span))
        // With only a positive button set, the cancel button and the divider must both be gone.
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.cancel_action)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.divider)!!.visibility)
        // The click must reach the listener with BUTTON_POSITIVE; the listener records that code
        // and dismisses the dialog, which the last check sees.
        dialog.findViewById<Button>(R.id.ok_action)!!.performClick()
        assertEquals(listOf(DialogInterface.BUTTON_POSITIVE), pressed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun iconListShowsNetworksAndReportsTheRow() {
        // Levels of -40 and -95 give one strong and one weak network; the rows must keep list
        // order, home first and guest second.
        val strong = ScanResult().apply { SSID = "home"; level = -40 }
        val weak = ScanResult().apply { SSID = "guest"; level = -95 }
        var picked = -1
        val dialog = AlertDialog.Builder(activity).setIconArrayAdapter(listOf(strong, weak)) { _, which -> picked = which }.create()
        dialog.show()
        val list = dialog.findViewById<ListView>(android.R.id.list)!!
        // A ListView makes no child views until it is laid out; populateItems asks the adapter for
        // each row so getChildAt returns them.
        shadowOf(list).populateItems()
        val row = list.getChildAt(0) as TextView
        assertEquals("home", row.text.toString())
        assertEquals("guest", (list.getChildAt(1) as TextView).text.toString())
        // compoundDrawables[0] is the left drawable, so the row must carry an icon there besides
        // its SSID text.
        assertNotNull(row.compoundDrawables[0])
        // Clicking the second row must hand its position, 1, to the listener as which.
        shadowOf(list).performItemClick(1)
        assertEquals(1, picked)
    }

    @Test
    fun alertDialog2HasANeutralButton() {
        var which = 0
        val dialog = AlertDialog2.Builder(activity).setMessage("Update now?")
            .setNeutralButton("Later") { _, w -> which = w }
            .setPositiveButton("Yes", null).create()
        dialog.show()
        // The neutral button reports BUTTON_NEUTRAL, and cancel stays hidden because no negative
        // button was set.
        dialog.findViewById<Button>(R.id.neutral_action)!!.performClick()
        assertEquals(DialogInterface.BUTTON_NEUTRAL, which)
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.cancel_action)!!.visibility)
    }

    @Test
    fun laterBoldStringsAreBoldWithoutAFirstOne() {
        // The first bold string is empty yet the later ones still get spans: "terms" at 9 and
        // "policy" at 23 in "Read the terms and the policy".
        val dialog = AlertDialog.Builder(activity).setMessage("Read the terms and the policy", "", "terms", "policy").create()
        val text = dialog.findViewById<TextView>(R.id.alert_message)!!.text as Spanned
        // Starts are sorted so the check does not depend on the order getSpans returns the spans
        // in.
        assertEquals(listOf(9, 23), text.getSpans(0, text.length, StyleSpan::class.java).map { text.getSpanStart(it) }.sorted())
    }

    @Test
    fun alertDialog2ShowsALoneNeutralButton() {
        val dialog = AlertDialog2.Builder(activity).setMessage("Update now?").setNeutralButton("Later", null).create()
        dialog.show()
        // A neutral button with no positive or negative one must still leave the whole button
        // panel visible.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.buttonPanel)!!.visibility)
    }
}
