package cn.com.talletia.zui.widgets.imagepicker.data

import cn.com.talletia.zui.widgets.imagepicker.entity.Folder

/**
 * Hears the folders a loader found: first the folder of everything, then one per directory.
 */
interface DataCallback {
    fun onData(list: ArrayList<Folder>)
}
