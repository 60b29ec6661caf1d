/*
 * Hosts a React Native app inside a fragment, loading a JS bundle that is stored per appId in the
 * app's external files folder. createFragment or Builder puts the component name, launch options
 * and index into the arguments. onCreate reads them, derives the bundle path and the
 * developer-support flag, builds a ReactNativeHost and wraps it in a ZTEReactDelegate. The
 * delegate then supplies the root view, loads the app once the view exists, and receives the
 * lifecycle, back, key and activity-result calls. Each method that dereferences mReactDelegate
 * needs onCreate to have run first, and onDestroy clears the host this instance built.
 */
package cn.com.talletia.rn

import android.annotation.TargetApi
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.LiveData

import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.base.mvp.PresentationFragment
import cn.com.talletia.framework.base.templates.HomeSortableFragment
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.rn.bridge.rnpackage.PackageManager
import cn.com.talletia.router.appupdate.AppUpdateStatus
import cn.com.talletia.router.base.IZTEBaseInterface

import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.infer.annotation.Assertions
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.facebook.soloader.SoLoader

import java.io.File

/**
 * RN加载使用的Fragment,该类继承基类PresentationFragment,
 * 实现PermissionAwareActivity、HomeSortableFragment
 */
class ZTEReactFragment(private val index: Int) : PresentationFragment(), PermissionAwareActivity, HomeSortableFragment {

    private var appUpdateStatus: LiveData<AppUpdateStatus>? = null
    /**
     * Holds the listener from the latest requestPermissions call until onRequestPermissionsResult
     * reports that it handled the result.
     */
    private var permissionListener: PermissionListener? = null
    private var mReactDelegate: ZTEReactDelegate? = null
    /**
     * Set in onCreate from stored debug preferences; the host reads it both to switch developer
     * support on and to pick the JS module name.
     */
    private var useDeveloperSupport = false
    var reactApplication: Application = BaseApp.instance
    private var packageFolder: String = ""
    private var appId: String = ""
    private var bundleName = "main.jsbundle"

    /**
     * Stays empty until onCreate builds the path from the appId, so calling loadApp before
     * onCreate finds no file.
     */
    private var jsBundleFile: String = ""

    /**
     * The host built by this fragment; getReactNativeHost fills it once and returns it on later
     * calls.
     */
    private var ownReactHost: ReactNativeHost? = null

    /**
     * The no-argument constructor gives index 0, but getIndex still returns the index kept in the
     * arguments when there is one.
     */
    constructor() : this(0)

    /**
     * The getter is given the JVM name getTAG1, so it does not take the name getTAG, which the
     * code also calls.
     */
    @get:JvmName("getTAG1")
    val TAG = "ZTEReactFragment"

    /**
     * Resolved through ARouter on first use only; with LazyThreadSafetyMode.NONE the first access
     * must not race between threads, and the cast throws if navigation returns null or an object
     * of another type.
     */
    private val baseService: IZTEBaseInterface by lazy(LazyThreadSafetyMode.NONE) {
        val routerService = ARouter.getInstance().build("/cn_com_talletia_base/zteBaseService").navigation()
        ZLogger.w("Router", "[getRouterService]: /cn_com_talletia_base/zteBaseService = " +
                "${routerService?.javaClass?.simpleName}, ${TraceUtil.of(6)}")
        routerService as IZTEBaseInterface
    }

    companion object {
        /**
         * 获取bundle下的路径和参数创建ZTEReactFragment
         */
        fun createFragment(index: Int, componentName: String?, launchOptions: Bundle?): ZTEReactFragment {
            val reactNativeFragment = ZTEReactFragment(index)
            val args = Bundle()
            args.putString(ARG_COMPONENT_NAME, componentName)
            args.putBundle(ARG_LAUNCH_OPTIONS, launchOptions)
            args.putInt(ARG_INDEX, index)
            reactNativeFragment.arguments = args
            return reactNativeFragment
        }

        /**
         * This host lives in the companion object and refers to the host most recently built by a
         * fragment instance. Each fragment builds its own host, whose overrides read its fields.
         */
        var localHost: ReactNativeHost? = null

        const val ARG_COMPONENT_NAME = "arg_component_name"
        const val ARG_LAUNCH_OPTIONS = "arg_launch_options"
        const val ARG_INDEX = "arg_index"
        const val DEBUG_ON = "debug_on"
        const val DEBUG_APP_ID = "debug_app_id"//表达式应用id
        const val DEBUG_LAUNCHER_PARAM = "debug_launcher_param"
        const val APP_ID = "appId"

    }

    /**
     * Checks the bundle at jsBundleFile before asking the delegate to load; for appId "demo" the
     * path is <external files dir>/rn/demo/main.jsbundle. When the file is missing, only a toast
     * is shown and the delegate is not asked to load.
     */
    fun loadApp() {

        Log.d(TAG, "loadApp")
        //直接拿bundleService路径，判断bundle是否存在
        val file = File(jsBundleFile)
        if (file.exists()) {
            Log.d(TAG, "mReactDelegate loadApp")
            mReactDelegate!!.loadApp()
        } else {
            Log.e(TAG, "mReactDelegate loadApp no file")
            Toast.makeText(activity, R.string.app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 1、构建实例ReactInstanceManager
     *
     */
    fun getReactNativeHost(): ReactNativeHost {
        // The host is built once per fragment and is also published to the companion localHost,
        // which then points to the host most recently built by any instance.
        if (ownReactHost == null) {
            localHost = object : ReactNativeHost(reactApplication) {
                override fun createReactInstanceManager(): ReactInstanceManager {
                    ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_START)

                    // The instance manager starts in RESUMED state with Hermes as the JS engine,
                    // and takes the activity that is current when the host first creates it.
                    val builder = ReactInstanceManager.builder()
                            .setApplication(reactApplication)
                            .setCurrentActivity(activity)
                            .setJSMainModulePath(jsMainModuleName)
                            .setUseDeveloperSupport(getUseDeveloperSupport())
                            .setRedBoxHandler(redBoxHandler)
                            .setJavaScriptExecutorFactory(javaScriptExecutorFactory)
                            .setUIImplementationProvider(uiImplementationProvider)
                            .setJSIModulesPackage(jsiModulePackage)
                            .setInitialLifecycleState(LifecycleState.RESUMED).setJsEngineAsHermes(true)

                    // Native modules come from PackageManager.getRNPackages through the
                    // getPackages override below.
                    for (reactPackage in packages) {
                        builder.addPackage(reactPackage)
                    }

                    // A non-null bundle path is used in preference to the bundled asset name.
                    val jsBundleFile = getJSBundleFile()
                    if (jsBundleFile != null) {
                        builder.setJSBundleFile(jsBundleFile)
                    } else {
                        builder.setBundleAssetName(Assertions.assertNotNull(bundleAssetName))
                    }


                    // 延迟加载so
                    SoLoader.init(BaseApp.instance.applicationContext, false)
                    Log.d(tag, "SoLoader end")
                    val reactInstanceManager = builder.build()

                    ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_END)
                    Log.d(getTAG(), "createReactInstanceManager :" + true)
                    return reactInstanceManager
                }

                // Returns the path set in onCreate by reading the fragment's field, not the local
                // variable of the same name inside createReactInstanceManager.
                override fun getJSBundleFile(): String? {
                    Log.i(TAG, "getJSBundleFile:" + this@ZTEReactFragment.jsBundleFile)
                    return this@ZTEReactFragment.jsBundleFile
                }

                // With developer support the module is "index"; otherwise it is the bundle name,
                // "main.jsbundle" by default.
                override fun getJSMainModuleName(): String {
                    return when {
                        getUseDeveloperSupport() -> {
                            Log.i(TAG, "getJSMainModuleName:index")
                            return "index"
                        }
                        else -> {
                            bundleName
                        }
                    }
                }

                override fun getPackages(): List<ReactPackage> {
                    return PackageManager.getRNPackages()
                }

                override fun getUseDeveloperSupport(): Boolean {
                    return this@ZTEReactFragment.useDeveloperSupport
                }
            }
            ownReactHost = localHost
        }
        return ownReactHost!!
    }

    /**
     * Forwards each result to the delegate after the superclass has handled it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mReactDelegate!!.onActivityResult(requestCode, resultCode, data,
                true)
    }

    /**
     * Both back methods leave the decision to the delegate; true means the React app consumed the
     * press.
     */
    fun onBackPressed(): Boolean {
        Log.d(TAG, "onBackPressed")
        return mReactDelegate!!.onBackPressed()
    }

    override fun onBackPressedSupport(): Boolean {
        Log.d(TAG, "onBackPressed onBackPressedSupport")
        return mReactDelegate!!.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var mainComponentName: String? = null
        var launchOptions: Bundle? = null
        if (arguments != null) {
            mainComponentName = arguments!!.getString(ARG_COMPONENT_NAME)
            launchOptions = arguments!!.getBundle(ARG_LAUNCH_OPTIONS)
            // The launch options must hold a String under "appId"; if the value or the options are
            // missing, this cast throws.
            appId = launchOptions?.getString(APP_ID) as String
            // Each app has its own folder, for example appId "demo" gives <external files
            // dir>/rn/demo, and the bundle file main.jsbundle sits inside it.
            packageFolder = File(BaseApp.instance.getExternalFilesDir(null), "rn" + File.separator + appId).absolutePath
            jsBundleFile = packageFolder + File.separator + bundleName
            Log.d(TAG, "onCreate mainComponentName:$mainComponentName--appId:$appId--jsBundleFileRN:$jsBundleFile")
        }

        val context = context
        if (context != null) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val debugEnable = sp.getBoolean(DEBUG_ON, false)
            val debugAppId = sp.getString(DEBUG_APP_ID, "")
            // 调试构建，或开启调试且设置了调试应用id时启用开发者支持
            useDeveloperSupport = "release" == "debug" || (debugEnable && !debugAppId.isNullOrEmpty())
            // When debugging is on, a stored non-empty launcher parameter is added to the launch
            // options under debug_launcher_param, and those options go to the delegate below.
            if (debugEnable) {
                val debugLaunchParam = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(DEBUG_LAUNCHER_PARAM, "")
                if (!TextUtils.isEmpty(debugLaunchParam) && launchOptions != null) {
                    launchOptions.putString(DEBUG_LAUNCHER_PARAM, debugLaunchParam)
                }
            }
        }

        // Without a component name in the arguments, such as a fragment made with the no-argument
        // constructor and never given arguments, creation fails here.
        val mainComponentName1 = mainComponentName
                ?: throw IllegalStateException("Cannot loadApp if component name is null")

        // The delegate is built before onCreateView, which asks it for the root view; the fragment
        // must already be attached to an activity.
        mReactDelegate = ZTEReactDelegate(
                activity!!, getReactNativeHost(), mainComponentName1, launchOptions)
    }

    /**
     * The delegate is told first, and then the host is cleared. localHost is reset only when it
     * still refers to this instance's host, so a host built by a newer fragment survives.
     */
    override fun onDestroy() {
        super.onDestroy()
        mReactDelegate!!.onHostDestroy()
        ownReactHost?.clear()
        if (localHost === ownReactHost) {
            localHost = null
        }
    }

    override fun onPause() {
        super.onPause()

        mReactDelegate!!.onHostPause()
    }

    /**
     * The listener is dropped once it returns true; a false result keeps it for a later callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionListener != null && permissionListener!!.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null
        }
    }

    override fun onResume() {
        super.onResume()
        mReactDelegate!!.onHostResume()
    }

    /**
     * Loading waits until the root view returned by onCreateView exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        loadApp()
    }

    @TargetApi(23)
    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
        // Stores the React listener and issues the fragment's own request, whose result comes back
        // through onRequestPermissionsResult.
        permissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    /**
     * Both checks go to the host activity and throw if the fragment is detached.
     */
    override fun checkPermission(permission: String, pid: Int, uid: Int): Int {
        return activity!!.checkPermission(permission, pid, uid)
    }

    @TargetApi(23)
    override fun checkSelfPermission(permission: String): Int {
        return activity!!.checkSelfPermission(permission)
    }


    /**
     * Prefers the index stored in the arguments and falls back to the constructor value when there
     * are no arguments or no entry; a fragment from createFragment(3, …) returns 3 either way.
     */
    override fun getIndex(): Int = arguments?.getInt(ARG_INDEX, index) ?: index

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Needs the delegate from onCreate; the view it returns is the one loadApp later fills.
        return mReactDelegate!!.createRootView()
    }

    override fun onPageSelected() {

    }

    /**
     * Returns true when the delegate handled the key, such as by showing the developer menu or
     * reloading.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return mReactDelegate!!.shouldShowDevMenuOrReload(keyCode, event)
    }

    /**
     * Collects the component name and launch options before build. Both may stay null, but a null
     * component name makes onCreate throw, and launch options without an appId string do too.
     */
    class Builder {

        var mComponentName: String? = null
        var mLaunchOptions: Bundle? = null

        fun setComponentName(componentName: String?): Builder {
            mComponentName = componentName
            return this
        }

        fun setLaunchOptions(launchOptions: Bundle?): Builder {
            mLaunchOptions = launchOptions
            return this
        }

        /**
         * The index goes to the constructor and, with the component name and launch options, into
         * the argument bundle.
         */
        fun build(index: Int): ZTEReactFragment {
            return createFragment(index, mComponentName, mLaunchOptions)
        }
    }
}
