/*
 * Checks the dialog widgets by showing each one in a plain activity, setting its texts and
 * listeners, clicking its buttons, and then reading visibility, texts, colours and whether it is
 * still showing. ShadowDialog gives the latest dialog shown, and main-looper time is advanced by
 * hand where a dialog works with delays. The edit dialog's input limit counts each wide character
 * as two.
 */
package cn.com.talletia.zui.widgets

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.dialog.ActionSheetDialog
import cn.com.talletia.zui.widgets.dialog.AlertDialog
import cn.com.talletia.zui.widgets.dialog.CommonDialog
import cn.com.talletia.zui.widgets.dialog.CommonTitleDialog
import cn.com.talletia.zui.widgets.dialog.ConfirmDialog
import cn.com.talletia.zui.widgets.dialog.EditTextDialog
import cn.com.talletia.zui.widgets.dialog.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZuiDialogsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * This runs only the main-looper tasks that are already due; it does not move the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadingDialogShowsItsAnimatedTextAndCancelsOnBack() {
        val dialog = LoadingDialog(activity)
        dialog.setLoadingText("Saving")
        dialog.setCancelable(true)
        var cancelled = false
        dialog.setOnCancelListener { cancelled = true }
        dialog.show()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() === dialog && dialog.isShowing)
        val text = dialog.findViewById<TextView>(R.id.tvLoadingText)
        // The text view is drawn once onto a small bitmap, as a frame on screen would be. After
        // 500 ms of looper time, the text has one dot added after the set text.
        text.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Saving.", text.text.toString())
        // Because the dialog was made cancelable, Back both hides it and runs the cancel listener.
        dialog.onBackPressed()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(cancelled)
    }

    @Test
    fun commonDialogButtonsAndDivider() {
        val dialog = CommonDialog(activity, true, false)
        // With the flags true and false, the divider is gone right after construction, before
        // show.
        assertEquals(android.view.View.GONE, dialog.findViewById<android.view.View>(R.id.dialog_line).visibility)
        dialog.setTitleText("Delete")
        dialog.setContentText("Delete this file?")
        dialog.setCancelBtnText("No")
        var pressed = ""
        dialog.setSureBtnClicklistener { pressed += "sure" }
        dialog.setCancelBtnClicklistener { pressed += "cancel" }
        dialog.show()
        // The sure button runs its listener but leaves the dialog showing. The cancel button runs
        // its listener and then dismisses, and the string records that order.
        dialog.sureButton.performClick()
        assertTrue(dialog.isShowing)
        dialog.cancelButton.performClick()
        assertEquals("surecancel", pressed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun commonTitleDialogShowsTwoTitlesAndForwardsClicks() {
        val dialog = CommonTitleDialog(activity)
        dialog.setDialogTitleAText("Title")
        dialog.setDialogTitleBText("Sub")
        dialog.setShowSecondTitle(false)
        var left = 0
        // This listener dismisses the dialog itself, so the hidden state below comes from the
        // listener.
        dialog.setLeftButtonClickListener { left++; dialog.dismiss() }
        dialog.show()
        assertEquals(android.view.View.GONE, dialog.titleB.visibility)
        dialog.leftButton.performClick()
        assertEquals(1, left)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun confirmAndAlertDialogs() {
        var right = 0
        // Settings are given in the `config` block. The right click only counts and does not close
        // the dialog, as the check on isShowing below shows.
        val confirm = ConfirmDialog(activity).config { rightText = "Go"; rightClick = android.view.View.OnClickListener { right++ } }
        // With only a message given, the title view is hidden.
        confirm.show(msg = "No title")
        assertEquals(android.view.View.GONE, confirm.findViewById<TextView>(R.id.tvTitle).visibility)
        assertEquals("Go", confirm.findViewById<Button>(R.id.btnRight).text.toString())
        confirm.findViewById<Button>(R.id.btnRight).performClick()
        assertEquals(1, right)
        assertTrue(confirm.isShowing)

        val alert = AlertDialog(activity).config { btnText = "Got it" }
        alert.show("Saved")
        assertEquals("Saved", alert.findViewById<TextView>(R.id.tvAlertContent).text.toString())
        // Unlike the confirm dialog's right button, the bottom button closes the alert.
        alert.findViewById<Button>(R.id.btnBottom).performClick()
        assertFalse(alert.isShowing)
    }

    @Test
    fun editTextDialogColoursSureAndHandsOverTheText() {
        val dialog = EditTextDialog(activity, true)
        // The second constructor argument hides the cancel button.
        assertEquals(android.view.View.GONE, dialog.cancelButton!!.visibility)
        var got: String? = null
        dialog.setSureBtnClicklistener { _, text -> got = text }
        dialog.show()
        dialog.editText!!.setText("kitchen")
        // The sure button's colour follows the text: the sure colour while the text is non-empty,
        // and gray once it is empty again.
        assertEquals(ContextCompat.getColor(activity, R.color.ui_alert_dialog_sure), dialog.sureButton!!.currentTextColor)
        dialog.sureButton!!.performClick()
        assertEquals("kitchen", got)
        dialog.editText!!.setText("")
        assertEquals(ContextCompat.getColor(activity, R.color.service_shortcut_gray), dialog.sureButton!!.currentTextColor)
    }

    @Test
    fun editTextDialogLimitCountsWideCharactersTwice() {
        val dialog = EditTextDialog(activity)
        // The limit counts a wide character as 2 and an ASCII character as 1. "中文中文" counts 8,
        // which is over 6, so it is cut to "中文中" (6). Appending "ab" would make 8, so the whole
        // append is refused.
        dialog.setInputMaxLen(6)
        val input: EditText = dialog.editText!!
        input.setText("中文中文")
        assertEquals("中文中", input.text.toString())
        input.append("ab")
        assertEquals("中文中", input.text.toString())
        // "ab中" counts 1 + 1 + 2 = 4.
        assertEquals(4, EditTextDialog.getTextLength("ab中"))
    }

    @Test
    fun actionSheetRunsTheTappedItemAndTogglesCheckItems() {
        var clicked = 0
        var checked: Boolean? = null
        val sheet = ActionSheetDialog.Builder(activity)
            .addMenu(R.string.ui_ok, object : ActionSheetDialog.OnDialogItemClickListener {
                override fun onClick(v: android.view.View?, dialog: ActionSheetDialog) { clicked++ }
            })
            .cancel().build()
        // The check row is added after build, so it ends up after the builder's rows.
        sheet.addSheetCheckBoxItem("Wi-Fi", false, R.drawable.ui_icon_head, object : ActionSheetDialog.OnSheetDialogItemListener {
            override fun onCheckedChanged(buttonView: android.widget.CompoundButton?, isChecked: Boolean) { checked = isChecked }
        })
        sheet.show()
        val content = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lLayout_content)
        // two text rows, each followed by a divider, then the check row
        assertEquals(5, content.childCount)
        // Tapping the check row flips its box to true and passes true to the listener.
        content.getChildAt(4).performClick()
        assertEquals(true, checked)
        assertTrue(content.getChildAt(4).findViewById<CheckBox>(R.id.cb_sheet_check).isChecked)
        // Tapping the first row runs its menu listener once and closes the sheet.
        content.getChildAt(0).performClick()
        assertEquals(1, clicked)
        assertFalse(sheet.isShowing())
    }

    @Test
    fun actionSheetShownAgainLaysOutItsRowsOnce() {
        val sheet = ActionSheetDialog(activity).builder().addSheetTextItem("Rename").addSheetTextItem("Delete")
        sheet.show()
        sheet.dismiss()
        // A show after dismiss must not add the rows again; if it did, the count would be more
        // than 3.
        sheet.show()
        // two rows with one divider between them, none after the last
        assertEquals(3, ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lLayout_content).childCount)
    }
}
