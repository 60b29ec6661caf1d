package cn.com.talletia.framework.base

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import cn.com.talletia.app.base.ui.BaseApp

/**
 * Resources of the application context, for classes that hold no context.
 */
fun getString(@StringRes resId: Int): String = BaseApp.instance.getString(resId)

fun getResourceColor(@ColorRes resId: Int): Int = ContextCompat.getColor(BaseApp.instance, resId)
