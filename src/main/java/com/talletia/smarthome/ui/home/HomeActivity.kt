/*
 * Hosts a React Native screen. On create it picks the RN app id, asks the update service for a
 * newer bundle through a LiveData observer, and loads the RN fragment from the local main.jsbundle
 * once the check reports no new version, a finished download or an error. If the file is absent it
 * shows a retry view. A 15-second timer swaps the loading view for the retry view unless retry()
 * restarts it. Lifecycle changes go to AppStatusService, back presses move the task to the
 * background, and key, result and permission events go to the RN fragment, while an idle handler
 * runs the Android update check, throttled by CHECK_INTERVAL_MS.
 */
package com.talletia.smarthome.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.rn.ZTEReactFragment
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService
import cn.com.talletia.router.appupdate.AppUpdateConfig
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.appupdate.AppUpdateStatus
import cn.com.talletia.router.base.IZTEBaseInterface
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.talletia.smarthome.BuildConfig
import com.talletia.smarthome.R
import com.talletia.smarthome.databinding.PreHomeViewBinding
import com.talletia.smarthome.utils.AppLogger
import io.reactivex.disposables.Disposable
import java.io.File
import kotlin.LazyThreadSafetyMode

@Route(path = "/main/home")
class HomeActivity : BaseActivity(), DefaultHardwareBackBtnHandler, PermissionAwareActivity {

    var binding: PreHomeViewBinding? = null
    private lateinit var routerService: AppUpdateInterface
    private lateinit var appUpdateLiveData: LiveData<AppUpdateStatus>
    private var disposable: Disposable? = null
    lateinit var appId: String
    /**
     * Built only in startRNFragment when the bundle file exists; onActivityResult and
     * requestPermissions read it, so they rely on that having happened.
     */
    private lateinit var rnFragment: ZTEReactFragment
    /**
     * Set together with rnFragment and null until then, in which case onKeyUp falls through to the
     * default handling.
     */
    var currentFragment: ZTEReactFragment? = null
    /**
     * Epoch milliseconds of the last Android update check; starting at 0 lets the first check
     * always pass the interval test.
     */
    private var lastUpdateCheckTime: Long = 0
    private val tag = "HomeActivityTAG"
    /**
     * Posted by scheduleRetryView; when it fires it replaces the loading view with the retry view.
     */
    private val retryViewRunnable = Runnable {
        AppLogger.d(tag, "postDelayView retryView")
        binding?.loadingView?.visibility = View.GONE
        binding?.retryView?.visibility = View.VISIBLE
    }
    /**
     * Resolved through ARouter on first access; NONE mode takes no lock, so it is meant to be read
     * from one thread. The cast throws if the route yields null or another type.
     */
    val appUpdateService by lazy(LazyThreadSafetyMode.NONE) {
        val service = ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation()
        ZLogger.w(
            "Router",
            "[getRouterService]: /cn_com_talletia_app_update/appUpdateService = ${service?.javaClass?.simpleName}, ${TraceUtil.of(6)}"
        )
        service as AppUpdateInterface
    }

    /**
     * Same lookup pattern as appUpdateService, for the service that supplies homeLiveData and
     * rnReTryLiveData.
     */
    val baseService by lazy(LazyThreadSafetyMode.NONE) {
        val service = ARouter.getInstance().build("/cn_com_talletia_base/zteBaseService").navigation()
        ZLogger.w(
            "Router",
            "[getRouterService]: /cn_com_talletia_base/zteBaseService = ${service?.javaClass?.simpleName}, ${TraceUtil.of(6)}"
        )
        service as IZTEBaseInterface
    }


    /**
     * Delegates to queueIdle(); onDestroy removes it from the main looper's queue.
     */
    override var mMessageQueueIdleHandler: MessageQueue.IdleHandler = MessageQueue.IdleHandler {
        AppLogger.d(localClassName, "queueIdle()")
        this@HomeActivity.queueIdle()
    }

    // 升级的配置
    private val updateConfig = AppUpdateConfig(isNativeApplication = false, rnVersion = "2.2")

    fun preInit() {

    }

    fun initData() {

    }

    /**
     * 检查rn应用升级
     */
    fun checkRnUpdate() {
        // Looks the service up again on each call instead of using appUpdateService, and keeps it
        // in routerService.
        val service = ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation()
        ZLogger.w(
            "Router",
            "[getRouterService]: /cn_com_talletia_app_update/appUpdateService = ${service?.javaClass?.simpleName}, ${TraceUtil.of(6)}"
        )
        routerService = service as AppUpdateInterface
        Log.d("Router", "checkRnUpdate:$routerService")
        // Called on the service before every new check, including checks started from the retry
        // view.
        routerService.onDestroy()
        // Needs appId already set, which initViews does before calling here; the returned LiveData
        // is bound to this activity's lifecycle.
        routerService.checkNewVersion(null, appId, updateConfig)
            .observe(this, statusObserver)
    }

    /**
     * Only three outcomes lead to startRNFragment: a server reply without a new version, a
     * finished download, or an error; a reply with a new version waits for the download events,
     * and the other statuses only log.
     */
    private val statusObserver = Observer<AppUpdateStatus> { status ->
        if (status is AppUpdateStatus.OnStart) {
            Log.i("Router", "checkNewVersion--OnStart")
        } else if (status is AppUpdateStatus.OnServerResponse) {
            Log.i("Router", "checkNewVersion--OnServerResponse" +
                    "--hasNewVersion:${status.hasNewVersion}")
            if (!status.hasNewVersion) {
                startRNFragment()
            }
        } else if (status is AppUpdateStatus.OnDownloadStart) {
            Log.i("Router", "checkNewVersion--OnDownloadStart" +
                    "--appId:${status.appId}" +
                    " --downloadUrl:${status.downloadUrl}")
        } else if (status is AppUpdateStatus.OnDownloadProgress) {
            Log.i("Router", "checkNewVersion--OnDownloadProgress" +
                    "--totalLength:${status.totalLength}" +
                    " --currentOffset:${status.currentOffset}")
        } else if (status is AppUpdateStatus.OnDownloadComplete) {
            Log.i("Router", "checkNewVersion--OnDownloadComplete")
            startRNFragment()
        } else if (status is AppUpdateStatus.OnError) {
            Log.i("Router", "checkNewVersion--OnError")
            startRNFragment()
        }
    }

    /**
     * 检查安卓应用升级，定位定时升级逻辑
     */
    fun checkVersionUpdate() {
        AppLogger.d(tag, "[Start] doCheckVersionUpdate")
        // With CHECK_INTERVAL_MS at 600,000, a call 5 minutes after the last check is skipped and
        // one 11 minutes after runs; the time is stamped after checkNewVersion returns.
        val currentTime = System.currentTimeMillis()

        // 检查是否已经超过10分钟限制
        if (currentTime - lastUpdateCheckTime > CHECK_INTERVAL_MS) {
            // 超过10分钟，执行升级检查
            appUpdateService.checkNewVersion(this, "APP_UPDATE_ID_PLACEHOLDER", showToast = false)

            // 再次更新最后检查时间
            lastUpdateCheckTime = System.currentTimeMillis()
        }
    }

    /**
     * Called when the RN side does not handle back; the task goes to the background so the
     * activity and its RN state stay alive instead of finishing.
     */
    override fun invokeDefaultOnBackPressed() {
        moveTaskToBack(true)
        AppLogger.d(tag, "invokeDefaultOnBackPressed onBackPressed")
    }

    fun initViews() {
        // binding is set here, so binding?. calls made before this point do nothing.
        binding = DataBindingUtil.setContentView(this, R.layout.pre_home_view)
        // appId生产环境与开发环境不同
        appId = if (BuildConfig.BUILD_TYPE == "release") "RN_APP_ID_RELEASE_PLACEHOLDER" else "A00033"
        //状态栏
        setContentViewFitWindow(false)

        //如果是驻留开发调试,可获取点击测试传过来的appid
        val devAppId = MmkvUtils.getString("rnAppId", "")
        // A non-empty stored rnAppId overrides the build-type default; appId must be final before
        // checkRnUpdate reads it.
        if (devAppId.isNotEmpty()) {
            appId = devAppId
        }

        checkRnUpdate()
        //loading
        val requestBuilder =
            Glide.with(this).asGif().load(R.drawable.loading_fttr)

        // The !! throws if binding was not set or the layout lacks loadingGif.
        requestBuilder.into(binding?.loadingGif!!)


        val homeLiveData = baseService.homeLiveData
        // On false: finish, detach so this instance gets no further calls, then post true so the
        // shared value is back to its default for the next home screen.
        homeLiveData.observe(this) {
            AppLogger.d(tag, "homeLiveData")
            if (!it) {
                finish()
                AppLogger.d(tag, "homeLiveData finish")
                // 移除 Observer，避免重复回调
                homeLiveData.removeObservers(this)
                // 最后重置为 true，准备下一次使用
                homeLiveData.postValue(true)
            }
        }

        // Any emission restores the loading state and restarts the 15-second timer through
        // retry().
        baseService.rnReTryLiveData.observe(this) {
            AppLogger.d(tag, "retryLivedata observe")
            retry()
        }
        scheduleRetryView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLogger.d(tag, "onActivityResult")
        // Reads rnFragment, which exists only once startRNFragment found the bundle.
        rnFragment.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Same back behaviour as invokeDefaultOnBackPressed.
     */
    override fun onBackPressedSupport() {
        moveTaskToBack(true)
        AppLogger.d(tag, "onBackPressedSupport onBackPressed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Removing saved fragment state before super.onCreate stops the framework from restoring
        // fragments after the process was killed.
        savedInstanceState?.remove("android:support:fragments") // 防止系统内存不足时重做的异常
        preInit()
        MmkvUtils.put("isLanucher", true)
        super.onCreate(savedInstanceState)
        AppLogger.d(tag, "[Start] onCreate(Completed)")
        initData()
        // Runs after super.onCreate so the content view and the RN update check start on a created
        // activity.
        initViews()
    }


    override fun onDestroy() {
        super.onDestroy()
        AppLogger.w(tag, "onDestroy")
        disposable?.dispose()
        // Unregisters the idle handler so no version check runs after destruction.
        Looper.myQueue().removeIdleHandler(mMessageQueueIdleHandler)
        // Status values sent with this activity's toString(): 1 on resume, 2 on stop, 3 on
        // destroy.
        AppStatusService.getInstance().changeAppStatus(toString(), 3)

    }

    /**
     * 按键先交给当前的 RN 页面处理
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The key goes to the RN fragment first; true means it consumed the event.
        if (currentFragment != null && currentFragment!!.onKeyUp(
                keyCode,
                event
            )
        ) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        AppLogger.d(tag, "[Start] onResume()")

        AppLogger.d(tag, "[Start] onResume(Completed)")
        AppStatusService.getInstance().changeAppStatus(toString(), 1)

    }

    override fun onStop() {
        super.onStop()
        AppStatusService.getInstance().changeAppStatus(toString(), 2)
    }

    fun scheduleRetryView() {
        AppLogger.d(tag, "postDelayView")
        // Runs after 15,000 ms whatever the load state; retry() drops the one still pending.
        getHandler().postDelayed(retryViewRunnable, 15000L)  // 15秒 = 15 * 1000毫秒
    }

    /**
     * Returning false tells MessageQueue to drop this idle handler after one call, so each
     * registration triggers at most one throttled version check.
     */
    override fun queueIdle(): Boolean {
        AppLogger.i(tag, "[Start] queueIdle()")
        checkVersionUpdate()
        return false
    }

    fun retry() {
        AppLogger.d(tag, "retry")
        // Dropping the pending runnable first keeps two timers from running, so the retry view
        // appears 15 seconds after the latest retry.
        getHandler().removeCallbacks(retryViewRunnable)
        binding?.loadingView?.visibility = View.VISIBLE
        binding?.retryView?.visibility = View.GONE
        scheduleRetryView()
    }

    override fun requestPermissions(
        permissions: Array<String>,
        requestCode: Int,
        listener: PermissionListener
    ) {
        AppLogger.d(tag, "requestPermissions")
        // Forwarded so the RN fragment receives the PermissionListener result; relies on
        // rnFragment being built.
        rnFragment.requestPermissions(permissions, requestCode, listener)
    }

    /**
     * 显示重试视图，点击后重新检查rn应用升级
     */
    fun showRetryView() {
        binding?.retryView?.visibility = View.VISIBLE
        // Each click starts a new update check, whose observer may call startRNFragment again.
        binding?.retryView?.setOnClickListener {
            checkRnUpdate()
        }
    }

    fun startRNFragment() {
        // Example: with appId A00033 the path is <external files dir>/rn/A00033/main.jsbundle.
        val localRnPath = File(
            File(BaseApp.instance.getExternalFilesDir(null), "rn"),
            appId
        ).absolutePath + File.separator + "main.jsbundle"

        // A missing bundle leaves nothing to load, so the retry view is shown at once without
        // waiting for the timer.
        if (File(localRnPath).exists()) {
            //正常业务加载
            val bundle = Bundle()
            bundle.putString("appId", appId)
            // appId reaches the RN component through the launch options Bundle.
            rnFragment = ZTEReactFragment.Builder()
                .setComponentName("com.welvitor.zlife.fttr")
                .setLaunchOptions(bundle)
                .build(0)
            currentFragment = rnFragment
            // Each call loads a new fragment into rn_container, and both rnFragment and
            // currentFragment then point to it.
            loadRootFragment(R.id.rn_container, rnFragment)
        } else {
            showRetryView()
        }
    }
}
