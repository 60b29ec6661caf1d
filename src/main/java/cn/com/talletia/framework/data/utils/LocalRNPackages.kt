package cn.com.talletia.framework.data.utils

import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.router.appupdate.RNConfig
import java.io.File

/**
 * 本地 RN 包: folder rn/<appId> under the external files dir, its version in app.json.
 */
fun getRNPackageFolder(appId: String): File =
    File(BaseApp.instance.getExternalFilesDir(null), "rn" + File.separator + appId)

/** The versionCode of the installed package, 0 when there is none or app.json can't be read. */
fun getRNPackageVersion(appId: String): Int {
    val appJson = File(getRNPackageFolder(appId), "app.json")
    if (!appJson.exists()) return 0
    return try {
        JsonUtil.fromJson(appJson.readText(), RNConfig::class.java)?.versionCode ?: 0
    } catch (e: Exception) {
        0
    }
}
