package cn.com.talletia.framework.base

import android.content.Context
import cn.com.talletia.app.base.ui.BaseApp

/**
 * The application context, for code that holds none.
 */
fun context(): Context = BaseApp.instance.applicationContext
