/*
 * Declares the app update service: version checks for one app or a batch of apps, RN version
 * lookups, and choosing the RN update server. Single checks and lookups answer through LiveData,
 * and batch checks answer through a listener.
 */
package cn.com.talletia.router.appupdate

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import cn.com.talletia.framework.base.IBaseServiceInterface

interface AppUpdateInterface : IBaseServiceInterface{
    /**
     * With only an activity and appId, the call uses a default AppUpdateConfig and shows a toast.
     */
    fun checkNewVersion(activity: FragmentActivity?, appId: String,
                        config: AppUpdateConfig = AppUpdateConfig(),
                        showToast: Boolean = true): LiveData<AppUpdateStatus>

    /**
     * 通用接口
     */
    fun batchCheckAppsVersion(appIdList: ArrayList<String>,
                              context: Context, force: Boolean = false, listener: RnUpdateInfoListener)

    fun getRNVersionInfo(appId: String, versionCode:Long): LiveData<AppVersionInfo>

    fun setRNServerProdUrl(url: String)

    /**
     * RN准生产环境更新地址
     */
    fun setRNServer(isFormalServer: Boolean = true)

    /***
     * 根据APP查询当前设备apk的升级服务器ID
     */
    fun queryServerId(appId: String): String?
}
