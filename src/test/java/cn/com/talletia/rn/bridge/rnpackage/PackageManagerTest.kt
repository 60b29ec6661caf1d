/*
 * Builds a whole RN host on a Robolectric activity and checks that the app's package list yields
 * every expected native module and view manager, and that each manager can make its view. Views
 * are made through UIManagerModule under one root view, with tags handed out from 2 upward. The
 * pull-to-refresh tests lay out a PullToRefresh with a header and footer, feed it touch events and
 * look for emit calls recorded by the host's catalyst instance. Teardown removes the root view
 * before the context and the activity go away.
 */
package cn.com.talletia.rn.bridge.rnpackage

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import cn.com.talletia.rn.bridge.rnmodel.RNContainerManager
import cn.com.talletia.rn.bridge.rnmodel.RNCustomFetch
import cn.com.talletia.rn.bridge.rnmodel.RNHeaderCacheManager
import cn.com.talletia.rn.bridge.rnmodel.RNLocationDetectorModule
import cn.com.talletia.rn.bridge.rnmodel.RNLogManager
import cn.com.talletia.rn.bridge.rnmodel.RNSettingManager
import cn.com.talletia.rn.bridge.rnmodel.RnTestHost
import cn.com.talletia.rn.bridge.rnmodel.SmbUtilsModule
import cn.com.talletia.rn.bridge.rnmodel.SystemSettingsModule
import cn.com.talletia.rn.bridge.rnmodel.sl.FmBusinessModule
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule2
import cn.com.talletia.rn.bridge.rnmodel.sl.MMKVModule
import cn.com.talletia.rn.bridge.rnmodel.sl.RNSensor
import cn.com.talletia.rn.bridge.rnpackage.sl.SLSystemModule
import com.pelralor.react.MediaNativeModule
import cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh.PullToRefreshLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.UIManagerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The package list that the RN hosts take: every module and view manager of the app, created without error. */
@RunWith(RobolectricTestRunner::class)
class PackageManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    private val host = RnTestHost(activity.get())
    /**
     * Every view below is made, found and updated through this one UIManager.
     */
    private val uiManager = host.context.getNativeModule(UIManagerModule::class.java)!!
    /**
     * The root tag that each created view names as its parent.
     */
    private val rootTag = uiManager.addRootView(FrameLayout(activity.get()))
    /**
     * Next free view tag; create takes one per view.
     */
    private var nextTag = 2

    @After
    fun close() {
        uiManager.removeRootView(rootTag)
        host.context.destroy()
        activity.pause().stop().destroy()
        // Runs whatever the teardown posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Creates a view as JS would: through the UIManager, by the name of its view manager. */
    private fun create(name: String, props: Map<String, Any>? = null): Int {
        val tag = nextTag++
        uiManager.createView(tag, name, rootTag, props?.let { Arguments.makeNativeMap(it) })
        return tag
    }

    @Test
    fun theInstanceHasEveryModuleAndViewManager() {
        val catalyst = host.context.catalystInstance
        for (type in listOf(RNContainerManager::class.java, RNCustomFetch::class.java, RNHeaderCacheManager::class.java,
                RNLocationDetectorModule::class.java, RNLogManager::class.java, RNSettingManager::class.java,
                SystemSettingsModule::class.java, SmbUtilsModule::class.java, MediaNativeModule::class.java,
                RNSensor::class.java, IOTCameraIJKModule::class.java, IOTCameraIJKModule2::class.java,
                FmBusinessModule::class.java, SLSystemModule::class.java, MMKVModule::class.java)) {
            // The class's simple name is the failure message, so a missing module is named.
            assertNotNull(type.simpleName, catalyst.getNativeModule(type))
        }
        val modules = catalyst.nativeModules.map { it.name }
        // JS reaches each module by its name: its method table must build
        modules.forEach { assertNotNull(catalyst.getNativeModule(it)) }
        // and each view manager makes its view
        val managers = uiManager.constants!!.keys
        for (name in listOf("IJKReactVideo", "IJKReactVideo2", "IJKMultiReactVideo", "EXOReactVideo", "GlideImageView",
                "TFImageView", "NASImageView", "LocalImageView", "PullToRefresh", "PullToRefreshHeader", "PullToRefreshFooter")) {
            assertTrue("$name in $managers", name in managers)
        }
        // Every manager, not just the listed ones, must give a view that resolves by its tag.
        managers.forEach { assertNotNull(uiManager.resolveView(create(it))) }
    }

    @Test
    fun pullingDownRefreshesUntilJsEndsIt() {
        val pull = create("PullToRefresh")
        val header = create("PullToRefreshHeader")
        val footer = create("PullToRefreshFooter")
        val touch = laidOutPull(pull, header, footer)
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 300f)
        touch(MotionEvent.ACTION_MOVE, 600f)
        // A 500 px drag down from y 100 to y 600, then release.
        touch(MotionEvent.ACTION_UP, 600f)

        val event = host.context.catalystInstance.jsCalls.single { it.method == "emit" && it.args[0] == "onRefresh" }
        // There is exactly one onRefresh emit, and its target is the pull view's tag.
        assertEquals(pull, (event.args[1] as ReadableMap).getInt("target"))
        // While refreshing, the header stays pulled down.
        assertTrue(uiManager.resolveView(header)!!.translationY > 0)
        uiManager.updateView(pull, "PullToRefresh", Arguments.makeNativeMap(mapOf<String, Any>("refreshing" to false)))
        // When JS ends the refresh through the refreshing prop, the header goes back to 0.
        assertEquals(0f, uiManager.resolveView(header)!!.translationY)
    }

    @Test
    fun aPullDownTurnedBackUpLoadsNothing() {
        val touch = laidOutPull(create("PullToRefresh"), create("PullToRefreshHeader"), create("PullToRefreshFooter"))
        touch(MotionEvent.ACTION_DOWN, 1000f)
        touch(MotionEvent.ACTION_MOVE, 1200f)
        touch(MotionEvent.ACTION_MOVE, 900f)
        touch(MotionEvent.ACTION_MOVE, 200f)
        // Down 200 px from y 1000, then up 1000 px to y 200, ending 800 px above the start.
        touch(MotionEvent.ACTION_UP, 200f)

        // the drag began downwards: going back past its start neither refreshes nor loads more
        assertTrue(host.context.catalystInstance.jsCalls.none { it.method == "emit" })
    }

    /** Gives the pull layout its header and footer, lays it out full screen and returns a touch at x 500 on it. */
    private fun laidOutPull(pull: Int, header: Int, footer: Int): (Int, Float) -> Boolean {
        uiManager.setChildren(pull, Arguments.makeNativeArray(listOf(header, footer)))
        val view = uiManager.resolveView(pull) as PullToRefreshLayout
        view.measure(exactly(1080), exactly(1920))
        view.layout(0, 0, 1080, 1920)
        // Each touch uses 0 for down time, event time and meta state, and returns whether the view
        // handled it.
        return { action, y -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500f, y, 0)) }
    }

    private fun exactly(size: Int) = android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY)
}
