/*
 * Gives the picker's screens a common AppCompat base. Its checkPermission tells whether the given
 * runtime permission is already granted to this app.
 */
package cn.com.talletia.commonutils.imagepicker.ui

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Base of the image picker's screens.
 */
open class ImageBaseActivity : AppCompatActivity() {

    fun checkPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
