package cn.com.talletia.framework.base.templates

/**
 * A page of the home screen: its position and the call when it is selected.
 */
interface HomeSortableFragment {
    fun getIndex(): Int

    fun onPageSelected()
}
