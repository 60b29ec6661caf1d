/*
 * Checks three CommonUiUtils helpers under Robolectric against a plain Activity. The first covers
 * the status-bar flags and colour that fullScreen and setLightStatusbar leave on the window's
 * decor view. The second covers the gravity and width that initDialogWindow gives a dialog window,
 * and the third the intent that goToActivityWithFinish starts. Each result is read straight from
 * the window, its layout attributes or the activity's shadow, so nothing has to be drawn.
 */
package com.talletia.slui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommonUiUtilsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, already
     * created, started and resumed by setup().
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun fullScreenLaysOutUnderATransparentStatusBar() {
        // The light flag is set before fullScreen, so the assertion on it below shows that
        // fullScreen keeps that bit rather than overwriting the visibility value.
        CommonUiUtils.setLightStatusbar(activity, true)
        CommonUiUtils.fullScreen(activity)
        val flags = activity.window.decorView.systemUiVisibility
        // Each flag is checked by masking, so other bits in the visibility value cannot make the
        // test fail.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, flags and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // Turning light mode off must clear that one bit; masking then gives 0.
        CommonUiUtils.setLightStatusbar(activity, false)
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    @Test
    fun dialogWindowSitsAtTheBottomFullWidth() {
        val dialog = Dialog(activity)
        CommonUiUtils.initDialogWindow(dialog.window!!)
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)
    }

    @Test
    fun goToActivityWithFinishCopiesOnlyExtrasAndFinishes() {
        // The action "ignored" must not reach the started intent: only the extras are carried
        // over, so the action is null below while extra k still reads v.
        val data = Intent("ignored").putExtra("k", "v")
        CommonUiUtils.goToActivityWithFinish(activity, Activity::class.java, data)
        // nextStartedActivity takes the intent the shadow recorded; no second activity is actually
        // launched.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("v", started.getStringExtra("k"))
        assertEquals(null, started.action)
        // Infix and binds tighter than !=, so this reads (flags and FLAG_ACTIVITY_CLEAR_TOP) != 0.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(activity.isFinishing)
    }
}
