/*
 * Works as a relay with no layout of its own. onCreate launches the other crop screen, and
 * onActivityResult rewrites the picker's shared selection and then finishes.
 */
package cn.com.talletia.commonutils.imagepicker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import cn.com.talletia.commonutils.imagepicker.ImagePicker
import cn.com.talletia.commonutils.imagepicker.bean.ImageItem
import cn.com.talletia.zui.widgets.imagepicker.PickerConfig
import java.io.File

/**
 * The crop step of the image grid: it crops the picker's selected image with the crop screen of
 * zui's picker, then answers in the grid's terms: RESULT_CODE_ITEMS with the cropped image as the
 * selection, or RESULT_CODE_BACK.
 */
class ImageCropActivity : ImageBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launches only on a fresh start. After recreation the crop screen is already running and
        // its result still comes back here, so launching again would start a second one.
        if (savedInstanceState == null) {
            val crop = Intent(this, cn.com.talletia.zui.widgets.imagepicker.ImageCropActivity::class.java)
            // Only the first selected image is cropped. With no selection, the extra is null.
            crop.putExtra("ImagePath", ImagePicker.INSTANCE.selectedImages.firstOrNull()?.path)
            startActivityForResult(crop, REQUEST_CROP)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = data?.getStringExtra(PickerConfig.EXTRA_CROP_PATH_RESULT)
        // Any other outcome, such as a cancel, another request code or a missing path, ends as
        // RESULT_CODE_BACK with no data.
        if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK && path != null) {
            val file = File(path)
            val item = ImageItem()
            item.path = path
            item.name = file.name
            item.size = file.length()
            val picker = ImagePicker.INSTANCE
            // The selection is cleared first, so the cropped item becomes its only entry, at
            // position 0.
            picker.clearSelectedImages()
            picker.addSelectedImageItem(0, item, true)
            setResult(ImagePicker.RESULT_CODE_ITEMS,
                Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, picker.selectedImages as ArrayList<out Parcelable>))
        } else {
            setResult(ImagePicker.RESULT_CODE_BACK)
        }
        // Finishes in every branch, so this screen closes as soon as the crop screen answers.
        finish()
    }

    companion object {
        const val REQUEST_CROP = 1
    }
}
