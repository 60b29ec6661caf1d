// What PermissionsDispatcher's annotation processor makes for @RuntimePermissions BaseCameraFragment
// (written here: the build runs no annotation processing for Kotlin).
@file:JvmName("BaseCameraFragmentPermissionsDispatcher")

package cn.com.talletia.app.base.ui.camera

import permissions.dispatcher.PermissionUtils

private const val REQUEST_STARTCAMERA: Int = 0

private val PERMISSION_STARTCAMERA: Array<String> = arrayOf("android.permission.CAMERA")

fun BaseCameraFragment.startCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_STARTCAMERA)) {
        startCamera()
    } else {
        requestPermissions(PERMISSION_STARTCAMERA, REQUEST_STARTCAMERA)
    }
}

fun BaseCameraFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_STARTCAMERA -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            startCamera()
        }
    }
}
