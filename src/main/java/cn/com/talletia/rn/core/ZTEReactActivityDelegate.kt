/*
 * Runs a React Native screen inside a BaseReactActivity. loadRNApp stores the bundle path, module
 * path, launch options and developer flag, then checks that the bundle file exists. It inflates
 * the container layout and starts the React application in its root view, using a ReactNativeHost
 * that getReactNativeHost creates lazily and caches. prepareFrame then wires the capsule title bar
 * and menu around the React view, reading the app's app.json for the capsule type and version
 * code. Private fields of the React Native base classes are written through reflection, so these
 * calls depend on those field names. loadRNApp must run before the host builds its instance
 * manager, because the host reads the lateinit paths at that point.
 */
package cn.com.talletia.rn.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.graphics.drawable.toBitmap
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.commonutils.imagepicker.util.FileUtil
import cn.com.talletia.framework.base.getString
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.Languages
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.rn.BuildConfig
import cn.com.talletia.rn.R
import cn.com.talletia.rn.RNServiceActivity
import cn.com.talletia.rn.activities.AppDetailActivity
import cn.com.talletia.rn.activities.RNAboutActivity
import cn.com.talletia.rn.bridge.rnpackage.PackageManager
import cn.com.talletia.router.appupdate.RNConfig
import cn.com.talletia.router.rn.RNContainerInterface
import cn.com.talletia.router.rn.RNServiceParams

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.infer.annotation.Assertions
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.soloader.SoLoader
import com.google.gson.Gson
import com.tencent.mars.xlog.Log

import java.io.File
import java.lang.reflect.Field

/**
 * 管理RN生命周期及业务
 */
class ZTEReactActivityDelegate(private val activity: BaseReactActivity) :
    ReactActivityDelegate(activity as Activity, null) {

    /**
     * Returned by the getLaunchOptions override; it stays null until loadRNApp sets it.
     */
    private var launchOptions: Bundle? = null
    /**
     * Built once by getReactNativeHost and reused until clear sets it back to null.
     */
    private var reactNativeHost: ReactNativeHost?=null
    /**
     * Handler passed to loadRNApp and written into the instance manager's private back-button
     * field.
     */
    private var defaultBackButtonImpl: DefaultHardwareBackBtnHandler?=null
    private val logTag = "RNLog"
    /**
     * Read by the host's getJSMainModuleName when developer support is off; reading it before
     * loadRNApp throws UninitializedPropertyAccessException.
     */
    private lateinit var jsMainModulePath:String
    /**
     * Full path to main.jsbundle inside the directory given to loadRNApp; the host returns it from
     * getJSBundleFile.
     */
    private lateinit var jsBundleFileRN:String
    private lateinit var appId:String
    /**
     * When true, the host reports "index" as the main module name instead of jsMainModulePath.
     */
    private var useDeveloperSupport = false
    /**
     * Set by the root view's layout listener after it shifts the title bar once; prepareFrame
     * returns early when it is already true.
     */
    private var titleBarAdjusted = false
    /**
     * Read by updateFavoriteTitle to pick the menu label, and passed to AppDetailActivity as
     * APP_IS_MYAPP.
     */
    private var isMyApp = false
    /**
     * Assigned only after the bundle check in loadRNApp passes, which is why finalize checks
     * isInitialized.
     */
    lateinit var rootView: ReactRootView
    /**
     * Application handed to both the ReactNativeHost constructor and the instance manager builder.
     */
    var reactApplication : Application = BaseApp.instance

    /**
     * Fields are stored first because the host's overrides read them when the instance manager is
     * built during startReactApplication. If the component name is empty or the bundle file is
     * missing, the bundle directory is deleted and the activity finishes without rendering
     * anything.
     */
    fun loadRNApp(
        mainComponentName: String,
        jsMainModulePath: String,
        jsBundleFile: String,
        launchOptions: Bundle?,
        appId:String,
        isDevSupport: Boolean,
        defaultBackButtonImpl: DefaultHardwareBackBtnHandler
    ) {

        this.launchOptions = launchOptions
        this.jsMainModulePath = jsMainModulePath
        // For example, a jsBundleFile of /data/rn/A1 gives /data/rn/A1/main.jsbundle.
        this.jsBundleFileRN = jsBundleFile + File.separator +"main.jsbundle"
        this.appId = appId
        this.useDeveloperSupport = isDevSupport
        this.defaultBackButtonImpl = defaultBackButtonImpl

        Log.d(logTag,"loadRNApp mainComponentName:$mainComponentName--jsBundleFileRN:$jsBundleFileRN")
        if (TextUtils.isEmpty(mainComponentName) || TextUtils.isEmpty(jsBundleFileRN)||!File(jsBundleFileRN).exists()) {
            Log.i(logTag,"loadRNApp error:$jsBundleFileRN")
            // Deletes the whole directory that was passed in, not only the missing bundle file.
            FileUtil.deleteDirectory(jsBundleFile)
            if("fttrelife".contains("smartlife")){
                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                val builder = Data.Builder()
                builder.putString("action", "com.talletia.smarthome.plugin.action.single.rn.force.update")
                builder.putString("appId", appId)
                builder.putString("rnOid", launchOptions!!.getString("deviceId",""))
                val cls = Class.forName("com.talletia.smarthome.plugin.PluginDownloadWorker")
                val request = OneTimeWorkRequest.Builder(cls as Class<out ListenableWorker>)
                        .setConstraints(constraints)
                        .setInputData(builder.build())
                        .build()
                android.util.Log.d("ReactActivityDelegate", "loadRNApp: id = ${request.id}")
                WorkManager.getInstance(context).enqueueUniqueWork("com.talletia.smarthome.plugin.action.single.rn.force.update --- ${System.currentTimeMillis()}", ExistingWorkPolicy.KEEP, request)
            }
            // Returning here leaves rootView uninitialized and skips prepareFrame.
            this@ZTEReactActivityDelegate.activity.finish()
            return
        }
        // The layout must be set before findViewById can find rn_root_view.
        activity.setContentView(R.layout.rn_container)
        rootView = getPlainActivity().findViewById(R.id.rn_root_view)
        // The first call to getReactNativeHost creates the host, and reading reactInstanceManager
        // triggers createReactInstanceManager.
        rootView.startReactApplication(getReactNativeHost()?.reactInstanceManager,mainComponentName,getLaunchOptions())
        // prepareFrame needs rootView assigned because it adds a layout listener to it.
        prepareFrame()
        try {
            val clazz = ReactInstanceManager::class.java
            // Replaces the instance manager's private back-button handler with the one given to
            // loadRNApp, so React Native falls back to it when JavaScript does not handle a back
            // press. If the lookup or write fails, the error is only printed and the manager keeps
            // its own handler.
            val fb = clazz.getDeclaredField("mDefaultBackButtonImpl")
            fb.isAccessible = true
            fb.set(getReactNativeHost()?.reactInstanceManager,defaultBackButtonImpl)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun prepareFrame() {
        // Reads rn/<appId>/app.json under the external files dir. A missing or unreadable file gives
        // capsuleType 0, which hides the title bar.
        val appJson = File(File(BaseApp.instance.getExternalFilesDir(null),"rn"+File.separator+appId),"app.json")
        val capsuleType = if (appJson.exists()) {
            try {
                val appString = appJson.readText()
                val config = Gson().fromJson(appString, RNConfig::class.java)
                config.capsuleType
            } catch (e: Exception) {
                0
            }
        } else 0

        // This check comes after app.json is read, so the file is still read when the method
        // returns early.
        if (titleBarAdjusted) {
            return
        }

        // Casts to RNServiceActivity, and every rnParams use below asserts non-null with !!, so
        // another activity type or missing params throws here.
        val activity = activity as RNServiceActivity
        val appName =
            if (Languages.isChinese) activity.rnParams!!.appName else activity.rnParams!!.appNameEn


        val mask = activity.findViewById<View>(R.id.rn_app_mask)
        val menu = activity.findViewById<View>(R.id.rn_app_menu)
        val titleBar = activity.findViewById<View>(R.id.rn_app_title_bar)

        // A capsuleType of 0 hides the title bar; any other value shows it.
        if(capsuleType == 0){
            titleBar.visibility = View.GONE
        }else{
            titleBar.visibility = View.VISIBLE
        }

        val delegate = this
        // The growth between two layouts is measured at the bottom edge, and a change larger than
        // a third of (bottom - left) is ignored. For example, with left 0, a bottom moving from
        // 1800 to 1880 gives 80, which is under 600, so the bar moves down 80 and the flag stops
        // further moves. A move from 1200 to 1900 gives 700, which is over 633, so it is skipped.
        // The first layout has oldBottom 0 and is skipped, and so is a shrink.
        rootView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val decrease = bottom - oldBottom
            if (decrease > ((bottom - left) / 3)) return@addOnLayoutChangeListener
            if (!delegate.titleBarAdjusted) if (bottom > oldBottom && oldBottom != 0) {
                titleBar.y += decrease
                delegate.titleBarAdjusted = true
            }
        }
        // Refreshes the favourite label before showing the mask and menu, so the text matches
        // isMyApp.
        activity.findViewById<ImageButton>(R.id.capsule_more).setOnClickListener {
            delegate.updateFavoriteTitle()
            mask.visibility = View.VISIBLE
            menu.visibility = View.VISIBLE
        }
        activity.findViewById<ImageButton>(R.id.capsule_close).setOnClickListener {
            // The close button navigates to the /main/home route rather than finishing this
            // activity.
            ARouter.getInstance().build("/main/home").navigation(delegate.activity)
        }
        mask.setOnClickListener {
            menu.visibility = View.GONE
            mask.visibility = View.GONE
        }
        val title = activity.findViewById<TextView>(R.id.rn_app_menu_title)
        title.text = appName
        // Scales the icon so its shorter side is 62 px, using integer math. For example, a 100x200
        // icon gets bounds of 62x124. setCompoundDrawables draws using the drawable's own bounds,
        // which is why they are set first.
        Glide.with(activity).load(activity.rnParams!!.iconUrl).into(object : CustomTarget<Drawable?>() {
                    override fun onResourceReady(d: Drawable, transition: Transition<in Drawable?>?) {
                        d.toBitmap().apply {
                            if(width < height){
                                d.setBounds(0,0,62,62 * height / width)
                            }else{
                                d.setBounds(0,0,62 * width / height,62)
                            }
                        }
                        title.setCompoundDrawables(d, null, null, null)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        // Opens the app detail page with the app id, the version code from app.json, the name, the
        // component name, the logo and the my-app flag.
        title.setOnClickListener {
            mask.visibility = View.GONE
            val intent = Intent(delegate.activity, AppDetailActivity::class.java)
            intent.putExtra("APPID",appId)
            val appJson = File(File(BaseApp.instance.getExternalFilesDir(null),"rn"+File.separator+appId),"app.json")
            // Like the capsuleType read, a broken app.json here falls back to version 0 instead
            // of throwing.
            val appVer = if (appJson.exists()) {
                try {
                    val appString = appJson.readText()
                    val config = Gson().fromJson(appString, RNConfig::class.java)
                    config.versionCode
                } catch (e: Exception) {
                    0
                }
            } else 0
            intent.putExtra("VERSIONCODE",appVer)
            // In either language this resolves to the same value as appName.
            intent.putExtra("APPNAME",if(Languages.isChinese)appName else activity.rnParams!!.appNameEn)
            intent.putExtra("KEY_APP_COMPONENT",activity.rnParams!!.componentName)
            intent.putExtra("APPLOGO",activity.rnParams!!.iconUrl)
            intent.putExtra("APP_IS_MYAPP",delegate.isMyApp)
            delegate.activity.startActivity(intent)
        }
        activity.findViewById<Button>(R.id.rn_app_menu_cancel).setOnClickListener {
            menu.visibility = View.GONE
            mask.visibility = View.GONE
        }
        // Starts a separate RN app through the router service, passing the JSON {"type":"new"}
        // under the key appData. The log line records "null" when no service resolves, but the
        // cast that follows needs a non-null RNContainerInterface.
        activity.findViewById<ImageButton>(R.id.rn_fault_report).setOnClickListener {
            mask.visibility = View.GONE
            val rnServiceParams = RNServiceParams()
            rnServiceParams.componentName = "com.talletia.shotrn"
            // The app id depends on whether BuildConfig.BUILD_TYPE equals "release".
            rnServiceParams.appId = if(BuildConfig.BUILD_TYPE == "release") "A03448" else "A05987"
            rnServiceParams.paramKey = "appData"

            val params = JSONObject()
            params["type"] = "new"
            rnServiceParams.paramValue = params.toString()
            val iRouterInterface = ARouter.getInstance().build("/cn_com_talletia_rn/rnService").navigation()
            val serviceName = if (iRouterInterface != null) iRouterInterface.javaClass.simpleName else "null"
            ZLogger.w("Router", "[getRouterService]: /cn_com_talletia_rn/rnService = $serviceName, ${TraceUtil.of(6)}")
            (iRouterInterface as RNContainerInterface).startRNServiceActivity(rnServiceParams)
        }
        // Opens the about page with the same app.json version lookup; unlike the detail page,
        // APPNAME here is always appName.
        activity.findViewById<ImageButton>(R.id.rn_about).setOnClickListener {
            mask.visibility = View.GONE
            val intent = Intent(delegate.activity, RNAboutActivity::class.java)
            intent.putExtra("APPID",appId)
            val appJson = File(File(BaseApp.instance.getExternalFilesDir(null),"rn"+File.separator+appId),"app.json")
            val appVer = if (appJson.exists()) {
                try {
                    val appString = appJson.readText()
                    val config = Gson().fromJson(appString, RNConfig::class.java)
                    config.versionCode
                } catch (e: Exception) {
                    0
                }
            } else 0
            intent.putExtra("VERSIONCODE",appVer)
            intent.putExtra("APPNAME",appName)
            intent.putExtra("APPLOGO",activity.rnParams!!.iconUrl)
            delegate.activity.startActivity(intent)
        }
    }

    /**
     * 根据是否已添加到我的应用，更新菜单中的收藏标题
     */
    fun updateFavoriteTitle() {
        // Returns silently when the current layout has no such view.
        val view = activity.findViewById<TextView>(R.id.rn_add_to_fav_title) ?: return
        if (isMyApp) {
            view.text = getString(R.string.remove_from_my_app)
        } else {
            view.text = getString(R.string.set_to_my_app)
        }
    }

    /**
     * Writes the base class's private mMainComponentName and mReactDelegate through reflection.
     * The new ReactDelegate's createRootView forwards to this delegate's createRootView. The
     * ReactDelegate captures getReactNativeHost() and getLaunchOptions() at call time, so launch
     * options are null if this runs before loadRNApp. A missing field throws NoSuchFieldException,
     * which is not caught here.
     */
    @SuppressLint("BlockedPrivateApi")
    fun createDelegate(mainComponentName: String) {
        // The superclass is ReactActivityDelegate, because this class extends it directly.
        val clazz = this.javaClass.superclass
        var declaredField: Field?=null
        declaredField = clazz?.getDeclaredField("mMainComponentName")
        declaredField?.isAccessible = true
        declaredField?.set(this, mainComponentName)
        val delegate = object : ReactDelegate(plainActivity, getReactNativeHost(), mainComponentName, getLaunchOptions()) {
            override fun createRootView(): ReactRootView {
                return this@ZTEReactActivityDelegate.createRootView()
            }
        }
        val name = this.javaClass.superclass
        var nameField: Field?=null
        nameField = name?.getDeclaredField("mReactDelegate")
        nameField?.isAccessible = true
        nameField?.set(this, delegate)
    }

    /**
     * Returns the bundle stored by loadRNApp instead of the base class's value.
     */
    override fun getLaunchOptions(): Bundle? {
        return launchOptions
    }

    /**
     * The anonymous host's overrides read the delegate's fields each time they are called, not
     * when the host is created.
     */
    override fun getReactNativeHost(): ReactNativeHost? {
        if (reactNativeHost == null) {
            reactNativeHost = object : ReactNativeHost(reactApplication) {

                override fun getPackages(): List<ReactPackage> {
                    return PackageManager.getRNPackages()
                }

                override fun getJSMainModuleName(): String {
                    if (getUseDeveloperSupport()) {
                        Log.i(logTag,"getJSMainModuleName:index")
                        return "index"
                    }
                    Log.i(logTag,"getJSMainModuleName:$jsMainModulePath")
                    return jsMainModulePath
                }

                override fun getUseDeveloperSupport(): Boolean {
                    Log.i(logTag,"getUseDeveloperSupport:${this@ZTEReactActivityDelegate.useDeveloperSupport}")
                    return this@ZTEReactActivityDelegate.useDeveloperSupport
                }

                override fun getJSBundleFile(): String? {
                    Log.i(logTag,"getJSBundleFile:$jsBundleFileRN")
                    return jsBundleFileRN
                }

                // Builds the manager with this activity as the current activity, an initial
                // RESUMED lifecycle and Hermes as the JS engine.
                override fun createReactInstanceManager(): ReactInstanceManager {
                    ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_START)
                    val builder = ReactInstanceManager.builder()
                            .setApplication(reactApplication)
                            .setCurrentActivity(activity as Activity)
                            .setJSMainModulePath(getJSMainModuleName())
                            .setUseDeveloperSupport(getUseDeveloperSupport())
                            .setRedBoxHandler(redBoxHandler)
                            .setJavaScriptExecutorFactory(javaScriptExecutorFactory)
                            .setUIImplementationProvider(uiImplementationProvider)
                            .setJSIModulesPackage(jsiModulePackage)
                            .setInitialLifecycleState(LifecycleState.RESUMED)
                        .setJsEngineAsHermes(true)
                    // The packages come from PackageManager.getRNPackages through the getPackages
                    // override.
                    for (reactPackage in packages) {
                        builder.addPackage(reactPackage)
                    }
                    // A non-null path from getJSBundleFile is loaded from disk; otherwise the
                    // asset name is used, and assertNotNull throws if it is null.
                    val jsBundleFile = jsBundleFile
                    if (jsBundleFile != null) {
                        builder.setJSBundleFile(jsBundleFile)
                    } else {
                        builder.setBundleAssetName(Assertions.assertNotNull(bundleAssetName))
                    }
                    Log.d(logTag, "SoLoader start Enable_Hermes:true")
                    // Initializes SoLoader with native exopackage off before build, so the native
                    // libraries can be loaded.
                    SoLoader.init(BaseApp.instance.applicationContext, false)
                    Log.d(logTag, "SoLoader end")
                    val mReactInstanceManager = builder.build()
                    ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_END)
                    return mReactInstanceManager
                }
            }
        }

        return reactNativeHost
    }

    /**
     * Does not call super, so the base class's own startup does not run; the React app starts only
     * through loadRNApp.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        activity.bindView()
    }

    /**
     * ReactNativeHost.clear destroys its instance manager; dropping the reference makes the next
     * getReactNativeHost call build a fresh host.
     */
    fun clear(){
        Log.d(logTag,"clear")
        reactNativeHost?.clear()
        reactNativeHost = null
    }

    fun finalize() {
        Log.d(logTag,"unmountReactApplication")
        // The guard covers a loadRNApp call that finished the activity before rootView was
        // assigned.
        if(::rootView.isInitialized){
            rootView.unmountReactApplication()
        }
    }

    /**
     * Returns the base result, which is true when React Native consumed the back press.
     */
    override fun onBackPressed(): Boolean {
        return super.onBackPressed()
    }
}
