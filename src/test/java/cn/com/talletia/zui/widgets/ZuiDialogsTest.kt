package cn.com.talletia.zui.widgets

import android.app.Activity
import android.widget.TextView
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.dialog.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZuiDialogsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun loadingDialogShowsItsTextAndCancelsOnBack() {
        val dialog = LoadingDialog(activity)
        dialog.setLoadingText("Saving")
        dialog.setCancelable(true)
        var cancelled = false
        dialog.setOnCancelListener { cancelled = true }
        dialog.show()
        assertTrue(ShadowDialog.getLatestDialog() === dialog && dialog.isShowing)
        assertEquals("Saving", dialog.findViewById<TextView>(R.id.tvLoadingText).text.toString())
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(cancelled)
    }
}
