package cn.com.talletia.router.appupdate

import java.io.Serializable

/**
 * RN 应用的版本说明与历史版本
 */
data class AppVersionInfo(
    val summary: String,
    val provider: String,
    val versionInfo: String,
    val versionName: String,
    val versionHistory: List<VersionInfoItem>
) : Serializable

/**
 * 历史版本中的一项
 */
data class VersionInfoItem(
    val id: String,
    val versionName: String,
    val publishTime: String,
    val versionInfo: String
) : Serializable

/**
 * rn/<appId>/app.json of an installed RN package
 */
data class RNConfig(val versionCode: Int = 0, val capsuleType: Int = 0)
