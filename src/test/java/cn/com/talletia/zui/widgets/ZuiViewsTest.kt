/*
 * Checks single custom views. The clear-icon edit box is tested with its text changes on a test
 * clock. The fan view's percent label, the scroll view's height cap, the action view's icon and
 * click, and the search top bar's drawer toggle, avatar dot and action limit are checked too. The
 * RxJava schedulers are swapped per test and reset after each one.
 */
package cn.com.talletia.zui.widgets

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.com.talletia.zui.widgets.view.AppTopBarHead
import cn.com.talletia.zui.widgets.view.IDrawer
import cn.com.talletia.zui.widgets.view.SearchTopBar
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.util.Xml
import android.view.MotionEvent
import android.view.View
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.edit.ClearEditText
import cn.com.talletia.zui.widgets.progress.ProgressFanView
import cn.com.talletia.zui.widgets.view.LimitHeightScrollView
import cn.com.talletia.zui.widgets.view.UIActionView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZuiViewsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The first test swaps the computation and io schedulers. Resetting them here keeps later
     * tests in the same process on the default schedulers.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun clearEditTextShowsItsIconWhenFocusedAndClearsOnTap() {
        val clock = TestScheduler()
        // Computation time follows the test clock, so a delay on that scheduler passes only when
        // the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val edit = ClearEditText(activity, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.drawableRight, "@drawable/ui_icon_search").build())
        val seen = mutableListOf<String>()
        var cleared = 0
        edit.setOnEditClickListener(object : ClearEditText.OnEditClickListener {
            override fun onClearEditor() { cleared++ }
            override fun onEditTextChanged(changeText: String) { seen += changeText }
        })
        activity.setContentView(edit)
        edit.requestFocus()
        edit.setText("a")
        edit.setText("ab")
        // The clear icon sits in the right drawable slot while the box has focus and text.
        assertNotNull(edit.compoundDrawables[2])
        // Both texts were set before the clock moved, and once 500 ms pass only the later one,
        // "ab", reaches the listener.
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ab"), seen)

        edit.layout(0, 0, 400, 60)
        // With a width of 400, this x lies 5 px inside the right padding that holds the icon.
        val x = (400 - edit.totalPaddingRight + 5).toFloat()
        val now = SystemClock.uptimeMillis()
        // An ACTION_UP over the icon clears the text, calls onClearEditor once and removes the
        // icon.
        edit.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 30f, 0))
        assertEquals("", edit.text.toString())
        assertEquals(1, cleared)
        assertNull(edit.compoundDrawables[2])
    }

    @Test
    fun progressFanViewLabelsTheFractionAsPercent() {
        // Any real layout's XML gives a working AttributeSet for the constructor.
        val attrs = Xml.asAttributeSet(activity.resources.getLayout(R.layout.ui_dialog_alert_view))
        val fan = ProgressFanView(activity, attrs)
        fan.showText = true
        fan.progress = 0.25f
        fan.layout(0, 0, 100, 100)
        val drawn = mutableListOf<String>()
        // This canvas records the text passed to drawText instead of drawing it, so the label can
        // be compared as a string.
        fan.draw(object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        })
        // A progress of 0.25 is drawn as one label, "25%".
        assertEquals(listOf("25%"), drawn)
    }

    @Test
    fun limitHeightScrollViewCapsItsHeight() {
        val scroll = LimitHeightScrollView(activity)
        scroll.addView(View(activity).apply { minimumHeight = 5000 })
        // The child wants 5000 and the spec gives exactly 4000, yet the measured height is the
        // default limit dimension.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        assertEquals(activity.resources.getDimension(R.dimen.limit_scroll_default_height).toInt(), scroll.measuredHeight)
    }

    @Test
    fun actionViewShowsItsIconAndForwardsClicks() {
        var clicks = 0
        // Passing null to the second `setOnClick` does not remove the first listener, because the
        // click still counts once.
        val action = UIActionView(activity).setIcon(R.drawable.ui_icon_head).setOnClick { clicks++ }.setOnClick(null)
        (action as View).performClick()
        assertEquals(1, clicks)
        assertEquals(R.drawable.ui_icon_head, shadowOf((action as UIActionView).iconView.drawable).createdFromResId)
    }
}

/**
 * This activity stands in as the drawer host and only records whether it is open, so the top bar's
 * head clicks can be checked.
 */
class DrawerActivity : Activity(), IDrawer {
    var open = false
    override fun isDrawerOpen() = open
    override fun openLeftDrawer() { open = true }
    override fun closeLeftDrawer() { open = false }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchTopBarTest {
    @Test
    fun headTogglesTheDrawerAndFollowsTheAvatarBroadcast() {
        val controller = Robolectric.buildActivity(DrawerActivity::class.java).setup()
        val activity = controller.get()
        val bar = SearchTopBar(activity)
        activity.setContentView(bar)
        // Each head click asks the activity for the drawer state and flips it: the first click
        // opens, the second closes.
        bar.getTopHeadView().performClick()
        assertEquals(true, activity.open)
        bar.getTopHeadView().performClick()
        assertEquals(false, activity.open)

        val point = bar.findViewById<View>(R.id.uiTopBarHeadPoint)
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        // The broadcast goes out synchronously, so the dot's visibility can be checked right
        // after.
        broadcasts.sendBroadcastSync(Intent(AppTopBarHead.UpdateReceiver.ACTION_UPDATE_AVATAR)
            .putExtra(AppTopBarHead.UpdateReceiver.EXTRA_AVATAR_POINT, true))
        assertEquals(View.VISIBLE, point.visibility)
        controller.destroy()
        // After destroy, a broadcast leaves the dot as it was.
        broadcasts.sendBroadcastSync(Intent(AppTopBarHead.UpdateReceiver.ACTION_UPDATE_AVATAR))
        assertEquals(View.VISIBLE, point.visibility)
    }

    @Test
    fun actionsAreAddedUpToTheLimit() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = SearchTopBar(activity)
        // With a maximum of 2, the third action built is not registered, so looking up its name
        // gives null.
        bar.setActionMaxCount(2)
        listOf("scan", "add", "more").forEach { bar.buildAction(it).setIcon(R.drawable.ui_icon_head) }
        assertNotNull(bar.getActionView("add"))
        assertNull(bar.getActionView("more"))
    }
}
