/*
 * Robolectric tests for the custom preference classes on both the androidx and the framework
 * preference stacks. Two small fragments build their screens in code, one with a status row and
 * two switch rows and one with two plain rows, and a themed AppCompat activity hosts them. Each
 * test adds a fragment or builds a preference directly, forces measure and layout so the rows
 * exist as child views, finds rows by their title text, and checks status text, indicator
 * visibility, divider offsets and whether clicking a switch toggles it.
 */
package com.talletia.mifavor

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.talletia.extres.R
import com.talletia.mifavor.androidx.preference.DividerDecoration
import com.talletia.mifavor.androidx.preference.PreferenceFragment
import com.talletia.mifavor.androidx.preference.PreferenceFragmentCompat
import com.talletia.mifavor.androidx.preference.PreferenceZTEX
import com.talletia.mifavor.androidx.preference.SwitchPreferenceZTE
import com.talletia.mifavor.preference.PreferenceZTE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The guest switch gets a click listener that returns true; the test expects that switch not to
 * toggle when its row is clicked, while the auto switch, which has no listener, does.
 */
class SettingsCompat : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        screen.addPreference(PreferenceZTEX(requireContext(), null).apply { key = "wifi"; title = "Wi-Fi"; setStatus("Home") })
        screen.addPreference(SwitchPreferenceZTE(requireContext()).apply { key = "auto"; title = "Auto update" })
        screen.addPreference(SwitchPreferenceZTE(requireContext()).apply {
            key = "guest"; title = "Guest network"; onPreferenceClickListener = Preference.OnPreferenceClickListener { true }
        })
        // Assigning the screen is what makes the fragment bind these preferences to its list.
        preferenceScreen = screen
    }
}

/**
 * Framework-stack counterpart; the activity serves as context because this fragment has no
 * requireContext.
 */
class SettingsFragment : PreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(activity)
        screen.addPreference(PreferenceZTEX(activity, null).apply { title = "One" })
        screen.addPreference(PreferenceZTEX(activity, null).apply { title = "Two" })
        preferenceScreen = screen
    }
}

/**
 * The theme is set before super.onCreate so every view inflated afterwards, including the
 * fragments' rows, takes its attributes from it.
 */
class ThemedCompatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_MFV_Light)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MifavorPreferencesTest {

    /**
     * Only rows currently attached as children are searched, so the list must be laid out first;
     * first throws NoSuchElementException when no row carries that title.
     */
    private fun rowOf(list: RecyclerView, title: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.title)?.text == title }

    @Test
    fun compatScreenShowsStatusAndEntranceSwitchesDoNotToggle() {
        val activity = Robolectric.buildActivity(ThemedCompatActivity::class.java).setup().get()
        val fragment = SettingsCompat()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.listView
        assertTrue(list is com.talletia.mifavor.androidx.widget.RecyclerView)
        // Without an explicit measure and layout pass the list has no child rows yet for rowOf to
        // find.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)

        val wifiRow = rowOf(list, "Wi-Fi")
        assertEquals("Home", wifiRow.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(View.VISIBLE, wifiRow.findViewById<TextView>(R.id.status).visibility)
        val wifi = fragment.findPreference<PreferenceZTEX>("wifi")!!
        // The assertion reads the row view found before this call, so the change must reach the
        // view already bound, not only a later rebind.
        wifi.showIndicator(false)
        assertEquals(View.GONE, wifiRow.findViewById<View>(R.id.indicator).visibility)

        val auto = fragment.findPreference<SwitchPreferenceZTE>("auto")!!
        val guest = fragment.findPreference<SwitchPreferenceZTE>("guest")!!
        // Clicking the rows, instead of calling setChecked, goes through each preference's own
        // click handling, where the listener decides whether the switch toggles.
        rowOf(list, "Auto update").performClick()
        rowOf(list, "Guest network").performClick()
        assertTrue(auto.isChecked)
        // The guest switch stays off because its listener returned true, and its row shows the
        // entrance indicator instead.
        assertFalse(guest.isChecked)
        assertEquals(View.VISIBLE, rowOf(list, "Guest network").findViewById<View>(R.id.entrance_indicator).visibility)
    }

    @Test
    fun frameworkFragmentDrawsItsDividerBetweenRows() {
        val activity = Robolectric.buildActivity(ThemedCompatActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.listView
        val decoration = fragment.dividerDecoration
        // Set before layout, so the offsets read below use a height of 3.
        decoration.setDividerHeight(3)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val offsets = Rect()
        // For a row the bottom offset equals the divider height, 3 here.
        decoration.getItemOffsets(offsets, list.getChildAt(0), list, RecyclerView.State())
        assertEquals(3, offsets.bottom)
        // Checks that the decoration is actually attached to the list and not just held by the
        // fragment.
        assertTrue((0 until list.itemDecorationCount).any { list.getItemDecorationAt(it) is DividerDecoration })
    }

    @Test
    fun frameworkPreferenceShowsStatusInItsWidgetFrame() {
        // The activity is only created, not set up; the theme is applied to it directly before any
        // row is inflated.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        activity.setTheme(R.style.Theme_MFV_Light)
        val pref = PreferenceZTE(activity, null)
        pref.setStatus("Off")
        // A null convert view makes the preference inflate a new row; the second getView passes
        // that row back so it is rebound in place, which keeps the status and indicator views read
        // here valid.
        val row = pref.getView(null, FrameLayout(activity))
        val status = row.findViewById<TextView>(R.id.status)
        assertEquals("Off", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        pref.showIndicator(false)
        // An empty status is expected to hide the status view altogether.
        pref.setStatus("")
        pref.getView(row, FrameLayout(activity))
        assertEquals(View.GONE, status.visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.indicator).visibility)

        val entrance = com.talletia.mifavor.preference.SwitchPreferenceZTE(activity)
        entrance.onPreferenceClickListener = android.preference.Preference.OnPreferenceClickListener { true }
        // onClick is called directly: with a listener returning true the switch stays off, while
        // the plain switch below turns on.
        entrance.onClick()
        assertFalse(entrance.isChecked)
        val plain = com.talletia.mifavor.preference.SwitchPreferenceZTE(activity)
        plain.onClick()
        assertTrue(plain.isChecked)
    }
}
