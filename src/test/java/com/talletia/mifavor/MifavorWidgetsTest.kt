/*
 * Robolectric tests, with native graphics, for single custom widgets and helpers, each run against
 * a plain activity made new for every test. idle advances the paused main looper by fake time so
 * animations, toasts and posted work run, and touch builds a single-pointer event whose down time
 * can be shared across a gesture. Several tests draw a view into a bitmap with the top-level drawn
 * function, which the screens test uses too, and read pixels to check what is actually painted
 * rather than the properties behind it.
 */
package com.talletia.mifavor

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import com.talletia.extres.R
import com.talletia.mifavor.androidx.widget.NestedScrollView
import com.talletia.mifavor.utils.ClickScaleAnimHelper
import com.talletia.mifavor.widget.DialogButtonBar
import com.talletia.mifavor.widget.DialogMessage
import com.talletia.mifavor.widget.DialogTitle
import com.talletia.mifavor.widget.EditTextZTE
import com.talletia.mifavor.widget.ListViewZTE
import com.talletia.mifavor.widget.LoadingToast
import com.talletia.mifavor.widget.MetaBall
import com.talletia.mifavor.widget.SeekBarZTE
import com.talletia.mifavor.widget.TextViewZTE
import com.talletia.mifavor.widget.TimePickerDialogZTE
import com.talletia.mifavor.widget.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The view drawn into a bitmap of its size. */
internal fun drawn(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MifavorWidgetsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets a fresh activity.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * down defaults to now; passing the same down to every event keeps them one gesture, while the
     * event time is always the current uptime.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, down: Long = SystemClock.uptimeMillis()) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)

    @Test
    fun seekBarThumbFollowsPressAndEnable() {
        val seek = SeekBarZTE(activity)
        assertEquals(4, seek.thumbOffset)
        seek.isPressed = true
        // The pressed thumb must be the very bitmap of the selected-thumb drawable.
        assertSame(seek.m_pSeekBarDrawableThumbSelected.bitmap, (seek.thumb.current as BitmapDrawable).bitmap)
        seek.isPressed = false
        seek.isEnabled = false
        assertSame(seek.m_pSeekBarDrawableThumbDisable.bitmap, (seek.thumb.current as BitmapDrawable).bitmap)
        // After a colour change the progress drawable must still have its progress layer.
        seek.SetColor(0xFF00AA00.toInt())
        assertTrue((seek.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress) != null)
    }

    @Test
    fun editTextShowsNoErrorTextButTurnsItsLineRedUntilTheErrorIsCleared() {
        val edit = EditTextZTE(activity)
        activity.setContentView(edit)
        // Lets the content view be laid out before it is drawn.
        idle()
        // the lowest drawn pixel in the middle column is the underline; above it the field stays clear,
        // with no top or side stroke of a box
        val underline = {
            val shot = drawn(edit)
            val y = (edit.height - 1 downTo 0).first { shot.getPixel(edit.width / 2, it) != 0 }
            assertEquals(0, shot.getPixel(edit.width / 2, y - 4))
            val line = shot.getPixel(edit.width / 2, y)
            assertEquals(-1, (0 until y - 2).indexOfFirst { row -> (0 until edit.width).any { shot.getPixel(it, row) == line } })
            line
        }
        // Each call redraws the field and returns its underline colour: normal when unfocused, the
        // focused colour after requestFocus.
        assertEquals(activity.getColor(R.color.mfv_common_tf), underline())
        edit.requestFocus()
        assertEquals(activity.getColor(R.color.mfv_common_tf_fc), underline())
        edit.error = "wrong"
        // Setting an error keeps no error text, so error reads back null, yet the line turns red;
        // clearing it restores the focused colour since the field still has focus.
        assertNull(edit.error)
        assertEquals(activity.getColor(R.color.mfv_common_tf_wrong), underline())
        edit.error = null
        assertEquals(activity.getColor(R.color.mfv_common_tf_fc), underline())
    }

    @Test
    fun timePickerDialogReportsThePickedTime() {
        var picked = ""
        // 13:05 in 12-hour mode is expected to show hour 1 with the am/pm picker at 1.
        val dialog = TimePickerDialogZTE(activity, { _, h, m -> picked = "$h:$m" }, 13, 5, false)
        dialog.show()
        val picker = dialog.timePicker
        assertEquals(1, picker.hourPicker.value)
        assertEquals(1, picker.amPmPicker.value)
        picker.minutePicker.value = 30
        // The listener gets the 24-hour time, 13 and the changed minute 30, and the positive
        // button dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("13:30", picked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun loadingToastShowsInAnOverlayUntilItsTimeIsUp() {
        val toast = LoadingToast.makeText(activity, "Saving", LoadingToast.LENGTH_SHORT)
        toast.show()
        // idle(0) runs the posted show, attaching the view to a window.
        idle()
        assertTrue(toast.view.isAttachedToWindow)
        assertEquals("Saving", toast.view.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        // LENGTH_SHORT is used as a number of milliseconds; once that much fake time passes the
        // view is detached.
        idle(LoadingToast.LENGTH_SHORT.toLong())
        assertFalse(toast.view.isAttachedToWindow)
    }

    @Test
    fun metaBallBridgesOnlyNearCircles() {
        val paths = mutableListOf<Path>()
        // The canvas records each path instead of painting it, so the number of drawPath calls can
        // be counted.
        val canvas = object : Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawPath(path: Path, paint: Paint) { paths += path }
        }
        val ball = MetaBall()
        // Circles at (50,50) r20 and (85,50) r15 are 35 apart, exactly the sum of their radii, so
        // one bridge path is drawn.
        ball.draw(canvas, 50, 50, 20, 85, 50, 15, Paint(), 0.5f, 2.4f, 100f)
        assertEquals(1, paths.size)
        ball.draw(canvas, 50, 50, 20, 190, 50, 15, Paint(), 0.5f, 2.4f, 100f)
        // A centre distance of 140 is far apart, and (52,50) r5 lies inside the larger circle;
        // neither adds a path, so the count stays 1.
        ball.draw(canvas, 50, 50, 20, 52, 50, 5, Paint(), 0.5f, 2.4f, 100f)
        assertEquals(1, paths.size)
    }

    @Test
    fun listViewZteIsAsWideAsItsWidestItemWithinItsLimits() {
        val list = ListViewZTE(activity)
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf("a"))
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST))
        // One short item gives the lower limit of 112 dp.
        assertEquals(Utils.dpToPx(activity, 112), list.measuredWidth)
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf("a".repeat(400)))
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST))
        // A 400-character item is capped at the upper limit of 320 dp, though up to 2000 px was
        // allowed.
        assertEquals(Utils.dpToPx(activity, 320), list.measuredWidth)
    }

    @Test
    fun listViewZteMeasuresBeforeItHasAnAdapter() {
        val list = ListViewZTE(activity)
        // UNSPECIFIED is 0, so both specs are unbounded; with no adapter the width is still the
        // 112 dp lower limit.
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        assertEquals(Utils.dpToPx(activity, 112), list.measuredWidth)
    }

    @Test
    fun textSizeFollowsTheFontScaleTable() {
        // Written before the view is built, so the view sees font scale 1.15 when it sets its
        // size.
        Settings.System.putFloat(activity.contentResolver, Settings.System.FONT_SCALE, 1.15f)
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textSize, "14sp")
            .addAttribute(android.R.attr.numStars, "1").build()
        val text = TextViewZTE(activity, attrs)
        // 14 sp at type 1 and font scale 1.15 is set as 14 / 1.15 * 1.166 sp
        val expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f / 1.15f * 1.166f, activity.resources.displayMetrics)
        // 14 / 1.15 * 1.166 is about 14.19 sp, turned into pixels with the display metrics; the
        // check allows 0.05 px either way.
        assertEquals(expected, text.textSize, 0.05f)
    }

    @Test
    fun dialogPiecesFollowTheirContent() {
        val bar = DialogButtonBar(activity)
        val buttons = listOf(android.R.id.button2, R.id.divider1, android.R.id.button3, R.id.divider2, android.R.id.button1)
            .map { id -> View(activity).also { it.id = id; bar.addView(it) } }
        // With the middle button gone, the divider before it must hide and the one before the last
        // button stay, leaving one divider between the two visible buttons; measuring applies
        // this.
        buttons[2].visibility = View.GONE
        bar.measure(0, 0)
        assertEquals(View.GONE, buttons[1].visibility)
        assertEquals(View.VISIBLE, buttons[3].visibility)

        val message = DialogMessage(activity).apply { text = "Short" }
        Dialog(activity, R.style.Theme_ZTE_Light_Dialog).apply { setContentView(message); show() }
        idle()
        assertEquals(View.TEXT_ALIGNMENT_CENTER, message.rawTextAlignment)
        val shot = drawn(message)
        val ink = (0 until shot.width).filter { x -> (0 until shot.height).any { shot.getPixel(x, it) != 0 } }
        // Short text is centred: the blank columns left of the ink and right of it agree within 2
        // px.
        assertEquals(ink.first().toFloat(), (shot.width - 1 - ink.last()).toFloat(), 2f)

        val title = DialogTitle(activity).apply { isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END; text = "A rather long dialog title ".repeat(4) }
        title.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0)
        // Measured at 200 px with unspecified height, a long single-line title is expected to
        // allow 2 lines.
        assertEquals(2, title.maxLines)
    }

    @Test
    fun clickScaleShrinksOnPressAndIgnoresStillMoves() {
        val view = View(activity)
        val helper = ClickScaleAnimHelper(view, "card")
        val down = SystemClock.uptimeMillis()
        helper.dispatchTouchEvent(touch(view, MotionEvent.ACTION_DOWN, 10f, 10f, down))
        idle(300)
        // 300 ms after the press the view has shrunk to the default scale.
        assertEquals(ClickScaleAnimHelper.DEFAULT_SCALE, view.scaleX, 0.001f)
        helper.dispatchTouchEvent(touch(view, MotionEvent.ACTION_MOVE, 30f, 10f, down))
        helper.dispatchTouchEvent(touch(view, MotionEvent.ACTION_UP, 30f, 10f, down))
        idle(1000)
        // After the release and 1000 ms the view is back to full size.
        assertEquals(1f, view.scaleX, 0.001f)

        helper.dispatchTouchEvent(touch(view, MotionEvent.ACTION_DOWN, 10f, 10f))
        idle(300)
        // A move that keeps the same position must leave the view shrunk.
        helper.dispatchTouchEvent(touch(view, MotionEvent.ACTION_MOVE, 10f, 10f))
        idle(300)
        assertEquals(ClickScaleAnimHelper.DEFAULT_SCALE, view.scaleX, 0.001f)
    }

    @Test
    fun nestedScrollViewBouncesWhenPulledAtItsTop() {
        val scroll = NestedScrollView(activity)
        scroll.addView(LinearLayout(activity).apply { minimumHeight = 3000 })
        activity.setContentView(scroll)
        // Laid out explicitly so the scroll view has a size before the touches arrive.
        scroll.layout(0, 0, 480, 800)
        val down = SystemClock.uptimeMillis()
        scroll.dispatchTouchEvent(touch(scroll, MotionEvent.ACTION_DOWN, 100f, 100f, down))
        for (y in listOf(110f, 130f, 160f, 200f)) {
            // addBatch makes the point 10 px above historical and y the current position, so each
            // move carries two ordered samples going down.
            val ordered = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100f, y - 10f, 0)
            ordered.addBatch(SystemClock.uptimeMillis(), 100f, y, 1f, 1f, 0)
            scroll.dispatchTouchEvent(ordered)
        }
        // A downward pull at the top moves the view down by translation and keeps it in a drag.
        assertTrue(scroll.translationY > 0)
        assertTrue(scroll.getIsBeingDragged())
        scroll.dispatchTouchEvent(touch(scroll, MotionEvent.ACTION_UP, 100f, 200f, down))
        // The release must start the spring, which over 2000 ms of fake time brings the
        // translation back to 0.
        assertTrue(scroll.mSpringAnimationCommon.springAnimation.isRunning)
        idle(2000)
        assertEquals(0f, scroll.translationY, 0.5f)
    }
}
