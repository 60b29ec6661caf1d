package org.reactnative.camera.utils

/**
 * What the caller of a permission dialog hears: which button closed it.
 */
interface IPermissionDialog {
    fun sureOnClick()

    fun cancelOnClick()
}
