/*
 * Shows an about page for an app, with its name, icon and version info. The version info comes
 * from the intent when the caller has it; otherwise it is fetched from the update service. Tapping
 * the version five times shows a dialog with the version code. The detail link opens only once
 * version info is known.
 */
package cn.com.talletia.rn.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.rn.R
import cn.com.talletia.rn.databinding.ActivityRnaboutBinding
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.appupdate.AppVersionInfo
import cn.com.talletia.zui.widgets.dialog.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RNAboutActivity : AppCompatActivity() {
    var versionInfo: AppVersionInfo? = null

    companion object {
        const val DEFAULT_VERSION_CODE = 0
        /**
         * Number of version taps that shows the hidden dialog.
         */
        const val CLICK_THRESHOLD = 5
    }

    /**
     * Counts version taps; it is reset when the dialog opens and by the delayed jobs that each tap
     * starts.
     */
    var tapCount = 0

    private fun bindVersionInfo(binding: ActivityRnaboutBinding, activity: RNAboutActivity, info: AppVersionInfo?) {
        if (info == null) return
        binding.info = info
        activity.versionInfo = info
    }

    /**
     * Each tap starts its own 10-second reset, and that reset does not move when more taps follow.
     * So taps at t=0 and t=9 s are cleared at t=10 s, and the next three taps bring the count only
     * to 3. Five taps are needed within ten seconds of the first.
     */
    fun onVersionTapped(versionCode: Int) {
        this.tapCount++
        if (this.tapCount == CLICK_THRESHOLD) {
            this.tapCount = 0
            // 隐藏彩蛋功能
            val dialog = AlertDialog(this)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show(versionCode.toString())
        }
        GlobalScope.launch {
            delay(10000L)
            // The counter is only changed on the UI thread, where the click handler also runs.
            runOnUiThread { tapCount = 0 }
        }
    }

    /**
     * 跳转版本详情
     * @param view View
     */
    fun goDetail(view: View) {
        // The tap does nothing until version info has come from the intent or the service.
        if (versionInfo == null) return
        val intent = Intent(this@RNAboutActivity, RNVersionDetailActivity::class.java)
        intent.putExtra("APP_VERSION_INFO", versionInfo)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Present only when the caller already had version info; AppDetailActivity adds it once
        // its own lookup has finished.
        val versionBean = intent.getSerializableExtra("APP_VERSION_INFO") as AppVersionInfo? //获取versioninfo
        val appId = intent.getStringExtra("APPID")!!
        val versionCode = intent.getIntExtra("VERSIONCODE", DEFAULT_VERSION_CODE)//获取版本号
        val appname = intent.getStringExtra("APPNAME")
        val appLogo = intent.getStringExtra("APPLOGO")
        val binding = DataBindingUtil.setContentView<ActivityRnaboutBinding>(this, R.layout.activity_rnabout)
        binding.appname = appname
        // rnIcon
        Glide.with(this).load(appLogo).into(binding.rnIcon)

        binding.version.setOnClickListener { view ->
            onVersionTapped(versionCode)
        }
        // 未传入版本信息时从更新服务获取
        if (versionBean == null) {
            val route = ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation()
            ZLogger.w("Router", "[getRouterService]: /cn_com_talletia_app_update/appUpdateService = ${route?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}")
            (route as AppUpdateInterface).getRNVersionInfo(appId, versionCode.toLong()).observe(this, { versionInfo ->
                bindVersionInfo(binding, this@RNAboutActivity, versionInfo)
            })
        } else {
            // Version info handed in is shown at once and kept for goDetail, with no service call.
            binding.info = versionBean
            this.versionInfo = versionBean
        }

        findViewById<ImageButton>(R.id.about_back).setOnClickListener {
            finish()
        }

    }

}
