/*
 * Shows one image file for cropping and returns the saved crop path to the caller. onCreate
 * inflates the layout and runs initViews, which wires the title bar, copies crop sizes and focus
 * style from PickerConfig, decodes the file named by the "ImagePath" extra at a reduced sample
 * size, and shows it rotated. The complete button asks CropImageView to save into the cache
 * directory, and the view reports back through onBitmapSaveSuccess, which sets RESULT_OK with the
 * path and finishes. Back and the left icon finish with RESULT_CANCEL_CODE, and onDestroy detaches
 * the listener and recycles the decoded bitmap.
 */
package cn.com.talletia.zui.widgets.imagepicker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.imagepicker.utils.ScreenUtils
import cn.com.talletia.zui.widgets.imagepicker.view.CropImageView

import java.io.File

/**
 *
 *@description (图片裁切)
 */
class ImageCropActivity : AppCompatActivity(), View.OnClickListener,
    CropImageView.OnBitmapSaveCompleteListener {

    /**
     * Kept so onDestroy can recycle it.
     */
    private var bitmap: Bitmap? = null
    private  var isCropEnabled = false
    /**
     * Copied from PickerConfig in initViews and passed to saveBitmapToFile.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    private lateinit var titleTextView : TextView
    private lateinit var rightTextView : TextView
    private lateinit var leftImageView : ImageView

    /**
     * 计算缩放系数
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // 源图片的宽度
        val width = options.outWidth
        val height = options.outHeight
        var inSampleSize = 1

        // Stays 1 when the image fits; otherwise the longer side is divided by its target with
        // integer division, so a 4000x3000 image on a 1080x1920 screen gives 4000 / 1080 = 3.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽度和目标宽度的比率
            inSampleSize = if (width > height) {
                width / reqWidth
            } else {
                height / reqHeight
            }
        }
        return inSampleSize
    }

    /**
     *头部
     */
    fun initViews() {

        val rightView = findViewById<TextView>(R.id.tv_right)
        rightView.visibility = View.VISIBLE
        rightView.text = getString(R.string.complete)
        rightView.setBackgroundResource(R.drawable.ui_action_btn)
        rightView.setTextColor(rightView.resources.getColor(R.color.white))
        rightView.setOnClickListener(this)

        val titleView = findViewById<TextView>(R.id.tv_title)
        titleView.visibility = View.VISIBLE
        titleView.text = getString(R.string.photo_crop)


        val leftView = findViewById<ImageView>(R.id.iv_left)
        leftView.visibility = View.VISIBLE
        leftView.setOnClickListener(this)

        val mCropImageView = findViewById<CropImageView>(R.id.mCropImageView)
        mCropImageView.setOnBitmapSaveCompleteListener(this)

        //初始化参数
        outputWidth = PickerConfig.outPutX
        outputHeight = PickerConfig.outPutY
        isCropEnabled =true

        val path = intent.getStringExtra("ImagePath")
        mCropImageView.setFocusStyle(PickerConfig.style)
        mCropImageView.setFocusWidth(PickerConfig.focusWidth)
        mCropImageView.setFocusHeight(PickerConfig.focusHeight)
        //缩放图片
        val op = BitmapFactory.Options()
        // The first pass reads only the dimensions into op without allocating pixels, so the
        // sample size can be chosen before the real decode.
        op.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, op)
        val dm = resources.displayMetrics
        val mScreenWidth = dm.widthPixels
        val mScreenHeight = dm.heightPixels
        op.inSampleSize = calculateInSampleSize(op, mScreenWidth, mScreenHeight)
        op.inJustDecodeBounds = false
        // The second pass decodes pixels at the chosen sample size.
        bitmap = BitmapFactory.decodeFile(path, op)
        // The image is rotated by the degree ScreenUtils.getBitmapDegree returns for the same path
        // before display.
        mCropImageView.setImageBitmap(mCropImageView.rotate(bitmap, ScreenUtils.getBitmapDegree(path)))
    }

    override fun onBackPressed() {
        setResult(PickerConfig.RESULT_CANCEL_CODE)
        finish()
        super.onBackPressed()
    }

    //操作完成后返回
    override fun onBitmapSaveSuccess(file: File?) {
        val intent = Intent()
        // The extra holds null if the view reports a null file.
        intent.putExtra(PickerConfig.EXTRA_CROP_PATH_RESULT, file?.absolutePath)
        setResult(RESULT_OK, intent)
        finish()
    }


    override fun onBitmapSaveError(file: File?) {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_left -> {
                setResult(PickerConfig.RESULT_CANCEL_CODE)
                finish()
            }
            R.id.tv_right -> {
                //保存图片
                val file = File(cacheDir.toString() + "/ImagePicker/cropTemp/")
                val cropImageView = findViewById<CropImageView>(R.id.mCropImageView)
                cropImageView?.saveBitmapToFile(file, outputWidth, outputHeight, isCropEnabled)
            }
            else -> {
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ui_activity_image_crop)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the listener stops the view calling back into a destroyed activity.
        findViewById<CropImageView>(R.id.mCropImageView)?.apply {
            setOnBitmapSaveCompleteListener(null)
        }
        // The bitmap is nulled after recycling, so a repeated call does nothing.
        bitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
                bitmap = null
            }
        }
    }
}
