/*
 * Gson body for the batch version check. Defaults give os 2, the device SDK level as text and
 * rn_ver 1.0, so a caller mostly fills apps before sending.
 */
package cn.com.talletia.appupdate.data

import android.os.Build
import com.google.gson.annotations.SerializedName

/**
 * {
 *     "env":{
 *         "rn_ver":"29"
 *     },
 *     "os":2,
 *     "sdk_ver":"28",
 *     "patch_able":1,
 *     "apps":[
 *         {
 *             "version_code":100,
 *             "app_id":"<app-id-1>"
 *         },
 *         {
 *             "version_code":100,
 *             "app_id":"<app-id-2>"
 *         }
 *     ]
 * }
 */
class AppVersionBatchRequest {
    @SerializedName("patch_able")
    var patchAble: Int = 0

    @SerializedName("os")
    var os: Int = 2

    /**
     * Evaluated when each instance is built, for example "28" on an API 28 device.
     */
    @SerializedName("sdk_ver")
    var sdkVer: String = "${Build.VERSION.SDK_INT}"

    /**
     * Defaults to an empty list, which Gson writes as an empty apps array.
     */
    @SerializedName("apps")
    var apps: List<AppBean> = mutableListOf()

    @SerializedName("env")
    var env: Env = Env()

    class AppBean {
        @SerializedName("app_id")
        var appId: String? = null

        @SerializedName("version_code")
        var versionCode: Int = 0
    }

    class Env {
        @SerializedName("rn_ver")
        var rnVer: String = "1.0"
    }
}
