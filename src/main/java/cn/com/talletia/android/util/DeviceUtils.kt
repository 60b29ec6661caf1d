package cn.com.talletia.android.util

import android.os.Build

/**
 * 设备信息
 */
object DeviceUtils {
    @JvmStatic
    fun getModel(): String = Build.MODEL ?: ""
}
