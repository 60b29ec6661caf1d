package cn.com.talletia.framework.base

import android.content.Context
import cn.com.talletia.app.base.ui.BaseApp

/**
 * The application context, for classes that hold no context.
 */
fun context(): Context = BaseApp.instance
