package cn.com.talletia.router.settings

import android.app.Activity
import cn.com.talletia.framework.base.IBaseServiceInterface

/**
 * The settings screens that RN pages open, found at /cn_com_talletia_settings/settingService.
 */
interface SettingInterface : IBaseServiceInterface {
    fun openLogReportActivity(activity: Activity)

    fun openGeneralSettingActivity(activity: Activity)
}
