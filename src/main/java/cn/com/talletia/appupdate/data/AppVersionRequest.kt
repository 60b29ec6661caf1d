/*
 * Gson models for the version check and the version-info calls, where each @SerializedName gives
 * the JSON key. Both response classes reuse AppVersionBatchResponse.CodeBean for their result
 * code.
 */
package cn.com.talletia.appupdate.data

import android.os.Build
import com.google.gson.annotations.SerializedName

/**
 * 单个应用的版本检查请求
 */
class AppVersionRequest {
    @SerializedName("patch_able")
    var patchAble: Int = 0

    @SerializedName("os")
    var os: Int = 2

    /**
     * Filled when the request is created with the device's API level as text, for example "29".
     */
    @SerializedName("sdk_ver")
    var sdkVer: String = "${Build.VERSION.SDK_INT}"

    @SerializedName("app")
    var app: AppBean? = null

    /**
     * Each request builds its own Env, so rn_ver goes out as 1.0 unless a caller changes it.
     */
    @SerializedName("env")
    var env: Env = Env()

    class AppBean {
        @SerializedName("package_name")
        var packageName: String? = null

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

/**
 * 版本检查结果: code "0000" with the new version in bo, another code when there is none.
 */
class AppVersionResponse {
    var code: AppVersionBatchResponse.CodeBean? = null
    var bo: BoBean? = null

    class BoBean {
        @SerializedName("app_id")
        var appId: String? = null

        @SerializedName("version_code")
        var versionCode: Int = 0

        @SerializedName("version_name")
        var versionName: String? = null

        @SerializedName("summary")
        var summary: String? = null

        @SerializedName("url")
        var url: String? = null

        /**
         * downloadRNPackageAndPatch patches only when this is exactly 1. Any other value makes it
         * treat the download as the full package.
         */
        @SerializedName("is_patch")
        var isPatch: Int = 0
    }
}

/**
 * 版本说明请求
 */
class AppVersionInfoRequest {
    @SerializedName("app_id")
    var appId: String? = null

    /**
     * This is a Long, unlike the Int version_code of the check request and the check response.
     */
    @SerializedName("version_code")
    var versionCode: Long = 0
}

/**
 * 版本说明与历史版本
 */
class AppVersionInfoResponse {
    var code: AppVersionBatchResponse.CodeBean? = null
    var bo: BoBean? = null

    class BoBean {
        var summaryLocal: String? = null
        var provider: String? = null
        var versionSummaryLocal: String? = null
        var versionName: String? = null
        var versionInfoList: List<VersionBean>? = null
    }

    class VersionBean {
        /**
         * Gson builds the object with the no-arg constructor, so an absent key leaves the
         * empty-string default.
         */
        var id: String = ""
        var versionName: String = ""
        var publishTime: String = ""
        var versionSummaryLocal: String = ""
    }
}
