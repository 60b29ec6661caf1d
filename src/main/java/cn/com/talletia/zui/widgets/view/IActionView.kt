/*
 * Each setter returns an IActionView, so calls on one top-bar button can be chained.
 */
package cn.com.talletia.zui.widgets.view

import android.view.View
import androidx.annotation.DrawableRes

/**
 * 顶栏上的一个动作按钮
 */
interface IActionView {
    fun setBackgroundBlank(): IActionView

    fun setIcon(@DrawableRes resId: Int): IActionView

    fun setOnClick(clickListener: ((View) -> Unit)?): IActionView
}
