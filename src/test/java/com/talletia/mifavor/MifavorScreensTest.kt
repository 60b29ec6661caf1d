/*
 * Robolectric tests, with native graphics so views really paint, for two base activity types: one
 * with a bottom bar and system bar colour helpers, and one with a collapsing app bar whose titles
 * move and resize. The two small page subclasses only set the light theme before super.onCreate.
 * Tests drive the pages through their public methods, advance the paused main looper by fixed
 * amounts of fake time so animations and posted work finish, then check views, colours, app bar
 * state and, for the titles, contrast measured on drawn pixels.
 */
package com.talletia.mifavor

import android.app.Application
import android.app.ListFragment
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.ColorUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayoutSpringBehavior
import com.google.android.material.button.MaterialButton
import com.talletia.extres.R
import com.talletia.mifavor.androidx.widget.sink.BaseSinkActivity
import com.talletia.mifavor.widget.FragmentActivityZTE
import com.talletia.mifavor.widget.IBottomBar
import com.talletia.mifavor.widget.ListFragmentZTE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

class SinkPage : BaseSinkActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_MFV_Light)
        super.onCreate(savedInstanceState)
    }
}

class ZtePage : FragmentActivityZTE() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_MFV_Light)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MifavorScreensTest {

    /**
     * Runs main-looper tasks due within ms of fake time; with the default 0 only tasks already due
     * run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun bottomBarButtonsAndVisibility() {
        val page = Robolectric.buildActivity(ZtePage::class.java).setup().get()
        // The page is expected to hand back the window's decor view itself.
        assertSame(page.window.decorView, page.getFromDecor())
        page.SetBottomButtonText(IBottomBar.RIGHT_BUTTON, "Delete")
        page.SetBottomButtonEnable(IBottomBar.RIGHT_BUTTON, false)
        val bar = page.findViewById<ViewGroup>(R.id.mfv_bottom_bar)
        val right = bar.findViewById<Button>(R.id.mfv_bottom_button_right)
        assertEquals(View.VISIBLE, right.visibility)
        assertFalse(right.isEnabled)
        // The left button, never given text, is expected hidden, while the right one shows even
        // though it is disabled.
        assertEquals(View.GONE, bar.findViewById<Button>(R.id.mfv_bottom_button_left).visibility)
        var clicked = false
        // Index 0 places the custom view first in the bar, ahead of the standard buttons.
        val custom = page.addBottomBarOptionMenu(TextView(page).apply { setOnClickListener { clicked = true } }, 0)
        assertSame(custom, bar.getChildAt(0))
        custom.performClick()
        assertTrue(clicked)

        // In portrait this call leaves the bar visible; after switching the qualifiers to
        // landscape the same call hides it.
        page.setBottomBarOnActionBarLand(true)
        assertEquals(View.VISIBLE, bar.visibility)
        RuntimeEnvironment.setQualifiers("+land")
        page.setBottomBarOnActionBarLand(true)
        assertEquals(View.GONE, bar.visibility)
        // Back to portrait, so the last check covers the plain visibility call alone.
        RuntimeEnvironment.setQualifiers("+port")
        page.SetBottomBarVisible(false)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun systemBarColoursKeepIconsReadable() {
        val page = Robolectric.buildActivity(ZtePage::class.java).setup().get()
        val decor = page.window.decorView
        // A white status bar is expected to set the light status bar flag, so the icons are drawn
        // dark.
        page.setIndicatorColor(Color.WHITE)
        assertEquals(Color.WHITE, page.window.statusBarColor)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        // This overload, with both flags true, is expected to make the bar transparent and lay the
        // content out under it.
        page.setIndicatorColor(true, true, Color.BLACK)
        assertEquals(Color.TRANSPARENT, page.window.statusBarColor)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        // A black navigation bar must clear the light navigation flag so its icons stay light.
        page.setNavigationBarColor(Color.BLACK)
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        // The no-argument overload uses the theme's background colour and sets the light
        // navigation flag.
        page.setNavigationBarColor()
        assertEquals(page.getColor(R.color.mfv_common_sk_bg), page.window.navigationBarColor)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR != 0)
    }

    @Test
    fun listFragmentGetsTheThemedList() {
        val page = Robolectric.buildActivity(ZtePage::class.java).setup().get()
        val fragment = ListFragmentZTE()
        // Added through the framework fragment manager, the one this fragment type is added to
        // here.
        page.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.listAdapter = ArrayAdapter(page, android.R.layout.simple_list_item_1, listOf("a", "b"))
        assertTrue(fragment.listView is com.talletia.mifavor.widget.ListView)
        // The fragment's bottom bar call must reach the left button inside the fragment's own
        // view.
        fragment.SetBottomButtonText(IBottomBar.LEFT_BUTTON, "Add")
        assertEquals("Add", fragment.view!!.findViewById<Button>(R.id.mfv_bottom_button_left).text.toString())
    }

    /** The sink page with its titles (two unless the subtitle is empty), settled with its app bar expanded. */
    private fun sinkPage(subTitle: String = "Network") = Robolectric.buildActivity(SinkPage::class.java).setup().get().also {
        // The titles are set after setup; 200 ms of fake time lets layout and the app bar settle
        // expanded.
        it.initTitleView("Settings", subTitle)
        idle(200)
    }

    @Test
    fun sinkPageTitleGrowsAsTheAppBarExpandsAndButtonsStayAppCompat() {
        val page = sinkPage()
        val appBar = page.findViewById<AppBarLayout>(R.id.base_sink_app_bar_layout)
        val behavior = (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior
        // The app bar must carry the spring behaviour, which the stretch test later drives
        // directly.
        assertTrue(behavior is AppBarLayoutSpringBehavior)
        assertEquals(BaseSinkActivity.APPBAR_STATE_EXPANDED, page.getAppBarExpandState())
        val title = page.mPrimaryTitle!!
        val expandedSize = title.textSize
        val expandedY = title.translationY
        // The expanded title uses the large sink font size, within half a pixel.
        assertEquals(page.resources.getDimension(R.dimen.mfvc_appbar_sink_primary_font_size_dp), expandedSize, 0.5f)

        // false collapses the bar; 300 ms lets its animation finish before sizes and offsets are
        // read.
        page.initPageSinkStatus(false)
        idle(300)
        assertEquals(BaseSinkActivity.APPBAR_STATE_COLLAPSED, page.getAppBarExpandState())
        assertEquals(page.resources.getDimension(R.dimen.mfvc_appbar_primary_font_size_dp), title.textSize, 0.5f)
        // Collapsing moves the primary title up, and the secondary title stays below it.
        assertTrue(title.translationY < expandedY)
        assertTrue(page.mSecondaryTitle!!.translationY > title.translationY)

        // A dialog layout from another library inflated through the page's inflater must give an
        // AppCompat button, not a Material one.
        val button = page.layoutInflater.inflate(cn.com.talletia.zui.R.layout.dialog_common, null)
            .findViewById<Button>(cn.com.talletia.zui.R.id.btn_sure)
        assertTrue(button is AppCompatButton && button !is MaterialButton)
    }

    @Test
    fun sinkPageTitlesAreReadableOnTheirBarExpandedAndCollapsed() {
        // Covers a page with a subtitle and one with an empty subtitle; listOfNotNull drops a
        // secondary title that is null.
        for (page in listOf(sinkPage(), sinkPage(""))) {
            val root = page.findViewById<View>(R.id.base_sink_root_coordinator_layout)
            val appBar = page.findViewById<AppBarLayout>(R.id.base_sink_app_bar_layout)
            for (expanded in listOf(true, false)) {
                page.initPageSinkStatus(expanded)
                idle(300)
                val shot = drawn(root)
                for (title in listOfNotNull(page.mPrimaryTitle, page.mSecondaryTitle)) {
                    // top ignores translation, so the drawn top is top plus translationY.
                    val top = (title.top + title.translationY).toInt()
                    // the bar behind the title's empty end, and the ink of its text
                    val bar = shot.getPixel(title.right - 1, top + title.height / 2)
                    // The whole title must lie within the app bar's bounds.
                    assertTrue(top >= appBar.top && top + title.height <= appBar.bottom)
                    // At least one pixel in the title's box differs from the bar colour, so the
                    // text was actually painted.
                    assertTrue((title.left until title.right).any { x -> (top until top + title.height).any { shot.getPixel(x, it) != bar } })
                    // The contrast ratio between text colour and bar must be at least 4.5 both
                    // expanded and collapsed.
                    assertTrue(ColorUtils.calculateContrast(title.currentTextColor, bar) >= 4.5)
                }
            }
        }
    }

    @Test
    fun appBarStretchesWhenPulledAndSpringsBack() {
        // No titles here; only the app bar's height is examined.
        val page = Robolectric.buildActivity(SinkPage::class.java).setup().get()
        idle(200)
        val root = page.findViewById<CoordinatorLayout>(R.id.base_sink_root_coordinator_layout)
        val appBar = page.findViewById<AppBarLayout>(R.id.base_sink_app_bar_layout)
        val behavior = (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayoutSpringBehavior
        // A 5000 px tall child gives the scroll view content to scroll, and the scrolling
        // behaviour places it under the app bar as its nested scroll source.
        val target = com.talletia.mifavor.androidx.widget.NestedScrollView(page)
        target.addView(View(page).apply { minimumHeight = 5000 })
        page.addToRootCoordinatorLy(target, CoordinatorLayout.LayoutParams(-1, -1).also { it.behavior = AppBarLayout.ScrollingViewBehavior() })
        idle(200)
        val natural = appBar.height
        // The behaviour must accept a vertical nested scroll start, or the following calls have no
        // effect.
        assertTrue(behavior.onStartNestedScroll(root, appBar, target, target, View.SCROLL_AXIS_VERTICAL, 0))
        // 50 px of unconsumed downward scroll is a pull past the top; it is expected to add 40 px
        // to the bar's height, not the full 50.
        behavior.onNestedScroll(root, appBar, target, 0, 0, 0, -50, 0, IntArray(2))
        idle()
        assertEquals(natural + 40, appBar.layoutParams.height)
        behavior.onStopNestedScroll(root, appBar, target, 0)
        // After the scroll stops, 400 ms lets the spring bring the height back to its natural
        // value.
        idle(400)
        assertEquals(natural, appBar.layoutParams.height)

        // Once sinking is disabled the behaviour must refuse new nested scrolls.
        page.disableSinkingExt(true)
        assertFalse(behavior.onStartNestedScroll(root, appBar, target, target, View.SCROLL_AXIS_VERTICAL, 0))
    }

    @Test
    fun oneHandedModeDisablesSinking() {
        val page = Robolectric.buildActivity(SinkPage::class.java).setup().get()
        assertFalse(page.getDisableSinkingStatus())
        // The page watches this system setting; after 200 ms of fake time sinking is disabled and
        // the bar collapsed.
        Settings.System.putInt(page.contentResolver, BaseSinkActivity.ONE_HANDED_STATE_KEY, BaseSinkActivity.ONE_HANDED_STATE_ON)
        idle(200)
        assertTrue(page.getDisableSinkingStatus())
        assertEquals(BaseSinkActivity.APPBAR_STATE_COLLAPSED, page.getAppBarExpandState())
    }
}
