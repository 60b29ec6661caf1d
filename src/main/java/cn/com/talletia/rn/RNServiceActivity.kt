/*
 * Hosts one React Native app in an activity. initData takes the launch parameters from
 * router-injected fields or from intent extras and copies them into fields here and in the base
 * class. initLoad then either loads the bundle at once or asks the app-update service for a new
 * version. The update observer starts loadApp only when no update is needed, when a download
 * finishes, or when an error occurs while offline. onDestroy finalizes the delegate created in
 * createReactActivityDelegate and clears it 300 ms later.
 */
package cn.com.talletia.rn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import cn.com.talletia.android.glide.GlideUtils
import cn.com.talletia.android.util.DisplayUtil
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.base.getResourceColor
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.JsonUtil
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.framework.data.utils.reStartApp
import cn.com.talletia.rn.core.ZTEReactActivityDelegate
import cn.com.talletia.rn.core.sl.BaseSLReactActivity
import cn.com.talletia.rn.databinding.RnLoadingViewBinding
import cn.com.talletia.router.appupdate.AppUpdateConfig
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.appupdate.AppUpdateStatus
import cn.com.talletia.router.rn.RNContainerConfig
import cn.com.talletia.router.rn.RNServiceParams
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.tencent.mars.xlog.Log
import java.io.File
import kotlin.jvm.JvmField

@Route(path = "/cn_com_talletia_rn/rn/rnservice")
class RNServiceActivity : BaseSLReactActivity(), LifecycleOwner {
    /**
     * Set only in initData; the debug flag passed to loadRNApp.
     */
    private var isDebugMode = false
    private lateinit var routerService: AppUpdateInterface
    private lateinit var liveData: LiveData<AppUpdateStatus>
    /**
     * True only when the parameters came from the JSON extras "rn_param1"/"rn_config1". An update
     * error then returns a result to the caller instead of showing a toast.
     */
    private var hasIntentParams = false
    private val logTag = "RNLog"

    @Autowired(name = "rn_config")
    @JvmField
    var rnConfig: RNContainerConfig? = null

    @Autowired(name = "rn_param")
    @JvmField
    var rnParams: RNServiceParams? = null
    /**
     * Copied from rnConfig. When true, an update-check error still loads the bundle already stored
     * on the device.
     */
    private var offline = false
    private var testEnv = false
    /**
     * App id from rnParams. It names the bundle directory in loadApp and is the id sent to
     * checkNewVersion and to the plugin worker.
     */
    private var appId2: String = ""
    private var appName: String = ""
    private var appNameEn: String = ""
    private var iconUrl: String = ""
    /**
     * When false, initLoad loads the app directly and never starts a version check.
     */
    private var supportRNUpdate: Boolean = true

    companion object {

        const val EVENT_PATH_RN = "fttrelife"
        const val EVENT_ID_RN_APP_LAUNCH = "RN_APP_LAUNCH_"
        const val EVENT_ID_RN_JS_WILL_LOAD = "RN_JS_WILL_LOAD_"
        const val EVENT_ID_RN_JS_DID_LOAD = "RN_JS_DID_LOAD_"
        const val EVENT_ID_RN_JS_FAIL_LOAD = "RN_JS_FAIL_LOAD_"

        /**
         * Keys read from MmkvUtils in initData. DEBUG_LAUNCHER_PARAM_KEY is also the key under
         * which the stored string is put into launchBundle.
         */
        const val DEBUG_ON_KEY = "debug_on"
        const val DEBUG_APP_ID_KEY = "debug_app_id"
        const val DEBUG_LAUNCHER_PARAM_KEY = "debug_launcher_param"
    }

    /**
     * Returns the component name that initData copies from rnParams, so it is meaningful only
     * after initData has run.
     */
    override fun getMainComponentName(): String? = componentNameSL

    /**
     * Only three outcomes load the app: a server response with no new version, a finished
     * download, and an error while offline. A response that reports a new version does nothing and
     * waits for OnDownloadComplete.
     */
    private val updateObserver = Observer<AppUpdateStatus> { status ->
        when (status) {
            is AppUpdateStatus.OnStart -> {
                getRnLog().i(logTag, "checkNewVersion--OnStart")
            }
            is AppUpdateStatus.OnServerResponse -> {
                getRnLog().i(logTag, "checkNewVersion--OnServerResponse--hasNewVersion:${status.hasNewVersion}")
                if (!status.hasNewVersion) {
                    loadApp()
                }
            }
            is AppUpdateStatus.OnDownloadStart -> {
                getRnLog().i(
                    logTag,
                    "checkNewVersion--OnDownloadStart--appId:${status.appId} --downloadUrl:${status.downloadUrl}"
                )
            }
            is AppUpdateStatus.OnDownloadProgress -> {
                getRnLog().i(
                    logTag,
                    "checkNewVersion--OnDownloadProgress--totalLength:${status.totalLength} --currentOffset:${status.currentOffset}"
                )
            }
            is AppUpdateStatus.OnDownloadComplete -> {
                getRnLog().i(logTag, "checkNewVersion--OnDownloadComplete")
                loadApp()
            }
            is AppUpdateStatus.OnError -> {
                getRnLog().i(logTag, "checkNewVersion--OnError")
                if (offline) {
                    loadApp()
                } else if (hasIntentParams) {
                    // 通过结果返回打开失败信息
                    val resultIntent = Intent()
                    val resultBundle = Bundle()
                    resultBundle.putString("message", getString(R.string.rn_open_error))
                    resultIntent.putExtras(resultBundle)
                    // Sends the error message back to the caller under the "message" key. finish
                    // is delayed by 500 ms.
                    setResult(17, resultIntent)
                    Handler().postDelayed({ finish() }, 500)
                } else {
                    showToast(R.string.rn_open_error)
                    finish()
                }
            }
            else -> {}
        }
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        // Kept in the inherited field because loadApp, onDestroy and setCapsuleType all reach the
        // React host through this instance.
        zteReactActivityDelegate = ZTEReactActivityDelegate(this)
        return zteReactActivityDelegate
    }


    private fun loadApp() {
        // The bundle directory is the app id under "rn" in external files. For appId2 "abc" it is
        // <externalFilesDir>/rn/abc, and loadRNApp is told to look there for "main.jsbundle".
        val bundlePrefix: String =
            File(BaseApp.instance.getExternalFilesDir(null), "rn${File.separator}${appId2}").absolutePath
        zteReactActivityDelegate.loadRNApp(
            componentNameSL, "main.jsbundle",
            bundlePrefix, launchBundle, appId2, isDebugMode, this
        )
        // Marks the app as started. initLoad resets the flag to false before any load path runs.
        appOpened = true
    }

    override fun initData() {
        // Parameters injected by the router take priority. Intent extras are read only when
        // rnParams is still null.
        hasIntentParams = false
        if (rnParams == null) {
            intent.run {
                if (hasExtra("rn_param1")) {
                    hasIntentParams = true
                    // Both JSON extras must be present together, because the !! on "rn_config1"
                    // throws if only "rn_param1" was sent.
                    rnParams = JsonUtil.fromJson<RNServiceParams>(getStringExtra("rn_param1")!!, RNServiceParams::class.java)
                    rnConfig = JsonUtil.fromJson<RNContainerConfig>(getStringExtra("rn_config1")!!, RNContainerConfig::class.java)
                }
            }
            // The container action (RNContainerManager.openNewRNWithWithMoreParas) sends these plain extras.
            if (aRouterStartRNError() || intent.hasExtra("appId")) {
                // 从 Intent 的基础类型参数构造启动参数
                rnParams = RNServiceParams().apply {
                    // Each of appId, appName and componentName must be present as a String extra.
                    // A missing one makes the cast throw. supportRNUpdate defaults to false, so
                    // apps started this way skip the update check.
                    appId = intent.getStringExtra("appId") as String
                    appName = intent.getStringExtra("appName") as String
                    componentName = intent.getStringExtra("componentName") as String
                    rnLaunchDeviceParams = intent.getBundleExtra("rnLaunchDeviceParams")
                    supportRNUpdate = intent.getBooleanExtra("supportRNUpdate", false)
                }
                rnConfig = RNContainerConfig()
                getRnLog().d(logTag, "initData intent rnLaunchDeviceParams=${rnParams!!.rnLaunchDeviceParams}")
                getRnLog().d(logTag, "initData intent appid=${rnParams!!.appId}")
                getRnLog().d(logTag, "initData intent componentName=${rnParams!!.componentName}")
                getRnLog().d(logTag, "initData intent supportRNUpdate=${rnParams!!.supportRNUpdate}")
            }

            // Neither source gave parameters, so the activity closes before any field below is
            // filled.
            if (rnParams == null) {
                getRnLog().e(logTag, "参数不合法 rnParams == null")
                finish()
                return
            }
        }
        appId2 = rnParams!!.appId
        // appIdForSL, componentNameSL and rnDeviceParam belong to the base class and are filled
        // here for its use.
        appIdForSL = appId2
        appName = rnParams!!.appName
        appNameEn = rnParams!!.appNameEn
        componentNameSL = rnParams!!.componentName
        iconUrl = rnParams!!.iconUrl
        rnDeviceParam = rnParams!!.rnLaunchDeviceParams
        supportRNUpdate = rnParams!!.supportRNUpdate
        Log.d(logTag, "initData supportRNUpdate=$supportRNUpdate")
        getRnLog().d(logTag, "initData supportRNUpdate=$supportRNUpdate")
        // Called with the app id here and with null in onDestroy.
        enqueuePluginUpdate(this, appId2)
        val isDebugRN = MmkvUtils.getBoolean(DEBUG_ON_KEY, false)
        val debugRNAppId = MmkvUtils.getString(DEBUG_APP_ID_KEY, "")

        if (rnConfig != null) {
            offline = rnConfig!!.offline
            testEnv = rnConfig!!.isTestEnv
            // buildType is fixed, so isDebugMode follows only the stored debug flag. It is set
            // only when rnConfig is non-null.
            val buildType = "release"
            isDebugMode = buildType == "debug" || isDebugRN
        }

        val paramKey = rnParams!!.paramKey
        val paramValue = rnParams!!.paramValue
        // This put is lost if device params exist, because launchBundle is then replaced by a copy
        // of them. That is why the same key/value pair is put again below.
        if (!TextUtils.isEmpty(paramKey) && !TextUtils.isEmpty(paramValue)) {
            launchBundle.putString(paramKey, paramValue)
        }

        if (rnParams!!.rnLaunchDeviceParams != null) {
            launchBundle = Bundle(rnParams!!.rnLaunchDeviceParams)
            if (!TextUtils.isEmpty(paramKey) && !TextUtils.isEmpty(paramValue)) {
                launchBundle.putString(paramKey, paramValue)
            }
        }

        // The stored launcher string is added last, on top of either the device-param copy or the
        // empty bundle.
        if (isDebugRN) {
            val launcherParamStr = MmkvUtils.getString(DEBUG_LAUNCHER_PARAM_KEY, "")
            if (!TextUtils.isEmpty(launcherParamStr)) {
                launchBundle.putString(DEBUG_LAUNCHER_PARAM_KEY, launcherParamStr)
            }
        }
    }

    /**
     * Initialized at construction, so it already exists when initData writes to it.
     */
    private var launchBundle: Bundle = Bundle() // rn 设备参数

    override fun initLoad() {
        appOpened = false                                                                                         // 应用是否已启动
        val config = AppUpdateConfig(isTestEnv = testEnv, isNativeApplication = false, rnVersion = "2.2")

        // The route must resolve to an AppUpdateInterface; a null or other result fails at the
        // cast below.
        val service = ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation()
        val serviceName = if (service != null) service.javaClass.simpleName else "null"
        ZLogger.w(
            "Router",
            "[getRouterService]: /cn_com_talletia_app_update/appUpdateService = $serviceName, ${TraceUtil.of(6)}"
        )
        routerService = service as AppUpdateInterface
        routerService.onDestroy()

        val value = "fttrelife"
        // With the fixed value "fttrelife", none of the three equality checks match, so only
        // !supportRNUpdate chooses the direct load.
        if (value == "fttr2" || value == "skynet" || value == "fttr" || !supportRNUpdate) {
            loadApp()
        } else {
            liveData = routerService.checkNewVersion(
                null, appId2, config
            )
            // Observed with this activity as lifecycle owner, so status updates arrive only while
            // the activity is started.
            liveData.observe(this, updateObserver)
        }
    }

    private var handler: Handler =  Handler()
    override fun initView(loadingViewBinding: RnLoadingViewBinding) {
        getRnLog().d(logTag, "initView:$supportRNUpdate")
        val buildValue = "fttrelife"
        // With the fixed value, this branch always runs and only supportRNUpdate and the component
        // name affect the icon. The app-name view stays visible.
        if (buildValue != "fttr2" && buildValue != "skynet") {
            if (supportRNUpdate) {
                // Only the "com.talletia.smarthome.gw" component shows the launch icon. When
                // supportRNUpdate is false, the icon's visibility is left as the layout sets it.
                if ("com.talletia.smarthome.gw" == componentNameSL) {
                    GlideUtils.loadImage(
                        this,
                        R.drawable.launch_icon,
                        loadingViewBinding.loadingAppIcon
                    )
                } else {
                    loadingViewBinding.loadingAppIcon.visibility = View.GONE
                }
            }
        } else {
            //屏蔽欢迎页
            loadingViewBinding.loadingAppName.visibility = View.GONE
            loadingViewBinding.loadingAppIcon.visibility = View.GONE
        }
        // Set on every path, including when the name view has been hidden.
        loadingViewBinding.loadingAppName.text = getString(R.string.loading_and_wait)

    }

    private fun enqueuePluginUpdate(context: Context, appId: String?) {
        // The whole method is gated on a check of a fixed string; when it passes, it queues a
        // one-off network-bound worker.
        if ("fttrelife".contains("smartlife")) {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val inputData = Data.Builder().run {
                putString("action", "com.talletia.smarthome.plugin.action.current.appid")
                putString("appId", appId)
                build()
            }

            // The worker class is looked up by name, so Class.forName throws if that class is not
            // on the classpath.
            val clazz =
                Class.forName("com.talletia.smarthome.plugin.PluginDownloadWorker") as Class<out ListenableWorker?>

            val workRequest = OneTimeWorkRequest.Builder(clazz)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()
            android.util.Log.d(logTag, "sendAppIdForPluginUpdate: id = ${workRequest.id}")
            // The unique name ends with the current time in milliseconds, so each call gets its
            // own name and KEEP does not merge it with earlier requests.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "com.talletia.smarthome.plugin.action.current.appid --- ${System.currentTimeMillis()}",
                ExistingWorkPolicy.KEEP,
                workRequest
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        // A non-null saved state means the activity is being recreated. The whole app is restarted
        // instead of restoring the React screen, though super.onCreate still runs below.
        if (savedInstanceState != null) {
            // 应用被回收，打印保存的数据
            android.util.Log.e("SavedInstanceState", "Bundle data: $savedInstanceState")

            // 重新启动应用程序
            reStartApp(this)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        getRnLog().d(logTag, "onDestroy supportRNUpdate:$supportRNUpdate")
        // Finalized before super.onDestroy; clear() happens only after the 300 ms delay below.
        zteReactActivityDelegate.finalize()

        if (supportRNUpdate && !"fttrelife".contains("fttr")) {
            liveData.removeObserver(updateObserver)
            liveData.removeObservers(this)
        }
        enqueuePluginUpdate(this, null)
        super.onDestroy()
        handler.postDelayed({
            // 退出后延迟清理 ReactContext
            zteReactActivityDelegate.clear()

        }, 300)

    }

    /**
     * 设置采光罩类型：
     * 0 隐藏采光罩，内容全屏；
     * 1 显示白色采光罩，内容下移；
     * 2 显示透明采光罩，内容全屏；
     * 其他值同 1。
     *
     * @param  capsuleType 采光罩尺寸类型
     */
    fun setCapsuleType(capsuleType: Int) {
        // Read on the calling thread; only the view changes inside runOnUiThread run on the UI
        // thread.
        val reactRootView: ReactRootView = zteReactActivityDelegate.rootView

        val capsuleLl = findViewById<View>(R.id.rn_app_title_bar)
        runOnUiThread {
            when (capsuleType) {
                0 -> {
                    // 隐藏采光罩, 全屏显示
                    capsuleLl.visibility = View.GONE
                    reactRootView.y = 0f
                    reactRootView.layoutParams.height =
                        ViewGroup.LayoutParams.MATCH_PARENT
                }
                1 -> {
                    capsuleLl.visibility = View.VISIBLE
                    capsuleLl.setBackgroundColor(getResourceColor(android.R.color.white))
                    // Offsets are in pixels. The root view starts 100 px down and is 100 px
                    // shorter than the screen, e.g. 2000 → 1900, so its bottom stays at the screen
                    // edge.
                    reactRootView.y = 100f
                    reactRootView.layoutParams.height = DisplayUtil.getAppScreenHeight(this@RNServiceActivity) - 100
                }
                2 -> {
                    // 半采光罩状态
                    capsuleLl.visibility = View.VISIBLE
                    capsuleLl.setBackgroundColor(getResourceColor(android.R.color.transparent))
                    reactRootView.y = 0f
                    reactRootView.layoutParams.height =
                        ViewGroup.LayoutParams.MATCH_PARENT
                }
                else -> {
                    // Any value other than 0 and 2 gets exactly the same layout as 1.
                    capsuleLl.visibility = View.VISIBLE
                    capsuleLl.setBackgroundColor(getResourceColor(android.R.color.white))
                    reactRootView.y = 100f
                    reactRootView.layoutParams.height = DisplayUtil.getAppScreenHeight(this@RNServiceActivity) - 100
                }
            }
            // Called once after whichever branch ran, so the new position and height get redrawn.
            reactRootView.invalidate()
        }

    }

    fun getTAG(): String {
        return logTag
    }

}
