/*
 * Lets React Native JavaScript read and write app settings stored through MmkvUtils, and open
 * settings screens through a router service. Getters answer through a Promise: some resolve a bare
 * boolean or a 0/1 int, others a map holding code 1000, msg "success" and data, and exceptions are
 * logged and turned into a rejection. Setters only write and return nothing to JavaScript. The
 * account-quit pair works as a one-shot flag: setAccountQuitFlag stores it, and the next
 * getAccountQuitFlag reports it and clears it. The two open methods need a foreground Activity on
 * the React context.
 */
package cn.com.talletia.rn.bridge.rnmodel

import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.router.settings.SettingInterface

import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

//通用设置：地图
private const val GENERAL_SETTING_MAP = "setting_map_type"

//通用设置：所在地理位置
private const val GENERAL_SETTING_LOCATION = "setting_location"

//通用设置：自动获取图片
private const val GENERAL_SETTING_AUTO_FETCH_IMAGE = "setting_auto_fetch_image"

//通用设置：离线模式
private const val GENERAL_SETTING_OFFLINE_MODE = "setting_offline_mode"

/**
 * Integer form of boolean settings sent to JavaScript: isAutoLoadImage and isOfflineMode resolve 1
 * when the stored value is true and 0 otherwise.
 */
private const val CONST_CLOSE = 0

private const val CONST_OPEN = 1

class RNSettingManager(reactContext: ReactApplicationContext?) :
    ReactContextBaseJavaModule(reactContext!!) {
    /**
     * Kept so the open methods can reach the current Activity.
     */
    private val reactContext: ReactApplicationContext? = reactContext
    /**
     * JavaScript finds this module under this name.
     */
    private val moduleName: String = "RNSettingManager"

    override fun getName(): String {
        return moduleName
    }

    /**
     * SUCCESS_CODE is the "code" in the map responses of getMapType and getUserLocationSwitch, and
     * the open methods write the same 1000 as a literal.
     */
    companion object {
        private const val ERROR_CODE = 1001
        private const val SUCCESS_CODE = 1000
        private const val SUCCESS_MSG = "success"
    }

    //获取WiFi自动下载开关
    @ReactMethod
    fun getWifiAutoDownload(promise: Promise) {
        // Falls back to false when nothing is stored under the key.
        var autoDownLoad: Boolean =
            MmkvUtils.getBoolean("wifiAutoDownload", false)
        promise.resolve(autoDownLoad)
    }



    //获取地图类型
    @ReactMethod
    fun getMapType(promise: Promise?) {
        // With no promise there is no way to answer, so the method returns without reading the
        // setting.
        if (promise == null) {
            return
        }
        try {
            // The response has the shape {code: 1000, msg: "success", data: int}, and data is 0
            // when no map type has been stored.
            val res: WritableMap = Arguments.createMap().apply {
                putInt("code", SUCCESS_CODE)
                putString("msg", "success")
                putInt("data", MmkvUtils.getInt(GENERAL_SETTING_MAP, 0))
            }
            promise.resolve(res)
        } catch (e: Exception) {
            e.printStackTrace()
            ZLogger.e(::getMapType.name, e.localizedMessage, e)
            promise.reject("10001", e)
        }
    }

    //获取用户位置权限是否开启
    @ReactMethod
    fun getUserLocationSwitch(promise: Promise?) {
        if (promise == null) {
            return
        }
        try {
            val res: WritableMap = Arguments.createMap().apply {
                putInt("code", SUCCESS_CODE)
                putString("msg", "success")
                // Here data is a boolean, false when the setting is unset.
                putBoolean("data", MmkvUtils.getBoolean(GENERAL_SETTING_LOCATION, false))
            }
            promise.resolve(res)
        } catch (e: Exception) {
            e.printStackTrace()
            ZLogger.e(::getUserLocationSwitch.name, e.localizedMessage, e)
            promise.reject("10001", e)
        }
    }



    /**
     * Writes the same key that getWifiAutoDownload reads.
     */
    @ReactMethod
    fun setWifiAutoDownload(autoDownload: Boolean) {
        MmkvUtils.put("wifiAutoDownload", autoDownload)
    }

    //获取账号中断标记，读取后清除
    @ReactMethod
    fun getAccountQuitFlag(promise: Promise) {
        val isRelogin: Boolean =
            MmkvUtils.getBoolean("accountQuit", false)
        var quitFlag: String = ""
        // The code is read and both keys are reset only when the flag is set. So after
        // setAccountQuitFlag(true, code), the first read resolves true and a second read resolves
        // false.
        if (isRelogin) {
            quitFlag =
                MmkvUtils.getString("accountQuitCode", "")
            MmkvUtils.put("accountQuit", false)
            MmkvUtils.put("accountQuitCode", "")
        }
        var chageMap: WritableMap = Arguments.createMap().apply {
            putBoolean("accountQuit", isRelogin)
            putString("accountQuitCode", quitFlag)
        }
        promise.resolve(isRelogin)
    }

    /**
     * Stores the flag and its code side by side, for getAccountQuitFlag to read and clear.
     */
    @ReactMethod
    fun setAccountQuitFlag(accountQuit: Boolean, quitCode: String) {
        MmkvUtils.put("accountQuit", accountQuit)
        MmkvUtils.put("accountQuitCode", quitCode)
    }


    /**
     * 自动加载图片
     */
    @ReactMethod
    fun isAutoLoadImage(promise: Promise) {
        // No default is passed to getBoolean here, and the stored boolean is mapped to CONST_OPEN
        // or CONST_CLOSE instead of being resolved directly.
        promise.resolve(if (MmkvUtils.getBoolean(GENERAL_SETTING_AUTO_FETCH_IMAGE)) CONST_OPEN else CONST_CLOSE)
    }

    /**
     * 离线模式
     */
    @ReactMethod
    fun isOfflineMode(promise: Promise) {
        promise.resolve(if (MmkvUtils.getBoolean(GENERAL_SETTING_OFFLINE_MODE) ) CONST_OPEN else CONST_CLOSE)
    }

    /**
     * 打开故障上报
     */
    @ReactMethod
    fun openFaultReport(param: ReadableMap?, promise: Promise?) {
        if (promise == null) {
            return
        }
        try {
            // The settings service is looked up by router path. If the result is null or not a
            // SettingInterface, the cast below throws and the catch turns that into a rejection.
            val service = ARouter.getInstance()
                .build("/cn_com_talletia_settings/settingService").navigation()
            // Logs the simple class name of whatever the router returned, or null.
            ZLogger.w(
                "Router",
                "[getRouterService]: /cn_com_talletia_settings/settingService = ${service?.javaClass?.simpleName}, ${TraceUtil.of(6)}"
            )
            val settingInterface = service as SettingInterface
            // Needs a foreground Activity: with none, !! throws and the promise is rejected with
            // "1001".
            settingInterface.openLogReportActivity(reactContext?.currentActivity!!)

            // Resolves only after the open call has returned, with an empty data map.
            val res: WritableMap = Arguments.createMap().apply {
                putInt("code", 1000)
                putString("msg", "success")
                putMap("data", Arguments.createMap())
            }
            promise.resolve(res)
        } catch (e: Exception) {
            e.printStackTrace()
            ZLogger.e(::openFaultReport.name, e.localizedMessage ?: "", e)
            promise.reject("1001", e)
        }
    }
    /**
     * 打开通用设置
     */
    @ReactMethod
    fun openGeneralSetting(promise: Promise?) {
        if (promise == null) {
            return
        }
        try {
            // Same lookup, checks and failure handling as openFaultReport; only the screen that
            // opens differs.
            val service = ARouter.getInstance()
                .build("/cn_com_talletia_settings/settingService").navigation()
            ZLogger.w(
                "Router",
                "[getRouterService]: /cn_com_talletia_settings/settingService = ${service?.javaClass?.simpleName}, ${TraceUtil.of(6)}"
            )
            val settingInterface = service as SettingInterface
            settingInterface.openGeneralSettingActivity(reactContext?.currentActivity!!)

            val res: WritableMap = Arguments.createMap().apply {
                putInt("code", 1000)
                putString("msg", "success")
                putMap("data", Arguments.createMap())
            }
            promise.resolve(res)
        } catch (e: Exception) {
            e.printStackTrace()
            ZLogger.e(::openGeneralSetting.name, e.localizedMessage ?: "", e)
            promise.reject("1001", e)
        }
    }

}
