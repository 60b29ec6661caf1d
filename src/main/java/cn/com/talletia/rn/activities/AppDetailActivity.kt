/*
 * Shows a detail page for one app whose id, name, icon, component name and version code come from
 * the launching intent. It fills in the name and icon and keeps a LiveData flag that relabels the
 * "my app" button. It asks the update service, found through ARouter, for the app's version info;
 * when that arrives, it sets the description and is kept so the about page can reuse it. Button
 * clicks are routed by view id to the about page, the feedback screen, or closing the page.
 */
package cn.com.talletia.rn.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.framework.data.utils.TraceUtil
import cn.com.talletia.rn.R
import cn.com.talletia.rn.databinding.ActivityAppDetailBinding
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.appupdate.AppVersionInfo
import cn.com.talletia.router.rn.RNContainerInterface
import cn.com.talletia.router.rn.RNServiceParams
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import org.json.JSONObject

class AppDetailActivity : AppCompatActivity() {
    companion object {
        const val REQUEST_CODE = 4097
    }

    lateinit var appId: String
    lateinit var appName: String
    lateinit var componentName: String
    lateinit var iconUrl: String

    /**
     * Starts from the intent's APP_IS_MYAPP extra; every new value is sent through bindMyAppState
     * to relabel the button.
     */
    val isMyApp =  MutableLiveData<Boolean>()
    var appVersionInfo: AppVersionInfo? = null
    private fun bindVersionInfo(binding: ActivityAppDetailBinding, activity: AppDetailActivity, info: AppVersionInfo?) {
        // A null result leaves the description as it is and appVersionInfo unset, so goAbout passes
        // no version info and RNAboutActivity looks it up itself.
        if (info == null) return
        binding.rnAppDesc.text = info.summary
        activity.appVersionInfo = info
    }

    /**
     * The button offers the opposite of the current state: "remove" when the app is already in the
     * user's list, "set" when it is not.
     */
    private fun bindMyAppState(binding: ActivityAppDetailBinding, activity: AppDetailActivity, isMyApp: Boolean) {
        if (isMyApp) {
            binding.aadDealFav.text = activity.getString(R.string.remove_from_my_app)
        } else {
            binding.aadDealFav.text = activity.getString(R.string.set_to_my_app)
        }
    }

    /**
     * Clicks on ids not listed here are ignored, and both the back and start buttons only finish
     * this page.
     */
    private fun handleClick(activity: AppDetailActivity, appId: String, versionCode: Int, appName: String, logo: String, view: View) {
        when(view.id) {
            R.id.aad_go_about -> activity.goAbout(appId, versionCode, appName, logo)
            R.id.aad_back, R.id.aad_start -> activity.closePage()
            R.id.aad_feed_back -> activity.openFeedback()
        }
    }

    fun openFeedback() {
        // The feedback page is always the same fixed RN component and app id, whichever app this
        // page is showing, and it opens in "entrance" mode.
        val params = RNServiceParams()
        params.componentName = "com.talletia.shotrn"
        params.appId = "A03448"
        params.paramKey = "appData"
        val json = JSONObject()
        json.put("type","entrance")
        params.paramValue = json.toString()
        // The service instance comes from an ARouter lookup by path, then is cast to the container
        // interface.
        val route = ARouter.getInstance().build("/cn_com_talletia_rn/rnService").navigation()
        ZLogger.w("Router", "[getRouterService]: /cn_com_talletia_rn/rnService = ${route?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}")
        (route as RNContainerInterface).startRNServiceActivity(params)
    }
    fun goAbout(appId: String, versionCode: Int, appName: String, logo: String) {
        val intent = Intent(this@AppDetailActivity, RNAboutActivity::class.java)
        intent.putExtra("APPLOGO", logo)
        intent.putExtra("APPNAME", appName)
        // Once version info has arrived it is passed on too, so RNAboutActivity skips its own lookup.
        if (appVersionInfo != null) intent.putExtra("APP_VERSION_INFO", appVersionInfo)
        intent.putExtra("APPID", appId)
        intent.putExtra("VERSIONCODE", versionCode)
        startActivity(intent)
    }

    /**
     * The service's LiveData is observed against this activity's lifecycle, so bindVersionInfo
     * runs for each result while the page is active.
     */
    fun initData(appId: String, versionCode: Int, binding: ActivityAppDetailBinding) {
        val route = ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService").navigation()
        ZLogger.w("Router", "[getRouterService]: /cn_com_talletia_app_update/appUpdateService = ${route?.javaClass?.simpleName ?: "null"}, ${TraceUtil.of(6)}")
        (route as AppUpdateInterface).getRNVersionInfo(appId, versionCode.toLong()).observe(this, { versionInfo ->
            bindVersionInfo(binding, this@AppDetailActivity, versionInfo)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launcher must supply APPID, APPNAME, APPLOGO and KEY_APP_COMPONENT; each is read
        // with !!, so a missing one makes onCreate throw.
        val appId = intent.getStringExtra("APPID")!!
        this.appId = appId
        // A missing version code becomes 0 and is passed unchanged to the update lookup and to the
        // about page.
        val versionCode = intent.getIntExtra("VERSIONCODE", 0)//获取版本号
        val appName = intent.getStringExtra("APPNAME")!!
        this.appName = appName
        val iconUrl = intent.getStringExtra("APPLOGO")!!
        this.iconUrl = iconUrl
        componentName = intent.getStringExtra("KEY_APP_COMPONENT")!!
        val binding = DataBindingUtil.setContentView<ActivityAppDetailBinding>(this, R.layout.activity_app_detail)
        binding.aadAppName.text = appName
        Glide.with(this).load(iconUrl).into(binding.aadIcon)
        isMyApp.observe(this, { appIsMyApp ->
            bindMyAppState(binding, this@AppDetailActivity, appIsMyApp)
        })
        // postValue hands the initial flag to the main thread, and the observer registered above
        // then sets the button label.
        isMyApp.postValue(intent.getBooleanExtra("APP_IS_MYAPP", false))
        initData(appId, versionCode, binding)
        // appId, versionCode, appName and iconUrl are captured once here, so every click uses the
        // values read in onCreate.
        binding.setClickListener { view ->
            handleClick(this, appId, versionCode, appName, iconUrl, view)
        }
    }

    fun closePage() {
        finish()
    }
}
