/*
 * Sets up shared services at process start and tracks activity state in process-wide companion
 * fields. attachBaseContext runs first: it calls MmkvUtils.init and creates the
 * ApplicationDelegate, and every later application callback is forwarded to that delegate, so
 * overriding createAppDelegate decides the delegate used. onCreate then publishes instance, sets
 * up logging and ARouter, runs the delegate, starts the cloud SDK and registers activity lifecycle
 * callbacks. Those callbacks keep the activity stack, the resumed and last paused activity names,
 * and a count of started activities. When that count moves between zero and one, isBackground
 * flips and the registered listeners are notified.
 */
package cn.com.talletia.app.base.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.logger.MFLog
import cn.com.talletia.app.base.ui.delegate.ApplicationDelegate
import cn.com.talletia.framework.base.templates.BaseApplication
import cn.com.talletia.framework.data.logger.ZLogger
import com.alibaba.android.arouter.exception.HandlerException
import com.alibaba.android.arouter.launcher.ARouter
import java.util.Stack
import lib.zte.homecare.AppErrorListener
import lib.zte.homecare.ZTEHomecareSDK

open class BaseApp : BaseApplication() {

    /**
     * Assigned in attachBaseContext. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var appDelegate : ApplicationDelegate
    open var projectSize: Integer = Integer(0)

    /**
     * 当前程序的上下文
     */
    companion object{
        lateinit var instance: BaseApp
        var appInited:Boolean = false
        /**
         * activity栈，记录打开的Activity
         */
        @JvmField
        val activityStack = Stack<String>()

        /**
         * 当前在前台的Activity
         */
        @JvmField
        var currentActivityName: String = ""

        /**
         * 暂停的Activity
         */
        @JvmField
        var lastActivityName: String = ""

        /**
         * 统计当前Activity的数量
         */
        var mActivityCount = 0

        /**
         * 应用是否已退到后台
         */
        @JvmField
        var isBackground = true

        /**
         * 应用前后台描述
         */
        interface AppStatusInterface{
            /**
             * 应用退到后台时回调为 true，回到前台时为false
             */
            fun onChange(isBackground:Boolean)
        }
        /**
         * 应用状态观察器集合
         */
        @SuppressLint("StaticFieldLeak")
        val appStatusListeners : ArrayList<AppStatusInterface> = ArrayList()

        /**
         * 获取当前程序的上下文
         * @see [getApplicationContext]
         */
        fun getBaseAppContext(): Context? {
            // Reads the lateinit instance, so calling this before onCreate has assigned it throws.
            return instance.applicationContext
        }

        /**
         * 检查传入的 Activity 是否已经加载，如果加载，直接返回true，反之返回false
         */
        @JvmStatic
        fun checkOnResumeActivity(activityNames: List<String>): Boolean {
            // An empty list, or no activity currently resumed, gives false. Matching is a suffix
            // test on the full class name, so "MainActivity" matches "a.b.MainActivity".
            if (activityNames.isEmpty() || TextUtils.isEmpty(currentActivityName)) {
                return false
            }
            for (componentName in activityNames) {
                // Empty entries are skipped because every string ends with the empty string and
                // would otherwise always match.
                if (TextUtils.isEmpty(componentName)) {
                    continue
                }
                if (currentActivityName.endsWith(componentName)) {
                    ZLogger.d("AppDelegate", "checkOnResumeActivity $currentActivityName ")
                    return true
                }
            }
            return false
        }

        /**
         * 检查传入的 Activity 是否已经加载，如果加载，直接返回true，反之返回false
         */
        fun isActivityOnResume(activity: String): Boolean{
            ZLogger.d("BaseApp", "isActivityOnResume: $activity; $currentActivityName")
            // Uses the same suffix rule for a single name. An empty argument is rejected for the
            // same reason as in checkOnResumeActivity.
            return !TextUtils.isEmpty(activity)
                    && !TextUtils.isEmpty(currentActivityName)
                    && currentActivityName.endsWith(activity)
        }
        /**
         * 获取并对应用前后台状态进行监听，需要[removeAppStatusListener]手动移除监听
         */
        @JvmStatic
        fun addAppStatusListener(listener: AppStatusInterface){
            // The static list holds listeners strongly, so each must be removed to be released.
            // Adding the same listener twice makes it receive two callbacks, and one remove drops
            // only one of them.
            appStatusListeners.add(listener)
        }

        /**
         * 移除对应用前后台状态监听
         */
        @JvmStatic
        fun removeAppStatusListener(listener: AppStatusInterface){
            appStatusListeners.remove(listener)
        }

        /**
         * 通知应用程序各类对应用程序前后台状态的观察器应用前后台状态已变更
         */
        @JvmStatic
        fun notifyAppStatusChanged(isBackground: Boolean){
            // Listeners are called in the order they were added.
            appStatusListeners.forEach {
                it.onChange(isBackground)
            }
        }

        @JvmStatic
        fun init(){
        }
    }

    /**
     * Runs before onCreate, so the delegate exists before any forwarded callback. A null from
     * createAppDelegate falls back to a plain ApplicationDelegate.
     */
    override fun attachBaseContext(newBase: Context) {
        System.out.println("[Start] App attachBaseContext")
        super.attachBaseContext(newBase)
        MmkvUtils.init(newBase)
        val appDelegate = createAppDelegate()
        this.appDelegate = appDelegate ?: ApplicationDelegate()
        this.appDelegate.attachBaseContext(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        appDelegate.onConfigurationChanged(this, newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first in onCreate so that code run by configLog, ARouter or the delegate can call
        // getBaseAppContext.
        instance = this
        configLog()
        // openLog is called before init so that ARouter's startup is logged.
        ARouter.openLog()
        try {
            ARouter.init(this)
        } catch (e: Exception) {
            // Only HandlerException is retried, after the cached version code is reset to -1.
            // Other exceptions propagate. A second failure in
            // the retry propagates.
            if (e is HandlerException){
                getSharedPreferences("SP_AROUTER_CACHE", Context.MODE_PRIVATE).edit()
                    .putInt("LAST_VERSION_CODE", -1).apply()
                ARouter.init(this)
            } else {
                throw e
            }
        }
        // Runs after ARouter is initialized, so the delegate's onCreate can use routes.
        appDelegate.onCreate(this)
        // The cloud SDK keeps the application context, the user agent and a global error sink.
        ZTEHomecareSDK.init(this, AppErrorListener { url, code, msg -> ZLogger.d("ZTEHomecareSDK", "cloud error $code on $url: $msg") }, "")
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks{
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                ZLogger.d("AppDelegate", "${activity.localClassName} onActivityCreated ")
                // Pushes the full class name on create and removes it on destroy. Stack.remove
                // drops the first equal entry, so two live instances of one activity leave one
                // name after the first is destroyed.
                activityStack.push(activity.componentName.className)
            }
            override fun onActivityStarted(activity: Activity) {
                ZLogger.d("AppDelegate", "${activity.localClassName} onActivityStarted ")
                // Example: A starts, making the count 1, and the app turns foreground. B starts on
                // top, making it 2. A stops, leaving 1, so nothing is notified.
                mActivityCount++
                if (mActivityCount == 1 && isBackground) {
                    isBackground = false
                    ZLogger.d("AppDelegate", "isBackground = $isBackground")
                    notifyAppStatusChanged(isBackground)
                }
            }
            override fun onActivityResumed(activity: Activity) {
                ZLogger.d("AppDelegate", "${activity.localClassName} onActivityResumed ")
                // Set on resume and cleared on pause, so between one activity's pause and the next
                // one's resume, both resume checks return false.
                currentActivityName = activity.componentName.className
            }

            override fun onActivityPaused(activity: Activity) {
                ZLogger.d("AppDelegate", "${activity.localClassName} onActivityPaused ")
                currentActivityName = ""
                lastActivityName = activity.componentName.className
            }
            override fun onActivityStopped(activity: Activity) {
                ZLogger.d("AppDelegate", "${activity.localClassName} onActivityStopped ")
                mActivityCount--
                if (mActivityCount <= 0 && !isBackground) {
                    isBackground = true
                    ZLogger.d("AppDelegate", "isBackground = $isBackground")
                    notifyAppStatusChanged(isBackground)
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                activityStack.remove(activity.componentName.className)
                ZLogger.d("AppDelegate", "${activity.localClassName} onActivityDestroyed ")
                // Clears lastActivityName only when the destroyed activity is the one last paused.
                if (lastActivityName == activity.componentName.className) {
                    lastActivityName = ""
                }
            }
        })
    }

    /**
     * 当内存不足时
     */
    override fun onLowMemory() {
        super.onLowMemory()
        appDelegate.onLowMemory(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        appDelegate.onTerminate(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Forwarded after the platform's handling, so the delegate sees every trim level the app
        // receives.
        appDelegate.onTrimMemory(this, level)
    }

    /**
     * 按需创建ApplicationDelegate代理
     */
    open fun createAppDelegate(): ApplicationDelegate? = null

    /**
     * Called from onCreate right after instance is set and before ARouter starts; subclasses may
     * override it to change the logging setup.
     */
    open fun configLog(){ MFLog.initMFLogSDK(this) }
}
