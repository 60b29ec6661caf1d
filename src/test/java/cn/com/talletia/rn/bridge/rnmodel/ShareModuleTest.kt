/*
 * Tests the module JS calls LauncherSharedModule in both directions. Strings that JS sets are read
 * back through the AIDL proxy over the share service's binder, so every read goes through a binder
 * transaction as another process's would. Start events posted on EventBus reach JS as StartEvent
 * calls, recorded by the host's catalyst instance. When a mini-app screen sits above home, a start
 * also brings HomeActivity forward before the event is emitted.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.content.Intent
import cn.com.talletia.rn.RNServiceActivity
import cn.com.talletia.rn.RNServiceActivityTest
import cn.com.talletia.router.rn.RNContainerConfig
import cn.com.talletia.router.appupdate.AppUpdateInterface
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.talletia.smarthome.nas.launcher.StartEvent
import com.talletia.smarthome.ui.home.HomeActivity
import com.welvitor.nas.datashare.ILauncherSharedInterface
import com.welvitor.nas.datashare.NasShareService
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.UpdateServer

@RunWith(RobolectricTestRunner::class)
class ShareModuleTest {

    @Test
    fun whatJsSharesReachesAnotherProcessThroughTheService() {
        val share: ShareModule = RnTestHost().module("LauncherSharedModule")
        val service = Robolectric.buildService(NasShareService::class.java).create().get()
        // another process holds only the binder: its calls go through the proxy's transactions
        val launcher = ILauncherSharedInterface.Stub.Proxy(service.onBind(Intent()))
        // Before anything is set, the proxy already reports the service's own rateInfo, which
        // shows its reads reach this service object.
        assertEquals(service.rateInfo, launcher.netSpeed)

        // Each setter resolves true, and the JSON string passes through untouched, as the matching
        // strings read through the proxy show.
        assertEquals(true, PromiseImpl().also { share.setNasStorage("{\"used\":\"1.2GB\"}", it) }.value)
        assertEquals(true, PromiseImpl().also { share.setNetSpeed("{\"DownRate\":\"9Mb/s\"}", it) }.value)
        assertEquals(true, PromiseImpl().also { share.setHomeGardData("{\"alarms\":2}", it) }.value)
        assertEquals("{\"used\":\"1.2GB\"}", launcher.nasStorage)
        assertEquals("{\"DownRate\":\"9Mb/s\"}", launcher.netSpeed)
        assertEquals("{\"alarms\":2}", launcher.homeGardData)
    }

    @Test
    fun aLauncherStartReachesJsOnTheHomeScreen() {
        (ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation() as AppUpdateInterface)
            .setRNServerProdUrl(UpdateServer.get().url(""))
        // The host gets this activity as current and so starts RESUMED, the state in which start
        // events are expected to reach JS.
        val controller = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)).setup()
        val host = RnTestHost(controller.get())
        // Picks the recorded JS emissions named StartEvent; argument 0 is the event name and
        // argument 1 its payload map.
        fun starts() = host.context.catalystInstance.jsCalls.filter { it.args[0] == "StartEvent" }

        EventBus.getDefault().post(StartEvent("homeGard", "guard"))
        // single() also proves that one post yields exactly one emission.
        val event = starts().single().args[1] as ReadableMap
        assertEquals("homeGard", event.getString("main_start"))
        assertEquals("guard", event.getString("sub_start"))
        // The module keeps a static flag showing the app was started from the launcher.
        assertTrue(ShareModule.startFromLauncher)

        // a NAS start reaches the page on top too, without its sub start; an unknown one is dropped
        EventBus.getDefault().post(StartEvent("homeStorage", null))
        EventBus.getDefault().post(StartEvent("unknown", null))
        val nas = starts().map { it.args[1] as ReadableMap }
        assertEquals(listOf("homeGard", "homeStorage"), nas.map { it.getString("main_start") })
        // A null sub start leaves the key out of the payload rather than sending it as null.
        assertTrue(!nas[1].hasKey("sub_start"))
        controller.pause().stop().destroy()
    }

    @Test
    fun aHomeStartWithAMiniAppOnTopBringsTheAppsHomeScreenForward() {
        val app = RuntimeEnvironment.getApplication()
        // Mini-app A1 is installed and its RNServiceActivity opened above home. started collects
        // every controller so the teardown can destroy them all.
        RNServiceActivityTest.installA1()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        val host = RnTestHost(home.get())
        val started = mutableListOf<ActivityController<*>>(home)
        RNServiceActivityTest.open(Intent(app, RNServiceActivity::class.java)
            .putExtra("rn_param1", JSON.toJSONString(RNServiceActivityTest.params("A1")))
            .putExtra("rn_config1", JSON.toJSONString(RNContainerConfig())), started)
        // Intents left over from setup are cleared, so the next started activity is the one the
        // event causes.
        shadowOf(home.get()).clearNextStartedActivities()

        EventBus.getDefault().post(StartEvent("netManager", null))
        val intent = shadowOf(home.get()).nextStartedActivity
        // The intent is resolved through the package manager, so it counts whether it is explicit
        // or implicit, as long as it lands on HomeActivity.
        assertEquals(HomeActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        assertEquals("netManager", (host.context.catalystInstance.jsCalls.single { it.args[0] == "StartEvent" }.args[1] as ReadableMap).getString("main_start"))
        // Screens are destroyed newest first, so the mini-app screen goes before the home screen
        // beneath it.
        started.reversed().forEach { it.pause().stop().destroy() }
    }
}
