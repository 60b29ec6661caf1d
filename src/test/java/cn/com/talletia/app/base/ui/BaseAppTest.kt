/*
 * Checks that the application tracks its activities, the current activity name and its foreground
 * state, and notifies status listeners on each change. It also checks that MMKV keeps the same key
 * apart in separate named stores.
 */
package cn.com.talletia.app.base.ui

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.base.templates.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseAppTest {

    @Test
    fun appTracksItsActivitiesAndForeground() {
        val app = RuntimeEnvironment.getApplication() as BaseApp
        assertTrue(BaseApp.instance === app)
        val changes = mutableListOf<Boolean>()
        BaseApp.addAppStatusListener(object : BaseApp.Companion.AppStatusInterface {
            override fun onChange(isBackground: Boolean) { changes += isBackground }
        })
        // setup runs create, start and resume, which makes the app foreground and sends the
        // listener false.
        val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        assertEquals(BaseActivity::class.java.name, BaseApp.currentActivityName)
        assertTrue(BaseApp.checkOnResumeActivity(listOf("BaseActivity")))
        assertFalse(BaseApp.isBackground)
        controller.pause().stop().destroy()
        // The main looper is idled so anything posted by the pause, stop and destroy callbacks has
        // run before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BaseApp.isBackground)
        // The listener hears exactly one change each way, foreground then background.
        assertEquals(listOf(false, true), changes)
        assertTrue(BaseApp.activityStack.isEmpty())
    }

    @Test
    fun mmkvStoresKeepValuesApart() {
        MmkvUtils.put("k", "default store")
        // The third argument names the store, so the same key holds separate values in the two
        // stores.
        MmkvUtils.put("k", "other store", "other")
        assertEquals("default store", MmkvUtils.getString("k"))
        assertEquals("other store", MmkvUtils.getString("k", "", "other"))
        MmkvUtils.remove("k", "other")
        // After removal from "other", reading there falls back to the given default, "none".
        assertEquals("none", MmkvUtils.getString("k", "none", "other"))
    }
}
