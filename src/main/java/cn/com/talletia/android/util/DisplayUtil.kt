package cn.com.talletia.android.util

import android.content.Context

/**
 * 屏幕与尺寸换算
 */
object DisplayUtil {

    @JvmStatic
    fun dip2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /** Height of the app's window area in pixels. */
    @JvmStatic
    fun getAppScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
