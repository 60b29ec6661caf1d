package com.talletia.smarthome

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric, its host here (README: Start). It does the host's part and no more:
 * creates the Application, starts the launcher activity, follows each activity the app starts in turn,
 * and prints every activity and dialog with what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screens = 0
        while (intent != null && screens++ < 10) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle(activity)
            println("Activity: ${type.name}")
            show(activity.window.decorView, "  ")
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("Dialog: ${it.javaClass.name}")
                show(it.window!!.decorView, "  ")
            }
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /** Runs the main looper until the activity starts another, shows a dialog, or five seconds pass. */
    private fun settle(activity: Activity) {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(activity).peekNextStartedActivity() != null) return
            if (ShadowDialog.getLatestDialog()?.isShowing == true) return
            Thread.sleep(50)
        }
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}: ${view.text}")
            is ImageView -> println("$indent${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
        }
    }
}
