/*
 * Checks that a BaseActivity created with saved state restarts the app from its launcher and ends
 * the process. ProcessHostRunner turns the Runtime.exit call into a write of the EXIT_STATUS
 * system property, so a fresh activity leaves the property unset while a recreated one sets it to
 * "0". That property lives as long as the JVM, so it is cleared before each part that reads it.
 * reStartApp is then checked to start the same component and record the same status.
 */
package cn.com.talletia.commonutils

import android.content.Intent
import android.os.Bundle
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.utils.reStartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(ProcessHostRunner::class)
class AppRestartTest {

    @Test
    fun aScreenThatTheSystemRecreatesRestartsTheAppFromItsLauncher() {
        System.clearProperty(ProcessHostRunner.EXIT_STATUS)
        val fresh = Robolectric.buildActivity(BaseActivity::class.java).setup()
        assertNull(shadowOf(fresh.get()).nextStartedActivity)
        assertNull(System.getProperty(ProcessHostRunner.EXIT_STATUS))
        fresh.pause().stop().destroy()

        // A non-null Bundle is what the system passes to onCreate when it rebuilds a screen.
        val recreated = Robolectric.buildActivity(BaseActivity::class.java).create(Bundle())
        val restart = shadowOf(recreated.get()).nextStartedActivity
        assertEquals("com.talletia.smarthome.ui.SplashActivity", restart.component!!.className)
        val task = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking keeps only the two task flags, so other flags on the intent do not affect the
        // check.
        assertEquals(task, restart.flags and task)
        assertEquals("0", System.getProperty(ProcessHostRunner.EXIT_STATUS))
        assertTrue(recreated.get().isFinishing)

        // the same restart of the framework's utilities
        System.clearProperty(ProcessHostRunner.EXIT_STATUS)
        val screen = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        reStartApp(screen)
        assertEquals(restart.component, shadowOf(screen).nextStartedActivity.component)
        assertEquals("0", System.getProperty(ProcessHostRunner.EXIT_STATUS))
    }
}
