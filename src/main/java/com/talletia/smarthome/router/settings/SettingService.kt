package com.talletia.smarthome.router.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import cn.com.talletia.router.rn.RNServiceParams
import cn.com.talletia.router.settings.SettingInterface
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.fastjson.JSON
import com.alibaba.android.arouter.launcher.ARouter
import org.json.JSONObject

/**
 * Fault report: the feedback RN app in the RN container, opened at its entrance as the app details
 * page opens it.
 * General settings: this app's page of the phone settings (permissions, location, storage).
 */
@Route(path = "/cn_com_talletia_settings/settingService")
class SettingService : SettingInterface {

    override fun init(context: Context?) {
    }

    override fun openLogReportActivity(activity: Activity) {
        val params = RNServiceParams()
        params.componentName = "com.talletia.shotrn"
        params.appId = "A03448"
        params.paramKey = "appData"
        params.paramValue = JSONObject().put("type", "entrance").toString()
        ARouter.getInstance().build("/cn_com_talletia_rn/rn/rnservice")
            .withString("rn_param", JSON.toJSONString(params))
            .navigation(activity)
    }

    override fun openGeneralSettingActivity(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    override fun onDestroy() {
    }
}
