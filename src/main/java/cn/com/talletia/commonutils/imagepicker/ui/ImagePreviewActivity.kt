/*
 * Reads and changes the picker's shared selection directly, so the caller sees each toggle even on
 * the back path. Only the original-size choice travels back in both results. images and position
 * are set once in onCreate, then read by show and by the check box listener.
 */
package cn.com.talletia.commonutils.imagepicker.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cn.com.talletia.app.base.R
import cn.com.talletia.commonutils.imagepicker.DataHolder
import cn.com.talletia.commonutils.imagepicker.ImagePicker
import cn.com.talletia.commonutils.imagepicker.bean.ImageItem

/**
 * Shows one image of the grid large, with its selection box and the original-size box. The
 * images come as EXTRA_IMAGE_ITEMS (with EXTRA_FROM_ITEMS) or, for a whole folder, through
 * DataHolder. Back answers RESULT_CODE_BACK with the original-size choice; done answers
 * RESULT_CODE_ITEMS with the selection.
 */
class ImagePreviewActivity : ImageBaseActivity() {

    private val picker = ImagePicker.INSTANCE
    private var images: ArrayList<ImageItem> = ArrayList()
    private var position = 0
    private lateinit var originBox: CheckBox

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        // EXTRA_FROM_ITEMS picks the source. A missing list, or a DataHolder value that is not an
        // ArrayList, falls back to an empty list, so later code never sees null.
        images = if (intent.getBooleanExtra(ImagePicker.EXTRA_FROM_ITEMS, false)) {
            intent.getParcelableArrayListExtra(ImagePicker.EXTRA_IMAGE_ITEMS) ?: ArrayList()
        } else {
            DataHolder.INSTANCE.retrieve("dh_current_image_folder_items") as? ArrayList<ImageItem> ?: ArrayList()
        }
        // Clamps the start index into the list. With 5 images, a requested 9 becomes 4 and -1
        // becomes 0. An empty list gives 0, and the getOrNull checks below then do nothing.
        position = intent.getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0).coerceIn(0, maxOf(images.size - 1, 0))
        originBox = findViewById(R.id.cb_preview_origin)
        originBox.isChecked = intent.getBooleanExtra(ImagePicker.EXTRA_IS_ORIGIN, false)
        findViewById<TextView>(R.id.btn_preview_back).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btn_preview_ok).setOnClickListener {
            setResult(ImagePicker.RESULT_CODE_ITEMS, Intent()
                .putExtra(ImagePicker.EXTRA_RESULT_ITEMS, picker.selectedImages as ArrayList<out Parcelable>)
                .putExtra(ImagePicker.EXTRA_IS_ORIGIN, originBox.isChecked))
            finish()
        }
        val check = findViewById<CheckBox>(R.id.cb_preview_check)
        check.setOnClickListener {
            // There is nothing to toggle when the list is empty.
            val item = images.getOrNull(position) ?: return@setOnClickListener
            // The box has already flipped when this runs, so isChecked is the new state. With a
            // limit of 9 and 9 selected, a new check is undone and the selection stays as it was.
            // Unchecking is never blocked.
            if (check.isChecked && picker.selectImageCount >= picker.selectLimit) {
                Toast.makeText(this, getString(R.string.select_limit, picker.selectLimit.toString()), Toast.LENGTH_SHORT).show()
                check.isChecked = false
            } else {
                picker.addSelectedImageItem(position, item, check.isChecked)
            }
        }
        show()
    }

    private fun show() {
        val item = images.getOrNull(position) ?: return
        // The title gets a 1-based index and the total: position 2 of 10 images passes 3 and 10.
        findViewById<TextView>(R.id.tv_preview_title).text = getString(R.string.preview_image_index, position + 1, images.size)
        // The box shows membership by path, through ImageItem.equals.
        findViewById<CheckBox>(R.id.cb_preview_check).isChecked = picker.selectedImages.contains(item)
        val view = findViewById<ImageView>(R.id.iv_preview)
        // Called from onCreate, before layout, so this passes the view's size at that moment.
        picker.imageLoader.displayImage(this, item.path, view, view.width, view.height)
    }

    override fun onBackPressed() {
        // The original-size choice is returned even when the user leaves without done. The
        // selection needs no extra because it lives in the picker.
        setResult(ImagePicker.RESULT_CODE_BACK, Intent().putExtra(ImagePicker.EXTRA_IS_ORIGIN, originBox.isChecked))
        finish()
    }
}
