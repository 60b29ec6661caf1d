/*
 * Shows an avatar and a message dot in a top bar, updates both from local broadcasts and toggles
 * the host's left drawer on click. UpdateReceiver turns each broadcast's extras into a callback
 * that loads the avatar through GlideUtils and shows or hides the dot. The receiver is registered
 * with LocalBroadcastManager at construction, and again on attach if it was cleared. It is removed
 * when the view detaches or when the Activity equal to the view's context is destroyed. Both
 * removal paths share the updateReceiver field, so whichever runs first leaves it null for the
 * other.
 */
package cn.com.talletia.zui.widgets.view

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.com.talletia.android.glide.GlideOptions
import cn.com.talletia.android.glide.GlideUtils
import cn.com.talletia.zui.R

class AppTopBarHead @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(ctx, attrs, defStyleAttr) {

    /**
     * Used as both placeholder and error image whenever a broadcast brings a new avatar URL.
     */
    @DrawableRes
    private var defaultAvatarRes: Int = R.drawable.ui_icon_head
    /**
     * Non-null only while registered; null is the signal that lets onAttachedToWindow and
     * setUpdateReceiver register again.
     */
    private var updateReceiver: UpdateReceiver? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.ui_view_app_bar_head, this, true)
        setUpdateReceiver(ctx)
        setOnClickListener { toggleLeftDrawer(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restores the receiver after a detach cleared it, so a view re-added to a window keeps
        // getting updates.
        if (null == updateReceiver) setUpdateReceiver(context)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateReceiver?.let { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }
        updateReceiver = null
        // Only the callback most recently stored is removed, and the as? cast skips this when the
        // application context is not an Application.
        lifecycleCallbacks?.let { (context.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
    }

    private fun toggleLeftDrawer(view: View) {
        val ctx = context
        // Does nothing unless the view's context itself implements IDrawer.
        if (ctx is IDrawer) {
            if (ctx.isDrawerOpen())
                ctx.closeLeftDrawer()
            else
                ctx.openLeftDrawer()
        }
    }


    private fun setUpdateReceiver(ctx: Context) {
        // The guard stops a second receiver from being registered with LocalBroadcastManager while
        // one is still held.
        if (null == updateReceiver) {
            // A null or empty URL leaves the current image untouched. pointVisible is null only
            // when the intent itself was null, and in that case the dot is left as is.
            updateReceiver = UpdateReceiver(update = { avatar, pointVisible ->
                //收到广播后更新头像和消息点
                if (!TextUtils.isEmpty(avatar))
                    loadAvatar(avatar!!, defaultAvatarRes)
                pointVisible?.let { setPointVisible(it) }
            })

            val intentFilter = IntentFilter(UpdateReceiver.ACTION_UPDATE_AVATAR)
            LocalBroadcastManager.getInstance(ctx).registerReceiver(updateReceiver!!, intentFilter)
            Log.i("AppTopBarHead", "registerReceiver($updateReceiver)")
        }
        // Besides detaching from the window, unregistering depends on ctx being the Activity
        // itself: only a destroyed Activity equal to ctx triggers it.
        val application = ctx.applicationContext
        if (application is Application) {
            //监听Activity销毁，注销广播接收器
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPaused(activity: Activity) {
                }

                override fun onActivityResumed(activity: Activity) {
                }

                override fun onActivityStarted(activity: Activity) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                    // Activities other than ctx are ignored, so this application-wide callback
                    // reacts only to the screen hosting this view.
                    if (activity == ctx && updateReceiver != null) {
                        Log.i("AppTopBarHead", "$activity unregisterReceiver($updateReceiver)")
                        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(updateReceiver!!)
                        updateReceiver = null
                        application.unregisterActivityLifecycleCallbacks(this)
                    }
                }

                override fun onActivityStopped(activity: Activity) {
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                }

                override fun onActivitySaveInstanceState(activity: Activity, savedInstanceState: Bundle) {
                }

            }.also { lifecycleCallbacks = it })
        }
    }

    /**
     * Hiding uses GONE, so the dot gives up its layout space; the ?. skips the call if the layout
     * lacks the dot view.
     */
    fun setPointVisible(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.uiTopBarHeadPoint)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.uiTopBarHeadPoint)?.visibility = View.GONE
        }
    }

    fun loadAvatar(url: String, @DrawableRes avatarRes: Int) {
        Log.i("AppTopBarHead", "loadAvatar $url")
        val ctx = context
        val icon = findViewById<ImageView>(R.id.uiTopBarHeadIcon)
        // The same drawable shows while loading and if the load fails, and the image is cropped to
        // a circle.
        GlideUtils.loadImage(ctx, url, icon, GlideOptions.Builder().run {
            dontAnimate()
            errorResId(avatarRes)
            circleCrop()
            placeHolderResId(avatarRes)
            build()
        })
    }


    /**
     * 接收头像更新广播：头像url和消息点是否显示
     */
    class UpdateReceiver(private val update: (avatar: String?, pointVisible: Boolean?) -> Unit) : BroadcastReceiver() {

        companion object {

            /**
             * Senders must use this action and these extra keys through LocalBroadcastManager,
             * which delivers only within the same process.
             */
            const val ACTION_UPDATE_AVATAR = "zte.broadcast.action.update_avatar"
            const val EXTRA_AVATAR_URL = "zte.broadcast.extra.url"
            const val EXTRA_AVATAR_POINT = "zte.broadcast.extra.point"
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            val avatar = intent?.getStringExtra(EXTRA_AVATAR_URL)
            Log.i("AppTopBarHead", "onReceive url: $avatar")
            // A missing point extra reads as false, so a broadcast that carries only a URL also
            // hides the dot.
            val show = intent?.getBooleanExtra(EXTRA_AVATAR_POINT, false)
            Log.i("AppTopBarHead", "onReceive show point: $show")
            update(avatar, show)
        }
    }
}
