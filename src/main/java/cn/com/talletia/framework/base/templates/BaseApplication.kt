package cn.com.talletia.framework.base.templates

import android.app.Application

/**
 * Application模板父类
 */
open class BaseApplication : Application()
