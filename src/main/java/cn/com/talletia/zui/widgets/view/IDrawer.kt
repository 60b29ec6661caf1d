/*
 * Reports whether the left drawer is open, and opens or closes it.
 */
package cn.com.talletia.zui.widgets.view

/**
 * 承载左侧抽屉的页面，AppTopBarHead 点击时开关它
 */
interface IDrawer {
    fun isDrawerOpen(): Boolean

    fun openLeftDrawer()

    fun closeLeftDrawer()
}
