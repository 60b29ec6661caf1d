/*
 * Previews the media passed in by the picker one at a time and lets the user drop or re-add each
 * one. The selection starts as every previewed media, and checking the box adds or removes the
 * current one within the count limit. show refreshes the title, box and picture for position. Both
 * exits go through answer, which returns the selection and finishes.
 */
package cn.com.talletia.zui.widgets.imagepicker

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.com.talletia.android.glide.GlideOptions
import cn.com.talletia.android.glide.GlideUtils
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.imagepicker.entity.Media

/**
 * Shows the picker's chosen media one at a time (a tap on the picture goes to the next), each
 * with its selection box. Back answers RESULT_UPDATE_CODE with the selection kept, done answers
 * RESULT_CODE with it; both under select_result.
 */
class PreviewActivity : AppCompatActivity() {

    private var medias = ArrayList<Media>()
    private val selected = ArrayList<Media>()
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        medias = intent.getParcelableArrayListExtra(PickerConfig.PRE_RAW_LIST) ?: ArrayList()
        // Every previewed media starts selected, so leaving without changes returns the whole
        // list.
        selected.addAll(medias)
        val maxSelect = intent.getIntExtra(PickerConfig.MAX_SELECT_COUNT, PickerConfig.DEFAULT_SELECTED_MAX_COUNT)
        findViewById<TextView>(R.id.btn_preview_back).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.btn_preview_ok).setOnClickListener { answer(PickerConfig.RESULT_CODE) }
        findViewById<ImageView>(R.id.iv_preview).setOnClickListener {
            if (medias.isNotEmpty()) {
                // The tap wraps around: with 3 media, position 2 goes back to 0; with none it does
                // nothing.
                position = (position + 1) % medias.size
                show()
            }
        }
        val check = findViewById<CheckBox>(R.id.cb_preview_check)
        check.setOnClickListener {
            val media = medias.getOrNull(position) ?: return@setOnClickListener
            when {
                !check.isChecked -> selected.remove(media)
                // The box has already flipped on when this runs, so a refused add unticks it
                // again, for example with maxSelect 9 and 9 already selected.
                selected.size >= maxSelect -> {
                    Toast.makeText(this, getString(R.string.msg_amount_limit, maxSelect), Toast.LENGTH_SHORT).show()
                    check.isChecked = false
                }
                else -> selected.add(media)
            }
        }
        findViewById<CheckBox>(R.id.cb_preview_origin).visibility = android.view.View.GONE
        show()
    }

    private fun show() {
        val media = medias.getOrNull(position) ?: return
        // position + 1 gives a 1-based index: the second of five media passes 2 and 5.
        findViewById<TextView>(R.id.tv_preview_title).text = getString(R.string.preview_image_index, position + 1, medias.size)
        findViewById<CheckBox>(R.id.cb_preview_check).isChecked = selected.contains(media)
        GlideUtils.loadImage(this, media.path, findViewById(R.id.iv_preview), GlideOptions.Builder().build())
    }

    private fun answer(code: Int) {
        setResult(code, Intent().putParcelableArrayListExtra(PickerConfig.EXTRA_RESULT, selected))
        finish()
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called; answer finishes the activity itself.
        answer(PickerConfig.RESULT_UPDATE_CODE)
    }
}
