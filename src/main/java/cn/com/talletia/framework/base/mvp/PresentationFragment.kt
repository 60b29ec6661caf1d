package cn.com.talletia.framework.base.mvp

import cn.com.talletia.framework.base.templates.BaseFragment

/**
 * MVP 视图层 Fragment 基类
 */
open class PresentationFragment : BaseFragment()
