/*
 * Gathers app-wide helpers: a fixed account type and its check, a build flavor read from the
 * application's manifest metadata, and a restart that relaunches the app's launch activity and
 * then ends the process.
 */
package cn.com.talletia.commonutils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object AppConfigUtils{
    val accountType: String?
        get() = "1"

    /**
     * accountType's getter returns the constant "1", so this check returns true.
     */
    fun isTypeInternal(): Boolean {
        return accountType == "1"
    }

    /**
     * Reads the CURRENT_FLAVOR metadata entry. If the package lookup fails, or the application has
     * no metadata bundle (the getString call on it then throws), the exception is printed and
     * "default_flavor" is returned.
     */
    fun getFlavorInfo(mContext: Context): String {
        var currentBuildFlavor = "default_flavor"

        try {
            val appInfo = mContext.applicationInfo
            val pm = mContext.packageManager
            val appMeta = pm.getApplicationInfo(appInfo.packageName, PackageManager.GET_META_DATA).metaData
            currentBuildFlavor = appMeta.getString("CURRENT_FLAVOR", "default_flavor")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return currentBuildFlavor
    }

    /**
     * 重启当前app
     * */
    fun reStartApp(activity: Activity){
        val intent: Intent? = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        // makeRestartActivityTask builds an intent that clears the task and starts the launch
        // component as its new root; exit(0) then ends the current process.
        val restartIntent = Intent.makeRestartActivityTask(intent?.component)
        activity.startActivity(restartIntent)
        Runtime.getRuntime().exit(0)
        activity.finish()
    }
}
