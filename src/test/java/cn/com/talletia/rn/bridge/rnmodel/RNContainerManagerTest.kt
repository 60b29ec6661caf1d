/*
 * Tests the RNContainerManager native module by taking it by name from the React instance of an
 * open A1 container, just as JS would reach it. Before each test, A1 is installed. openA1 opens it
 * through the JSON extras, and RNServiceActivityTest.open waits for it. Each call settles a
 * PromiseImpl whose value is read as a ReadableMap carrying a numeric code. A child container
 * started for a result is built by hand from the recorded request. Its result is then sent back to
 * the parent with receiveResult, and that is what settles the parent's promise.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import cn.com.talletia.rn.R
import cn.com.talletia.rn.RNServiceActivity
import cn.com.talletia.rn.RNServiceActivityTest
import cn.com.talletia.router.rn.RNContainerConfig
import cn.com.talletia.router.rn.RNServiceParams
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opening and closing mini-apps from JS, through the RNContainerManager of an open mini-app's instance. */
@RunWith(RobolectricTestRunner::class)
class RNContainerManagerTest {
    /**
     * The application context; launches made through it are read from shadowOf(app).
     */
    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun install() {
        // Every test needs A1's bundle and app.json on disk before a container can load.
        RNServiceActivityTest.installA1()
    }

    @After
    fun close() {
        started.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens A1 with fresh params and a default RNContainerConfig, and waits until it has loaded or
     * is finishing.
     */
    private fun openA1(): RNServiceActivity {
        val intent = Intent(app, RNServiceActivity::class.java)
            .putExtra("rn_param1", JSON.toJSONString(RNServiceActivityTest.params("A1")))
            .putExtra("rn_config1", JSON.toJSONString(RNContainerConfig()))
        return RNServiceActivityTest.open(intent, started)
    }

    /** The module as JS reaches it by name in the activity's React instance. */
    private fun Activity.containerManager(): RNContainerManager =
        findViewById<ReactRootView>(R.id.rn_root_view).reactInstanceManager!!.currentReactContext!!
            .catalystInstance.getNativeModule("RNContainerManager") as RNContainerManager

    /**
     * Converts Kotlin pairs into the native map type the module methods accept.
     */
    private fun map(vararg pairs: Pair<String, Any>) = Arguments.makeNativeMap(mapOf(*pairs))

    /**
     * Nests appId, componentName and appName under launchParams, beside paramKey and paramValue.
     */
    private fun launchParams(appId: String) = map(
        "launchParams" to mapOf("appId" to appId, "componentName" to "com.talletia.a1", "appName" to "Camera"),
        "paramKey" to "appData", "paramValue" to "{}")

    /**
     * Reads the value the promise settled with as a ReadableMap.
     */
    private val PromiseImpl.map get() = value as ReadableMap

    @Test
    fun openNewRnGetsTheChildsResultBack() {
        val parent = openA1()
        val opened = PromiseImpl()
        // The promise stays pending until the child's result comes back.
        parent.containerManager().openNewRN(launchParams("A1"), opened)

        val request = shadowOf(parent).nextStartedActivityForResult
        // openNewRN starts the child for a result with request code 10010.
        assertEquals(10010, request.requestCode)
        val child = RNServiceActivityTest.open(request.intent, started)
        assertFalse(child.isFinishing)
        // Closing with a data map finishes the child and sets its result.
        child.containerManager().closeCurrentRN(map("picked" to "B"), null)

        assertTrue(child.isFinishing)
        // The child's result code is 20010, and its data is carried as a JSON string in
        // RNCallBack.
        assertEquals(20010, shadowOf(child).resultCode)
        val data = shadowOf(child).resultIntent
        assertEquals("""{"picked":"B"}""", data.getStringExtra("RNCallBack"))
        // Sends the child's result to the parent as if the child had returned, which settles the
        // parent's promise.
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).resultCode, data)
        val result = opened.map
        // Code 1000, with the child's JSON string as data.
        assertEquals(1000, result.getInt("code"))
        assertEquals("""{"picked":"B"}""", result.getString("data"))
    }

    @Test
    fun openNewRnAnswersAnIncompleteCallAndAChildClosedWithoutData() {
        val parent = openA1()
        val invalid = PromiseImpl()
        // A call without launchParams is answered at once with code 1002.
        parent.containerManager().openNewRN(map("paramKey" to "appData"), invalid)
        assertEquals(1002, invalid.map.getInt("code"))

        val opened = PromiseImpl()
        parent.containerManager().openNewRN(launchParams("A1"), opened)
        val request = shadowOf(parent).nextStartedActivityForResult
        val child = RNServiceActivityTest.open(request.intent, started)
        // Closing without data must still return a result that settles the parent's promise.
        child.containerManager().closeCurrentRN(null, null)
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        assertTrue(opened.isSettled)
        assertEquals(1000, opened.map.getInt("code"))
    }

    @Test
    fun openWithLaunchParametersStartsTheContainerActionWithThem() {
        val caller = openA1()
        val opened = PromiseImpl()
        caller.containerManager().openNewRNWithWithMoreParas(launchParams("A1"), map("deviceId" to "cam1"), opened)
        // The promise settles with 1000 as soon as the child is started, without waiting for a
        // result.
        assertEquals(1000, opened.map.getInt("code"))

        val intent = shadowOf(caller).nextStartedActivityForResult.intent
        // Resolving through the package manager shows that the intent reaches RNServiceActivity.
        assertEquals(RNServiceActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val child = RNServiceActivityTest.open(intent, started)
        assertFalse(child.isFinishing)
        val root = child.findViewById<ReactRootView>(R.id.rn_root_view)
        assertEquals("com.talletia.a1", root.jsModuleName)
        // Entries of the extra map, such as deviceId, become app properties of the child.
        assertEquals("cam1", root.appProperties!!.getString("deviceId"))
    }

    @Test
    fun launchSingleRnAppReplacesTheCallerAndBackAllRnCloses() {
        val caller = openA1()
        val manager = caller.containerManager()
        val info = PromiseImpl()
        // getContainerInfo settles with a data map that holds the container and RN version
        // strings.
        manager.getContainerInfo(info)
        val data = info.map.getMap("data")!!
        assertEquals("2.2", data.getString("containerV"))
        assertEquals("0.59.10", data.getString("rnV"))

        val launched = PromiseImpl()
        // launchSingleRNApp finishes the caller and starts the new container from the app context.
        manager.launchSingleRNApp(map("appId" to "A1", "componentName" to "com.talletia.a1"), launched)
        assertEquals(1000, launched.map.getInt("code"))
        assertTrue(caller.isFinishing)
        val next = RNServiceActivityTest.open(shadowOf(app).nextStartedActivity, started)
        assertFalse(next.isFinishing)

        // backAllRN finishes the current container.
        next.containerManager().backAllRN()
        assertTrue(next.isFinishing)
    }

    @Test
    fun theRnServiceOpensTheFaultReportApp() {
        val activity = openA1()
        // the capsule menu's fault report goes through the /cn_com_talletia_rn/rnService service
        activity.findViewById<android.view.View>(R.id.rn_fault_report).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RNServiceActivity::class.java.name, intent.component!!.className)
        val params = JSON.parseObject(intent.getStringExtra("rn_param"), RNServiceParams::class.java)
        assertEquals("A03448", params.appId)
        assertEquals("com.talletia.shotrn", params.componentName)
        // An unregistered path under the same group gives null from navigation.
        assertNull(ARouter.getInstance().build("/cn_com_talletia_rn/none").navigation())
    }

    @Test
    fun launchWithoutAppIdResolvesInvalidParameter() {
        val caller = openA1()
        val launched = PromiseImpl()
        // Without appId the call settles with 1002, and the caller stays open.
        caller.containerManager().launchSingleRNApp(map("componentName" to "com.talletia.a1"), launched)
        assertEquals(1002, launched.map.getInt("code"))
        assertFalse(caller.isFinishing)
    }
}
