/*
 * Small app helpers: read a manifest meta-data value, restart the app, and read the version code,
 * version name and base APK path of the current package.
 */
package cn.com.talletia.framework.data.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import cn.com.talletia.app.base.ui.BaseApp
import java.io.File

/**
 * 根据关键字获取配置项
 */
fun getMetaData(key: String): String? {
    // Returns null when the key is absent, and an empty string when lookup throws, including when
    // metaData is null.
    try {
        val appInfo = BaseApp.instance.packageManager
            .getApplicationInfo(BaseApp.instance.packageName, PackageManager.GET_META_DATA
            )
        return appInfo.metaData.getString(key)
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

/**
 * app重启
 */
fun reStartApp(activity: Activity) {
    val intent =  activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
    // Starts the launch activity in a freshly cleared task, then exits the process at once.
    activity.startActivity(Intent.makeRestartActivityTask(intent?.component));
    Runtime.getRuntime().exit(0);
    activity.finish()
}

/**
 * 获取当前APP版本代码
 */
@Throws(PackageManager.NameNotFoundException::class)
fun Context.getAppCurVersionCode():Int{
    // Falls back to 0 when the package manager or package info is null.
    return packageManager?.getPackageInfo(this.packageName,0)?.versionCode?:0
}

/**
 * 获取当前APP版本名称
 */
@Throws(PackageManager.NameNotFoundException::class)
fun Context.getAppCurVersionName():String{
    return packageManager?.getPackageInfo(this.packageName,0)?.versionName?:""
}

fun Context.getCurrentApkFile():File{
    // sourceDir points at the installed base APK.
    return File(this.applicationInfo.sourceDir)
}
