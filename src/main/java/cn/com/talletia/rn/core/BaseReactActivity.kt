/*
 * Hosts React Native screens and decides which app id launched the container, then runs a fixed
 * start-up sequence that subclasses fill in through the initData, initView and initLoad hooks.
 * onCreate first either calls initData or lets ARouter inject the routed fields, and only then
 * calls super.onCreate. For RNServiceActivity it creates the delegate from the injected component
 * name, then records the app id, applies the status-bar theme and runs init. onNewIntent repeats
 * the routing step and tears down and restarts the delegate only when the resolved app id differs
 * from the stored one. loadingViewBinding is lateinit, so bindView must have run before init
 * reaches initView.
 */
package cn.com.talletia.rn.core

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.databinding.DataBindingUtil
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.rn.R
import cn.com.talletia.rn.RNServiceActivity
import cn.com.talletia.rn.databinding.RnLoadingViewBinding
import cn.com.talletia.router.rn.RNServiceParams
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * <pre>
 *     desc   ：RN的容器基类，集合RN模块的公共功能
 * </pre>
 */
open class BaseReactActivity: ReactActivity() {
    var appIdForSL = ""
    private lateinit var loadingViewBinding: RnLoadingViewBinding
    /**
     * Assigned only inside createReactActivityDelegate, so it must not be read before
     * ReactActivity has asked for its delegate.
     */
    lateinit var zteReactActivityDelegate: ZTEReactActivityDelegate
    companion object {
        private const val tag = "BaseReactActivity"
    }
    var componentNameSL: String = ""

    /**
     * 每次发起启动RNActivity的AppId
     */
    private lateinit var appId : String

    /**
     * The same instance is kept in the field so onCreate and onNewIntent can call createDelegate,
     * finalize and clear on it later.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        zteReactActivityDelegate = ZTEReactActivityDelegate(this)
        return zteReactActivityDelegate
    }
    /**
     * RN页面初始化数据
     */
    open fun initData() {}

    /**
     * RN页面初始化视图
     * @param loadingViewBinding LoadingView的资源对象
     */
    open fun initView(loadingViewBinding: RnLoadingViewBinding) {}

    /**
     * 启动rn服务
     */
    open fun initLoad() {}

    /**
     * 初始化数据
     */
    open fun init() {
        //初始化数据，新的Router跳转方式
        if (!aRouterStartRNError()) {
            initData()
        }
        initView(loadingViewBinding)
        initLoad()
    }

    /**
     * 沉浸式主题
     */
    open fun initImmersiveTheme() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)//关掉之前的透明状态栏样式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)//设置状态栏透明
        //设置状态栏的颜色-白色
        var systemUiVisibility = window.decorView.systemUiVisibility
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is added only from Android N, which gives dark
        // status-bar icons on the white bar set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        window.decorView.systemUiVisibility = systemUiVisibility
        window.statusBarColor = Color.WHITE
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        //旧的Router跳转方式
        if (aRouterStartRNError()){
            initData()
        }else{
            //自定义服务，新的Router跳转方式
            ARouter.getInstance().inject(this)
        }
        // Routed fields are injected before super.onCreate, so they are already filled when the
        // delegate is created just below.
        super.onCreate(savedInstanceState)
        if (this is RNServiceActivity){
            // rn_param1 launches are parsed later, in initData
            zteReactActivityDelegate.createDelegate(rnParams?.componentName.orEmpty())
        }
        // The stored id is the reference that onNewIntent compares against to decide whether to
        // reload.
        appId = resolveAppId()
        ZLogger.d(tag, String.format("--[onCreate]--- appid is %s", appId))
        //初始化状态栏
        initImmersiveTheme()
        //初始化数据
        init()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would still return the first launch intent, and both the
        // injection and resolveAppId would read stale extras.
        setIntent(intent)
        //旧的Router跳转方式
        if (aRouterStartRNError()){
            initData()
        }else{
            //自定义服务，新的Router跳转方式
            ARouter.getInstance().inject(this)
        }
        val newAppId = resolveAppId()
        ZLogger.d(tag, String.format("--[onNewIntent]--- appid is %s", newAppId))
        // Example: the screen was started with id "A". A new intent carrying "A" changes nothing,
        // while one carrying "B" shows the loading layout again and rebuilds the React delegate.
        if (newAppId != appId) {
            appId = newAppId
            bindView()
            zteReactActivityDelegate.finalize()
            zteReactActivityDelegate.clear()
            //初始化数据
            init()
        }
    }

    /**
     * Toast提示
     * @param resId
     */
    fun showToast(@StringRes resId:Int){
        // Resolves the resource to text and delegates to the String overload.
        val message = getString(resId)
        showToast(message)
    }

    fun showToast(toast:String) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * 取得启动RNActivity的AppId
     */
    private fun resolveAppId(): String {
        val intent = intent ?: return ""
        try {
            return when {
                intent.hasExtra("rn_param1") -> {
                    //跨org启动
                    val intentParams = JSON.parseObject(intent.getStringExtra("rn_param1"), RNServiceParams::class.java)
                    intentParams.appId
                }
                // This implementation compares two fixed literals, so it always returns false
                // unless a subclass overrides it; the container action sends the plain extras too.
                aRouterStartRNError() || intent.hasExtra("appId") -> {
                    //智能生活发行版
                   intent.getStringExtra("appId") as String
                }
                else -> {
                    val intentParams = JSON.parseObject(intent.getStringExtra("rn_param"), RNServiceParams::class.java)
                    // parseObject can return null here, and orEmpty turns that into an empty id.
                    intentParams?.appId.orEmpty()
                }
            }
        } catch (e: JSONException) {
            ZLogger.w(tag, "json parse is exception ,message is ${e.message.toString()}")
            return ""
        }

    }


    /**
     * 判断引入项目是否属于智能生活(smartlife 属于智能生活)
     */
    open fun aRouterStartRNError(): Boolean {
        return "fttrelife".contains("smartlife")
    }

    /**
     * 重新绑定加载视图
     */
    fun bindView() {
        loadingViewBinding = DataBindingUtil.setContentView(this, R.layout.rn_loading_view)
    }

    /**
     * 调整根布局是否fitsSystemWindows
     * @param isClose 是否fitsSystemWindows
     */
    fun setContentViewFitWindow(isClose: Boolean){
        // The first child of android.R.id.content is the root view set by setContentView. If there
        // is no content view or no child, nothing changes.
        val contentView: ViewGroup? = findViewById(android.R.id.content)
        val decorAgent: View? = contentView?.getChildAt(0)
        decorAgent?.fitsSystemWindows = isClose
    }
}
