package cn.com.talletia.framework.base.mvp

import me.yokeyword.fragmentation.SupportFragment

/**
 * MVP 视图层 Fragment 基类
 */
open class PresentationFragment : SupportFragment() {
    /** The page's log tag: its class name. */
    open fun getTAG(): String = javaClass.simpleName
}
