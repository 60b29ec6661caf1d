/*
 * Exposes a React Native native module that lets JavaScript open, close and query RN mini-app
 * activities. Launch calls build RNServiceParams from the JS maps and start the RN container
 * through an ARouter route or an in-package intent action, usually started for result with request
 * code 10010. The single mOpenPromise slot links such a launch to the later onActivityResult
 * callback, which resolves it with any JSON string that closeCurrentRN(p, promise) put on the
 * result intent. Launch outcomes are reported by resolving the promise with a code and msg map,
 * failures included; getContainerInfo is the one method that rejects.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.JsonUtil
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.rn.RNServiceActivity
import cn.com.talletia.rn.rnLog
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.rn.RNContainerConfig
import cn.com.talletia.router.rn.RNServiceParams

import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.tencent.mars.xlog.Log
import com.talletia.smarthome.nas.launcher.BackRnMessage

import java.io.File

import org.greenrobot.eventbus.EventBus

/**
 * Also an ActivityEventListener, so results of activities started for result from the host
 * activity come back into onActivityResult.
 */
class RNContainerManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * getName returns this, so JavaScript reaches the module as NativeModules.RNContainerManager.
     */
    private val MODULE_NAME: String = "RNContainerManager"

    /**
     * Passed to both result-based launch paths; onActivityResult ignores any result carrying
     * another request code.
     */
    private val intentRequestCode: Int = 10010

    /**
     * Set by closeCurrentRN(p, promise) only when it has data; onActivityResult reads the data
     * extra only for this code.
     */
    private val intentResultCode: Int = 20010

    /**
     * Intent extra key carrying the JSON string of the closing mini-app's map back to the
     * launching side.
     */
    private val intentResultData: String = "RNCallBack"

    private var mContext: ReactApplicationContext = reactContext

    /**
     * Holds at most one pending launch promise; a new openNewRN or openNewRNWithWithMoreParas call
     * overwrites it, so an earlier waiting promise is no longer reachable from here.
     */
    private var mOpenPromise: Promise? = null

    /**
     * Reported to JavaScript as rnV by getContainerInfo.
     */
    private val rnVersion = "0.59.10"

    /**
     * Keys of the maps JavaScript receives: code, msg and data at top level, with appV, containerV
     * and rnV inside data.
     */
    private val KEY_CODE = "code"
    private val KEY_MSG = "msg"
    private val KEY_DATA = "data"
    private val KEY_APPV = "appV"
    private val KEY_CONTAINERV = "containerV"
    private val KEY_RNV = "rnV"

    override fun getName() = MODULE_NAME

    init {
        // Without this registration onActivityResult is never called and launch promises that wait
        // for a result stay pending.
        reactContext.addActivityEventListener(this)
    }

    /**
     * 退出所有RN小应用(Activity)，回到初始页面
     */
    @ReactMethod
    fun backAllRN() {
        rnLog.i("RNLog", "backAllRN")
        // currentActivity can be null; the type check then fails and only the event below is
        // posted.
        val activity = this.mContext.currentActivity
        if(activity is RNServiceActivity) {
            rnLog.i("RNLog", "backAllRN RNServiceActivity")
            activity.finish()
        } else {
            rnLog.i("RNLog", "backAllRN home")
        }
        // Posted in both branches, so subscribers get BackRnMessage whether or not an RN activity
        // was finished.
        EventBus.getDefault().post(BackRnMessage())
    }

    /**
     * 关闭当前RN页面 (JS reaches closeCurrentRN(p, promise) below: one name takes one @ReactMethod)
     */
    fun closeCurrentRN() {
        rnLog.i("RNLog", "closeCurrentRN")
        this.mContext.currentActivity?.finish()
    }

    /**
     * js传递来的map转换为bundle
     */
    fun convertReadableMapToBundle (rnStartParam: ReadableMap?): Bundle {
        val bundle = Bundle()
        // A null map yields an empty Bundle rather than null.
        if(rnStartParam == null) {
            return bundle
        }
        // An exception stops the copy but still returns the Bundle with the keys copied so far.
        try {
            val iterator = rnStartParam.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                // Maps, arrays and null values fall into the else branch and are dropped.
                when (rnStartParam.getType(key)) {
                    ReadableType.Boolean -> bundle.putBoolean(key, rnStartParam.getBoolean(key))
                    ReadableType.Number -> {
                        // Only whole numbers are kept, stored as Int: 3.0 becomes 3, while 2.5
                        // fails the round-trip check and is left out, as is 1e10, whose toInt
                        // result differs from the original value.
                        val isInt = rnStartParam.getDouble(key) == rnStartParam.getDouble(key).toInt().toDouble()
                        if (isInt)
                            bundle.putInt(key, rnStartParam.getDouble(key).toInt())
                    }
                    ReadableType.String -> bundle.putString(key, rnStartParam.getString(key))
                    else -> {}
                }
            }
        } catch (e: Exception) {
            rnLog.i("RNLog", "convertReadableMapToBundle fail")
        }
        return bundle
    }


    /**
     * 获取容器信息
     */
    @ReactMethod
    fun getContainerInfo(promise: Promise) {
        // getPackageInfo can throw if the package lookup fails; the catch turns that into a
        // promise rejection.
        try {
            val map = Arguments.createMap().apply {
                putInt(KEY_CODE, 1000)
                putString(KEY_MSG, "success")

                val dataMap = Arguments.createMap().apply {

                    val packageInfo = mContext.packageManager.getPackageInfo(mContext.packageName, 0)
                    putString(KEY_APPV, packageInfo.versionName)
                    // 容器版本写死
                    putString(KEY_CONTAINERV, "2.2")
                    putString(KEY_RNV, rnVersion)
                }
                putMap(KEY_DATA, dataMap)
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * 打开单一RN小应用(Activity)
     */
    @ReactMethod
    fun launchSingleRNApp(readableMap: ReadableMap?, promise: Promise) {
        Log.d("RNLog","launchSingleRNApp")
        // Starts as the 1002 answer and is switched to 1000 only once both appId and componentName
        // are non-empty.
        val resultMap = Arguments.createMap()
        resultMap.putInt("code", 1002)
        resultMap.putString("msg", "Invalid parameter")

        try {
            if (readableMap != null) {
                val params = ReadableMapZte(readableMap)
                val appId = params.getString("appId", "")
                val appName = params.getString("appName", "")
                val appNameEn = params.getString("appNameEn","")
                val componentName =  params.getString("componentName", "")
                val iconUrl =  params.getString("iconUrl", "")
                val paramKey = params.getString("paramKey", "")
                val paramValue = params.getString("paramValue", "")
                params.getBoolean("offline", false)
                val validAppId = appId.isNotEmpty()

                val validComponentName = componentName.isNotEmpty()

                if (validAppId && validComponentName) {

                    resultMap.putInt("code", 1000)
                    resultMap.putString("msg", "success")
                    val rnServiceParams = RNServiceParams().apply {
                        this.appId = appId
                        this.appName = appName
                        this.appNameEn = appNameEn
                        this.componentName = componentName
                        this.iconUrl = iconUrl
                        this.paramKey = paramKey
                        this.paramValue = paramValue
                    }
                    //启动RNServiceActivity前，关闭RN更新
                    val service = ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation()
                    // The logged name falls back to "null" when the route yields no service
                    // object.
                    val serviceName = service?.javaClass?.simpleName ?: "null"
                    ZLogger.w("Router", "[getRouterService]: /cn_com_talletia_app_update/appUpdateService = $serviceName, ${TraceUtil.of(6)}")
                    val appUpdate = service as AppUpdateInterface
                    appUpdate.onDestroy()
                    // Plain navigation without a request code, so this launch never reaches
                    // onActivityResult and mOpenPromise is left untouched.
                    ARouter.getInstance()
                        .build("/cn_com_talletia_rn/rn/rnservice")
                        .withObject("rn_param", rnServiceParams)
                        .navigation()

                    // The calling activity is closed after the new RN service activity has been
                    // started.
                    mContext.currentActivity?.finish()
                }
            }
            // Resolves 1002 for a null map or an empty appId or componentName, and 1000 after a
            // launch.
            promise.resolve(resultMap)
        } catch (e: Exception) {
            e.printStackTrace()
            // Overwrites a 1000 already set: valid ids with a failing service lookup or navigation
            // end as 1005 with the exception's message.
            resultMap.putInt("code", 1005)
            resultMap.putString("msg", e.message)
            promise.resolve(resultMap)
        }
    }

    /**
     * 小应用回调容器
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for intentRequestCode settle the held promise. resultCode 20010, which
        // closeCurrentRN(p, promise) sets, also carries the returned data.
        if (requestCode != intentRequestCode) return
        // Other codes, such as RESULT_CANCELED after a back press or a close without data, fall to
        // the else branch and resolve success without a data field.
        if (intentResultCode == resultCode) {
            mOpenPromise?.run {
                val resultMap = Arguments.createMap()

                resultMap.putInt(KEY_CODE, 1000)
                resultMap.putString(KEY_MSG, "success")

                // When the intent is null the map resolves without a data key.
                data?.let { it ->
                    val result = it.getStringExtra(intentResultData)
                    rnLog.i("RNLog", "onActivityResult::$result")
                    resultMap.putString(KEY_DATA, result)
                }
                resolve(resultMap)
            }
        } else {
            mOpenPromise?.resolve(Arguments.createMap().apply {
                putInt(KEY_CODE, 1000)
                putString(KEY_MSG, "success")
            })
        }
        // Any result for intentRequestCode clears the held promise after settling it. Only one
        // launch can wait for a result at a time.
        mOpenPromise = null
    }

    /**
     * Intents are not handled; the method exists only to satisfy ActivityEventListener.
     */
    override fun onNewIntent(intent: Intent?) {

    }

    /**
     * 打开新的RN小应用
     */
    @ReactMethod
    fun openNewRN(p: ReadableMap, promise: Promise) {
        Log.d("RNLog","launchSingleRNApp openNewRN")


        val resultMap = Arguments.createMap()
        resultMap.putInt(KEY_CODE, 1002)
        resultMap.putString(KEY_MSG, "Invalid parameter")
        //保留promise，留给onActivityResult回调
        mOpenPromise = promise

        // The whole parameter map is logged as JSON before any validation.
        val log = JsonUtil.toJson(p.toHashMap())
        rnLog.d("RNLog","openNewRN::$log")

        try {
            // App identity comes only from the nested launchParams map, while paramKey,
            // paramValue, supportRNUpdate and multiModule are read from the top level of p.
            val params = ReadableMapZte(p)
            //应用信息
            val appMap = params.getMap("launchParams")
            if (null != appMap) {
                val appId = appMap.getString("appId", "")
                val componentName =  appMap.getString("componentName", "")
                val validAppId = !TextUtils.isEmpty(appId)
                val validComponentName = !TextUtils.isEmpty(componentName)
                // For example {launchParams:{appId:"a",componentName:"c"}} passes, while a missing
                // or empty componentName resolves the 1002 map at once.
                if (validAppId && validComponentName) {
                    val appName = appMap.getString("appName", "")
                    val appNameEn = appMap.getString("appNameEn", "")
                    val iconUrl =  appMap.getString("iconUrl", "")
                    val offline = appMap.getBoolean("offline", false)

                    //参数
                    val paramKey = params.getString("paramKey", "")
                    val paramValue = params.getString("paramValue", "")
                    //是否支持更新
                    val supportRNUpdate = params.getBoolean("supportRNUpdate",true)
                    //是否多实例
                    val multiModule = params.getBoolean("multiModule",true)

                    val rnServiceParams = RNServiceParams().apply {
                        this.appId = appId
                        this.appName = appName
                        this.appNameEn = appNameEn
                        this.componentName = componentName
                        this.paramKey = paramKey
                        this.paramValue = paramValue
                        this.iconUrl = iconUrl
                        this.supportRNUpdate = supportRNUpdate

                    }
                    // offline from launchParams is handed to the container as
                    // enableFactorySettings.
                    val containerConfig = RNContainerConfig(
                        enableFactorySettings = offline
                    )

                    mContext.currentActivity?.also{
                        // Started for result with intentRequestCode and
                        // FLAG_ACTIVITY_MULTIPLE_TASK; on this path the method does not resolve
                        // the promise itself, which waits for onActivityResult.
                        ARouter.getInstance()
                            .build("/cn_com_talletia_rn/rn/rnservice")
                            .withFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                            .withObject("rn_param", rnServiceParams)
                            .withObject("rn_config", containerConfig)
                            .navigation(it, intentRequestCode)

                        //关闭自己
                        if(!multiModule){
                            //不需要回调了，单例rn已经被关闭
                            mOpenPromise = null
                            // Finishing the caller after the launch leaves only the new container
                            // running for this flow.
                            it.finish()
                        }

                    }
                } else {
                    // Clearing the slot before answering means a later activity result cannot
                    // resolve this promise again.
                    mOpenPromise = null
                    promise.resolve(resultMap)
                }
            } else {
                mOpenPromise = null
                promise.resolve(resultMap)
            }
        }catch (e: Exception) {
            e.printStackTrace()
            promise.resolve(resultMap)
        }
    }

    /**
     * 携带启动参数打开RN应用
     */
    @ReactMethod
    fun openNewRNWithWithMoreParas(pkParam: ReadableMap, rnStartParam: ReadableMap, promise: Promise) {

        val resultMap = Arguments.createMap()
        resultMap.putInt(KEY_CODE, 1002)
        resultMap.putString(KEY_MSG, "Invalid parameter")
        //保留promise，留给onActivityResult回调
        mOpenPromise = promise

        // Both the launch map and the start-parameter map are logged as JSON before validation.
        val log2 = JsonUtil.toJson(pkParam.toHashMap())
        val log3 = JsonUtil.toJson(rnStartParam.toHashMap())
        rnLog.i("RNLog","openNewRNWithWithMoreParas：pkParam=$log2 rnStartParam=$log3")

        try {
            val params = ReadableMapZte(pkParam)
            //应用信息
            val appMap = params.getMap("launchParams") ?: run {
                mOpenPromise = null
                promise.resolve(resultMap)
                return
            }
            val appId = appMap.getString("appId", "")
            val componentName =  appMap.getString("componentName", "")
            val validAppId = !TextUtils.isEmpty(appId)
            val validComponentName = !TextUtils.isEmpty(componentName)
            if (validAppId && validComponentName) {
                val appName = appMap.getString("appName", "")
                val appNameEn = appMap.getString("appNameEn", "")
                val iconUrl =  appMap.getString("iconUrl", "")

                //参数
                val paramKey = params.getString("paramKey", "")
                val paramValue = params.getString("paramValue", "")
                //是否多实例
                val multiModule = params.getBoolean("multiModule",true)

                //是否需要拿到打开的RN回传的参数
                val waitForResult = params.getBoolean("waitForResult", false)

                //启动参数
                val launchDeviceParams = convertReadableMapToBundle(rnStartParam)

                // supportRNUpdate is true only when no app.json exists under the external files
                // dir at rn/<appId>; for appId "x", an existing rn/x/app.json turns update support
                // off.
                val rnFile = File(BaseApp.instance.getExternalFilesDir(null), "rn${File.separator}${appId}")
                val mFile : File = File(rnFile, "app.json")
                val supportRNUpdate = !mFile.exists()



                val rnServiceParams = RNServiceParams().apply {
                    this.appId = appId
                    this.appName = appName
                    this.appNameEn = appNameEn
                    this.componentName = componentName
                    this.paramKey = paramKey
                    this.paramValue = paramValue
                    this.rnLaunchDeviceParams = launchDeviceParams
                    this.iconUrl = iconUrl
                    this.supportRNUpdate = supportRNUpdate
                }

                mContext.currentActivity?.also{activity->
                    val intent = Intent("com.talletia.smarthome.action.rn.container").apply {
                        putExtra("rnLaunchDeviceParams", rnServiceParams.rnLaunchDeviceParams)
                        putExtra("componentName", rnServiceParams.componentName)
                        putExtra("appName", rnServiceParams.appName)
                        putExtra("appId", rnServiceParams.appId)
                        putExtra("supportRNUpdate", rnServiceParams.supportRNUpdate)
                        // With waitForResult false the intent adds FLAG_ACTIVITY_NEW_TASK; with
                        // true no flags are set, so the started activity can return its result to
                        // this one.
                        flags = if (waitForResult) 0 else Intent.FLAG_ACTIVITY_NEW_TASK

                    }

                    // Pinning the package means only an activity of this app can resolve the
                    // action.
                    intent.setPackage(mContext.packageName)
                    // Started for result in both cases; the waitForResult check below decides
                    // whether the promise keeps waiting.
                    activity.startActivityForResult(intent, intentRequestCode)

                    //关闭自己
                    if (!multiModule) {
                        //不需要回调了，单例rn已经被关闭
                        mOpenPromise = null
                        activity.finish()
                    }

                    //不需要拿回传参数，结果直接返回。
                    if (!waitForResult) {
                        mOpenPromise = null
                        resultMap.putInt(KEY_CODE, 1000)
                        resultMap.putString(KEY_MSG, "success")
                        promise.resolve(resultMap)
                    }
                }
            } else {
                mOpenPromise = null
                promise.resolve(resultMap)
            }
        }catch (e: Exception) {
            e.printStackTrace()
            // Code stays 1002 but msg changes, so JavaScript can tell an exception from bad
            // parameters.
            resultMap.putString(KEY_MSG, "open exception")
            promise.resolve(resultMap)
        }
    }

    /**
     *
     * 小应用关闭
     * 会带回参数
     */
    @ReactMethod
    fun closeCurrentRN(p: ReadableMap?, promise: Promise?) {


        // Stays empty when p is null, and then no result is set on the activity.
        var result = ""
        p?.apply {
            val log = JsonUtil.toJson(p.toHashMap())
            result= "$log"
        }

        rnLog.i("RNLog","closeCurrentRN::$result" )

        mContext.currentActivity?.also{
            // Only a non-empty result sets intentResultCode; otherwise the finishing activity
            // reports its default code and the launcher's onActivityResult resolves success
            // without data.
            if (result.isNotEmpty()) {
                val intent = Intent().apply {
                    putExtra(intentResultData, result)
                }
                it.setResult(intentResultCode, intent)
            }

            // Finishing the activity is what delivers the result set above to the activity that
            // started it for result.
            it.finish()
        }
    }
}
