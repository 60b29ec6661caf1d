/*
 * Gives activities a reusable loading dialog, a Handler that passes messages to an overridable
 * handleMessage through a weak reference, a one-shot queueIdle hook, language setup, and an
 * edge-to-edge status bar. onCreate creates the handler, registers the idle handler and applies
 * the immersive theme. onDestroy hides the dialog, drops pending messages and unregisters the idle
 * handler. The idle handler and onWindowFocusChanged share isQueueIdleRun, so whichever fires
 * first calls queueIdle and the other skips it. Every setContentView overload then makes the first
 * content child fit system windows.
 */
package cn.com.talletia.framework.base.templates

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.MainThread

import cn.com.talletia.app.base.R
import cn.com.talletia.commonutils.AppConfigUtils
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.BaseLogger
import cn.com.talletia.framework.data.utils.Languages
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.zui.widgets.dialog.LoadingDialog

import java.lang.ref.WeakReference

import me.yokeyword.fragmentation.SupportActivity

/**
 ** description: Activity模板父类
 *   1，封装showProgress、hideProgress方法
 *   2，封装了多国语言支持
 *   3，使用静态内部类实现了Handler
 *@constructor Activity模板父类
 */
open class BaseActivity : SupportActivity() {

    /**
     * A class nested in the companion holds no hidden reference to an outer BaseActivity instance.
     */
    companion object {

        /**
         * 使用静态内部类实现[BaseActivity]中[Handler]
         *   防止Handler持有Activity对象而产生内存泄露
         */
        class ActivityHandler(aty: BaseActivity) : Handler() {

            /**
             * Only a weak reference is kept, so a message still queued does not keep a dead
             * activity reachable. The no-argument Handler constructor binds to the Looper of the
             * constructing thread.
             */
            private val activityRef: WeakReference<BaseActivity>? = WeakReference(aty)

            /**
             * 处理消息
             */
            override fun handleMessage(msg: Message) {
                // Messages are dropped once the activity is collected or finishing. After clear(),
                // get() returns null, so every later message takes the first branch.
                val activity = activityRef?.get()
                when {
                    activity == null -> activityRef?.clear()
                    activity.isFinishing -> activityRef?.clear()
                    else -> activity.handleMessage(msg)
                }
            }
        }
    }

    private var mLoadingDialog: LoadingDialog? = null
    private var mHandler: Handler? = null
    /**
     * An IdleHandler returning false is removed from the queue. The first call returns queueIdle's
     * result, which is false by default. If a subclass returns true, the next idle call sees the
     * flag set and returns false.
     */
    open var mMessageQueueIdleHandler: MessageQueue.IdleHandler = MessageQueue.IdleHandler {
        BaseLogger.d(localClassName, "queueIdle()")
        if (!isQueueIdleRun) {
            isQueueIdleRun = true
            queueIdle()
        } else {
            false
        }
    }
    /**
     * Set before queueIdle runs, so a re-entrant idle or focus callback cannot call it a second
     * time.
     */
    var isQueueIdleRun = false

    /**
     * 显示一个定位Toast
     * @param context 上下文
     * @param location 位置
     * @param msg 文案
     */
    open fun showLocation(context: Context, location: Int, msg: String?) {
        // isEmpty covers both null and "", so the !! below cannot throw.
        if (!TextUtils.isEmpty(msg)) {
            val toast = Toast.makeText(context.applicationContext, msg!!, Toast.LENGTH_LONG)
            toast.setGravity(location, 0, 0)
            toast.show()
        }
    }

    /**
     * Creates the handler lazily if onCreate has not yet run. onCreate replaces it with a fresh
     * instance anyway.
     */
    fun getHandler(): Handler {
        if (mHandler == null) {
            mHandler = ActivityHandler(this)
        }
        return mHandler!!
    }

    /**
     * 加载语言环境配置
     *
     * @param newConfig
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The language configuration is applied before super so the superclass sees it.
        Languages.setConfiguration(this)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * 保持语言多国资源支持
     */
    public override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unchanged; otherwise the context returned by
        // Languages.switchLanguage is attached.
        super.attachBaseContext(if (newBase == null) null else Languages.switchLanguage(newBase))
    }

    /*
     * 保持语言多国资源支持
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the activity is being recreated from saved state; reStartApp is
        // called before anything else.
        if (savedInstanceState != null) {
            AppConfigUtils.reStartApp(this)
        }
        Languages.setConfiguration(this)
        super.onCreate(savedInstanceState)
        mHandler = ActivityHandler(this)
        // Registers on the calling thread's queue, the main thread during onCreate. onDestroy
        // removes the handler from the same queue.
        Looper.myQueue().addIdleHandler(mMessageQueueIdleHandler)
        initImmersiveTheme()
    }

    public override fun onDestroy() {
        // Runs before super.onDestroy. The null token removes every pending callback and message,
        // so none reaches handleMessage after destruction.
        hideProgress()
        getHandler().removeCallbacksAndMessages(null)

        // Needed in case the idle handler never ran and so never removed itself.
        Looper.myQueue().removeIdleHandler(mMessageQueueIdleHandler)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        BaseLogger.d(localClassName, "onWindowFocusChanged: $hasFocus ,isQueueIdleRun: $isQueueIdleRun")
        if (!isQueueIdleRun && hasFocus) {
            isQueueIdleRun = true
            queueIdle()
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     *  队列空闲回调
     *  消息队列首次空闲或窗口首次获得焦点时调用，只调用一次
     *
     *  其它相关方法
     *      1,onWindowFocusChanged(boolean)
     */
    open fun queueIdle(): Boolean {
        // Subclasses can override this for one-time work after the first frame.
        return false
    }

    /**
     * 显示Loading框
     */
    @MainThread
    open fun showProgress() {
        // The dialog is never shown for an activity that is finishing or destroyed.
        if (!isDestroyed && !isFinishing) {
            // One instance is shared with the parameterized overload and reused across calls.
            if (mLoadingDialog == null) {
                mLoadingDialog = LoadingDialog(this)
            }
            if (mLoadingDialog != null && !mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.show()
            }
        }
    }

    /**
     * 显示Loading框
     */
    @Suppress("ReplaceSingleLineLet")
    @MainThread
    open fun showProgress(cancelable: Boolean = false, loadingString: String = getString(R.string.loading_text)) {
        // Calling showProgress() with no arguments resolves to the overload above, not to this one
        // with defaults. That overload keeps the cancelable flag, text and listener left by an
        // earlier call to this one.
        if (!isDestroyed && !isFinishing) {
            if (mLoadingDialog == null) {
                mLoadingDialog = LoadingDialog(this)
            }
            //相应设置是否可以点击取消
            mLoadingDialog?.setCancelable(cancelable)
            mLoadingDialog?.setCanceledOnTouchOutside(cancelable)
            mLoadingDialog?.setLoadingText(loadingString)

            // 设置取消监听
            mLoadingDialog?.setOnCancelListener {
                onDialogCanceled()
            }

            if (mLoadingDialog != null && !mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.show()
            }
        }

    }

    /**
     * Loading框取消监听
     */
    open fun onDialogCanceled() {
        BaseLogger.d("BaseActivity", "onDialogCanceled")
    }

    /**
     * 隐藏Loading框
     */
    @MainThread
    open fun hideProgress() {
        // No dismiss once the activity is destroyed.
        if (!isDestroyed) {
            if (mLoadingDialog != null && mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.dismiss()
            }
        }
    }

    /**
     * 是否正在显示Loading
     * @return
     */
    fun isProgressShowing(): Boolean {
        // Returns false when no dialog has been created yet.
        return mLoadingDialog?.isShowing == true
    }

    /**
     * Does nothing by default; ActivityHandler calls it only while the activity is alive and not
     * finishing.
     */
    open fun handleMessage(msg: Message) {

    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)

        ZLogger.d(localClassName,
            "startActivityForResult: ${intent!!.component}, $requestCode,   ${TraceUtil.of(5)}")
    }

    /**
     * hide底部UI菜单
     */
    fun hideBottomUIMenu() {
        val decorView = window.decorView
        //隐藏虚拟键
        val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or  //隐藏导航栏
            // IMMERSIVE_STICKY lets the hidden bars reappear briefly on a swipe and then hide
            // again.
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = uiOptions
    }

    /**
     *  强制隐藏输入法键盘
     *  在setContentView与初始化子view之后调用
     *  @param focusEditText 一般为第一个EditText
     */
    fun hideInput(focusEditText: View?) {
        if (focusEditText != null) {
            //获取InputMethodManager对象
            val systemService = getSystemService(Context.INPUT_METHOD_SERVICE)
            // The type check also filters out a null service.
            if (systemService is InputMethodManager) {
                systemService.hideSoftInputFromWindow(focusEditText.windowToken,
                    0)
            }
        }

    }

    /**
     * Called from onCreate after super.onCreate. The layout flags draw content under the status
     * bar, and on N and above the light flag requests dark status bar icons.
     */
    open fun initImmersiveTheme() {
        // 透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // 绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val uiVisibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = uiVisibility
        // 0 as an ARGB colour is fully transparent.
        window.statusBarColor = 0
    }

    fun setContentViewFitWindow(fit: Boolean) {
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        // The first child of android.R.id.content is the view passed to setContentView. Fitting
        // system windows pads it clear of the bars that initImmersiveTheme draws over.
        val contentView = rootView?.getChildAt(0)
        contentView?.fitsSystemWindows = fit
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        setContentViewFitWindow(true)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setContentViewFitWindow(true)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        setContentViewFitWindow(true)
    }


}
