/*
 * Lets the user pick images from device folders or take a photo, and hands the selection back to
 * the caller as an activity result. onCreate copies the intent extras into the shared ImagePicker
 * singleton, then either opens the camera straight away (take mode) or asks for storage permission
 * and starts ImageDataSource, whose onImagesLoaded callback fills the grid and the folder popup.
 * Grid taps open a preview in multi mode, or select one item and optionally open cropping in
 * single mode. Preview, crop and camera results come back through onActivityResult, which usually
 * sets the result and finishes. Selection state lives in ImagePicker; this activity follows it
 * through onImageSelected, registered in onCreate and removed in onDestroy.
 */
package cn.com.talletia.commonutils.imagepicker.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import cn.com.talletia.android.util.DisplayUtil
import cn.com.talletia.app.base.R
import cn.com.talletia.commonutils.imagepicker.DataHolder
import cn.com.talletia.commonutils.imagepicker.ImageDataSource
import cn.com.talletia.commonutils.imagepicker.ImagePicker
import cn.com.talletia.commonutils.imagepicker.SpaceItemDecoration
import cn.com.talletia.commonutils.imagepicker.adapter.ContentImageRecyclerAdapter
import cn.com.talletia.commonutils.imagepicker.adapter.ImageFolderAdapter
import cn.com.talletia.commonutils.imagepicker.bean.ImageFolder
import cn.com.talletia.commonutils.imagepicker.bean.ImageItem
import cn.com.talletia.commonutils.imagepicker.util.FileUtil
import cn.com.talletia.commonutils.imagepicker.util.Utils
import cn.com.talletia.commonutils.imagepicker.view.FolderPopUpWindow
import cn.com.talletia.framework.data.logger.ZLogger
import kotlinx.android.synthetic.main.activity_content_image_grid.*
import java.io.File

/**
 * 图片选择
 */
class ContentImageGridActivity : ContentImageBaseActivity(), ImageDataSource.OnImagesLoadedListener,
    ContentImageRecyclerAdapter.OnImageItemClickListener, ImagePicker.OnImageSelectedListener,
    View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Shared singleton that holds the current selection, mode flags and loaded folders; onCreate
     * clears it before seeding it from the intent, so a selection from an earlier use does not
     * carry over.
     */
    private lateinit var imagePicker: ImagePicker

    private lateinit var recyclerAdapter: ContentImageRecyclerAdapter
    private lateinit var folderAdapter: ImageFolderAdapter//图片文件夹

    private lateinit var folderPopupWindow:FolderPopUpWindow  //ImageSet的PopupWindow

    /**
     * Sent to the preview and in the final result; a preview that returns RESULT_CODE_BACK
     * overwrites it and re-syncs the checkbox.
     */
    private var isOrigin= false //是否选中原图

    //调用相机
    private var isTakeMode = false

    /**
     * Copied into imagePicker.isShowCamera, which onImageItemClick reads to offset grid positions
     * by one.
     */
    private var showCamera = false  //是否显示拍照图标

    /**
     * Stored inverted in imagePicker.isMultiMode; in single mode the original-size checkbox is
     * hidden.
     */
    private var isSingleMode = false //单选

    private var isCrop = false //是否裁剪

    /**
     * Local copy of the loaded folders; it stays empty until onImagesLoaded, and both the folder
     * button and notifyImageAdded do nothing while it is empty.
     */
    private var imageFolders: MutableList<ImageFolder> = mutableListOf<ImageFolder>().apply {}

    /**
     * Passed to ImagePicker.setMimeTypeWhiteList in onCreate.
     */
    private val imageExtensions: List<String> = listOf("gif", "jpg", "png", "svg", "bmp")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = -0x1

        setContentView(R.layout.activity_content_image_grid)

        // The picker is cleared before the extras are read, so an EXTRAS_IMAGES list becomes the
        // whole starting selection.
        imagePicker = ImagePicker.INSTANCE
        imagePicker.clear()
        imagePicker.isMultiMode = true
        // 只选择图片
        imagePicker.setMimeTypeWhiteList(imageExtensions)
        imagePicker.addOnImageSelectedListener(this)

        // With no extras, the defaults remain: multi mode, no camera cell, no cropping, no
        // preselected images.
        val extras = intent
        if (extras != null && extras.extras != null) {
            if (extras.getSerializableExtra(EXTRAS_IMAGES) != null) {
                val images = extras.getSerializableExtra(EXTRAS_IMAGES) as ArrayList<ImageItem>
                imagePicker.selectedImages = images
            }
            showCamera = extras.getBooleanExtra(EXTRAS_SHOW_CAMERA, false)
            imagePicker.isShowCamera = showCamera

            isTakeMode = extras.getBooleanExtra(EXTRAS_TAKE_PICKERS, false)
            isSingleMode = extras.getBooleanExtra(EXTRAS_SINGLE_MODE, false)
            // Replaces the multi-mode default set just after clear(), so single mode must arrive
            // as EXTRAS_SINGLE_MODE.
            imagePicker.isMultiMode = !isSingleMode
            mBtnOrigin.visibility = if (isSingleMode) View.GONE else View.VISIBLE

            isCrop = extras.getBooleanExtra(EXTRAS_CROP, false)
            imagePicker.isCrop = isCrop
        }

        mBtnBack.setOnClickListener(this)
        mBtnOk.setOnClickListener(this)
        mBtnDir.setOnClickListener(this)
        mBtnOrigin.setOnCheckedChangeListener(this)
        mBtnPre.setOnClickListener(this)

        mRecyclerView.addItemDecoration(SpaceItemDecoration(DisplayUtil.dip2px(this, 4f).toInt()))
        recyclerAdapter = ContentImageRecyclerAdapter(this, null)
        folderAdapter = ImageFolderAdapter(this, null)
        // Take mode goes straight to the camera and never loads the grid; the photo result is
        // handled in the REQUEST_CODE_TAKE branch of onActivityResult.
        if (isTakeMode) {
            if (!checkPermission(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_CAMERA)
            } else {
                imagePicker.takePicture(this, ImagePicker.REQUEST_CODE_TAKE)
            }
        } else {
            // A call with a null item only refreshes the button labels and states for the
            // preselected images.
            onImageSelected(0, null, false)
            // Builds the popup here so the lateinit folderPopupWindow exists before the folder
            // button can be tapped.
            showFolderPopUp()
            if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Starts loading with this activity as the listener; the folders arrive later in
                // onImagesLoaded.
                ImageDataSource(this, null, this)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_STORAGE)
            }
        }
    }
    /**
     * 初始化图片分类弹窗
     */
    private fun showFolderPopUp() {
        // Each call builds a new popup and replaces the previous reference, so onClick calls this
        // before every toggle.
        folderPopupWindow = FolderPopUpWindow(this, folderAdapter)
        folderPopupWindow.setOnItemClickListener(object :FolderPopUpWindow.OnItemClickListener{
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Adapter highlight and picker folder index are updated together, so
                // onImageItemClick reads items from the folder now shown.
                folderAdapter.selectIndex=position
                imagePicker.setCurrentImageFolderPosition(position)
                folderPopupWindow.dismiss()
                val imageFolder = adapterView?.getAdapter()?.getItem(position) as ImageFolder
                /*刷新图片列表*/
                recyclerAdapter.refreshData(imageFolder.images)
                mBtnDir.text=imageFolder.name
                mRecyclerView.smoothScrollToPosition(0)
            }
        })
        folderPopupWindow.setMargin(mFooterBar.height)
    }

    private fun notifyImageAdded(destFile: File?) {
        ImagePicker.galleryAddPic(this, destFile)
        // Only above Android P is the new photo put into the list here: it becomes the cover and
        // first item of folder 0, the one shown first after loading. This is skipped when no
        // folder has been loaded yet.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && imageFolders.isNotEmpty()) {
            val imageItem = ImageItem()
            imageItem.path= destFile?.absolutePath
            imageItem.name= destFile?.name
            // A null file leaves path and name null and gives a size of 0.
            imageItem.size= destFile?.length() ?: 0L

            /*更新JAVABEAN的图片路径*/
            imageFolders[0].cover = imageItem
            // If the folder's image list is null, only the cover changes.
            imageFolders[0].images?.add(0, imageItem)

            /*通知更新*/
            recyclerAdapter.refreshData(imageFolders[0].images)
            mBtnDir?.text=imageFolders[0].name
        }
    }

    /**
     * Copies the camera output into DCIM/camera under external storage, keeping its file name,
     * then registers it; it needs imagePicker.takeImageFile to be set, or the !! throws.
     */
    private fun copyTakenImage(): File {
        val takeImageFile = imagePicker.takeImageFile!!
        // For a taken file IMG_1.jpg the target is <external storage>/DCIM/camera/IMG_1.jpg; File
        // drops the trailing slash, so "/" is appended before the name.
        val targetPath = File(Environment.getExternalStorageDirectory(), "/DCIM/camera/").toString() + "/" + takeImageFile.name
        FileUtil.copyFileToFile(takeImageFile, targetPath)
        val copiedFile = File(targetPath)
        notifyImageAdded(copiedFile)
        return copiedFile
    }

    /**
     * Sums the size field of every selected image and shows it in the checkbox label; an empty
     * selection shows a size of zero.
     */
    private fun updateOriginSize() {
        var size: Long = 0
        for (imageItem in imagePicker.selectedImages) {
            size += imageItem.size
        }
        val sizeStr = Formatter.formatFileSize(this, size)
        mBtnOrigin.text = getString(R.string.origin_picture_size, sizeStr)
    }

    /**
     * Handles three request codes: preview, crop and camera. Codes not handled in a branch leave
     * the activity open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ZLogger.i(LOG_TAG,"requestCode${requestCode} resultCode${resultCode}")
        if (requestCode == ImagePicker.REQUEST_CODE_PREVIEW) {
            if (resultCode == ImagePicker.RESULT_CODE_BACK) {
                /*如果有修改原图，则返回*/
                isOrigin = data!!.getBooleanExtra(ImagePicker.EXTRA_IS_ORIGIN, false)
                mBtnOrigin.isChecked= isOrigin
                /*更新标记*/
                recyclerAdapter.notifyDataSetChanged()
            } else if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                /*确定图片*/
                setResult(ImagePicker.RESULT_CODE_ITEMS, data)
                finish()
            }
        } else if (requestCode == ImagePicker.REQUEST_CODE_CROP) {
            // The crop branch always finishes; a result code other than the two handled here
            // finishes without setting a result.
            if (resultCode == ImagePicker.RESULT_CODE_BACK) {
                setResult(Activity.RESULT_CANCELED)
            } else if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                setResult(ImagePicker.RESULT_CODE_ITEMS, data)//单选需要裁剪，返回数据
            }
            finish()
        } else if (requestCode == ImagePicker.REQUEST_CODE_TAKE) {
            // In take mode the photo is not copied to DCIM; it replaces the whole selection as its
            // only item.
            if (isTakeMode) {
                if (resultCode == Activity.RESULT_OK) {
                    val imageItem = ImageItem()
                    val takeImageFile = imagePicker.takeImageFile!!
                    imageItem.path= takeImageFile.absolutePath
                    imagePicker.clearSelectedImages()
                    imagePicker.addSelectedImageItem(0, imageItem, true)
                    if (imagePicker.isCrop) {
                        val intent = Intent(this, ImageCropActivity::class.java)
                        startActivityForResult(intent, ImagePicker.REQUEST_CODE_CROP)//单选需要裁剪，进入裁剪界面
                    } else {
                        val intentResult = Intent()
                        // The cast needs selectedImages to be a java.util.ArrayList at run time so
                        // it can go in as a Parcelable list.
                        intentResult.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, imagePicker.selectedImages as java.util.ArrayList<out Parcelable>)
                        setResult(ImagePicker.RESULT_CODE_ITEMS, intentResult)//单选不需要裁剪，返回数据
                        finish()
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            } else {
                // In gallery mode a cancelled camera does nothing; on success the photo is copied
                // and added to the grid, and selected only while below the limit, e.g. with limit
                // 9 and 9 already selected it is copied but not selected.
                if (resultCode == Activity.RESULT_OK) {
                    val imgFile = copyTakenImage()
                    val selectedImagesCount = imagePicker.selectImageCount
                    if (selectedImagesCount < imagePicker.selectLimit) {
                        val imageItem = ImageItem()
                        imageItem.path= imgFile.absolutePath
                        imagePicker.addSelectedImageItem(0, imageItem, true)
                    }
                }
            }
        }
    }

    /**
     * Only the original-size checkbox is handled; checking shows the total size and unchecking
     * restores the plain label.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.mBtnOrigin) {
            if (isChecked) {
                isOrigin = true
                updateOriginSize()
            } else {
                isOrigin = false
                mBtnOrigin.text = getString(R.string.origin_picture)
            }
        }
    }

    override fun onClick(v: View) {
        // Returns the current selection and the original-size flag in one result intent.
        if (v.id == R.id.mBtnOk) {
            val data = Intent()
            data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, imagePicker.selectedImages as java.util.ArrayList<out Parcelable>)
            data.putExtra(ImagePicker.EXTRA_IS_ORIGIN, isOrigin)//是否是原图
            setResult(ImagePicker.RESULT_CODE_ITEMS, data)//返回数据
            finish()
        } else if (v.id == R.id.mBtnDir) {
            // The folder button does nothing until onImagesLoaded has supplied at least one
            // folder.
            if (imageFolders.isEmpty()) {
                ZLogger.i(LOG_TAG,"phone no images")
                return
            }
            showFolderPopUp()
            folderAdapter.refreshData(imageFolders)
            if (folderPopupWindow.isShowing()) {
                folderPopupWindow.dismiss()
            } else {
                folderPopupWindow.showAtLocation(mFooterBar, Gravity.NO_GRAVITY, 0, 0)
                //默认选择当前选择的上一个，当目录很多时，直接定位到已选中的条目
                var index = folderAdapter.selectIndex
                // The popup scrolls to the row above the selected folder so that folder is not at
                // the very top, e.g. selectIndex 5 scrolls to 4, while 0 stays 0.
                index = if (index == 0) index else index - 1
                folderPopupWindow.setSelection(index)
            }
        } else if (v.id == R.id.mBtnPre) {
            val intent = Intent(this, ImagePreviewActivity::class.java)
            // Opens the preview on the selected images only, starting at the first one, with
            // EXTRA_FROM_ITEMS set.
            intent.putExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0)
            intent.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, imagePicker.selectedImages as java.util.ArrayList<out Parcelable>)
            intent.putExtra(ImagePicker.EXTRA_IS_ORIGIN, isOrigin)//是否是原图
            intent.putExtra(ImagePicker.EXTRA_FROM_ITEMS, true)
            startActivityForResult(intent, ImagePicker.REQUEST_CODE_PREVIEW)
        } else if (v.id == R.id.mBtnBack) {
            //点击返回按钮
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onDestroy() {
        // ImagePicker.INSTANCE is held outside the activity, so the listener added in onCreate is
        // removed before destruction.
        imagePicker.removeOnImageSelectedListener(this)
        super.onDestroy()
    }

    override fun onImageItemClick(view: View?, imageItem: ImageItem?, position: Int) {
        //根据是否有相机按钮确定位置
        val currentPosition = if (imagePicker.isShowCamera) position - 1 else position
        if (imagePicker.isMultiMode) {
            val intent = Intent(this, ImagePreviewActivity::class.java)
            intent.putExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, currentPosition)
            // The folder's item list goes to the preview through DataHolder under this key instead
            // of through the intent.
            DataHolder.INSTANCE.save("dh_current_image_folder_items", imagePicker.currentImageFolderItems)
            intent.putExtra(ImagePicker.EXTRA_IS_ORIGIN, isOrigin)//是否是原图
            startActivityForResult(intent, ImagePicker.REQUEST_CODE_PREVIEW)
        } else {
            imagePicker.clearSelectedImages() //单选需要清空已经选中的图片
            // Throws if the picker has no current folder items, as the list is forced non-null.
            val item = imagePicker.getCurrentImageFolderItems()!![currentPosition]
            imagePicker.addSelectedImageItem(position, item, true)
            if (imagePicker.isCrop) {
                val intent = Intent(this, ImageCropActivity::class.java)
                startActivityForResult(intent, ImagePicker.REQUEST_CODE_CROP) //单选需要裁剪，进入裁剪界面
            } else {
                val intentResult = Intent()
                intentResult.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, imagePicker.selectedImages as java.util.ArrayList<out Parcelable>)
                setResult(ImagePicker.RESULT_CODE_ITEMS, intentResult)//单选不需要裁剪，返回数据
                finish()
            }
        }
    }

    /**
     * 图片选中回调
     */
    override fun onImageSelected(position: Int, item: ImageItem?, isAdd: Boolean) {
        // A null item, as sent from onCreate, skips the log but still refreshes the buttons.
        if(null!=item) {
            ZLogger.d(LOG_TAG,"position:${position} name:${item?.name} isAdd:${isAdd}")
        }

        // With 3 of 9 selected, the OK label gets "3" and "9" and both OK and preview are enabled;
        // with none, they are disabled and the plain label is shown.
        if (imagePicker.selectImageCount > 0) {
            mBtnOk.text = getString(R.string.select_complete, imagePicker.selectImageCount.toString(), imagePicker.selectLimit.toString())
            mBtnOk.isEnabled = true
            mBtnPre.isEnabled = true
        } else {
            mBtnOk.text = getString(R.string.complete)
            mBtnOk.isEnabled = false
            mBtnPre.isEnabled = false
        }
        mBtnPre.text = resources.getString(R.string.preview_count, imagePicker.selectImageCount.toString())
        //滑动选择的时候也要刷新，防止图片大小发生变化
        if (mBtnOrigin.isChecked) {
            updateOriginSize()
        }
    }

    /**
     * 图片加载完成回调
     */
    override fun onImagesLoaded(imageFolders: MutableList<ImageFolder>) {
        ZLogger.i(LOG_TAG, "imageFolders:$imageFolders")
        // The list is copied, not kept, but the ImageFolder objects are shared with the picker, so
        // notifyImageAdded's edits show in both.
        this.imageFolders.clear()
        this.imageFolders.addAll(imageFolders)
        imagePicker.setImageFolders(imageFolders)
        // With no folders the grid is cleared and the folder button keeps its label.
        if (this.imageFolders.isEmpty()) {
            recyclerAdapter.refreshData(null)
        } else {
            recyclerAdapter.refreshData(imageFolders[0].images)
            mBtnDir.text = imageFolders[0].name
        }
        // Listener, layout manager and adapter are attached only here, so the grid stays empty
        // until loading finishes.
        recyclerAdapter.setOnImageItemClickListener(this)
        mRecyclerView.layoutManager = GridLayoutManager(this, Utils.COLUMNS)
        mRecyclerView.adapter= recyclerAdapter
        folderAdapter.refreshData(this.imageFolders)
    }

    /**
     * Storage permission starts loading and camera permission starts the camera; a refused camera
     * ends the activity only in take mode, while a refused storage permission leaves an empty
     * grid.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageDataSource(this, null, this)
                } else {
                    Toast.makeText(applicationContext, getString(R.string.no_permission_album), Toast.LENGTH_SHORT).show()
                }
            }
            REQUEST_PERMISSION_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imagePicker.takePicture(this, ImagePicker.REQUEST_CODE_TAKE)
                } else {
                    Toast.makeText(applicationContext, getString(R.string.no_permission_camera), Toast.LENGTH_SHORT).show()
                    if (isTakeMode) {
                        finish()
                    }
                }
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only the activity's fields come back; the picker's isMultiMode and isCrop set in
        // onCreate are not changed here.
        isTakeMode = savedInstanceState.getBoolean(EXTRAS_TAKE_PICKERS,false)
        isSingleMode = savedInstanceState.getBoolean("SINGLE",false)
        // When the key is missing, isCrop defaults to true here, unlike the false default used for
        // the intent extra.
        isCrop = savedInstanceState.getBoolean(EXTRAS_CROP,true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRAS_TAKE_PICKERS,isTakeMode)
        // The single-mode flag is saved under "SINGLE", not under EXTRAS_SINGLE_MODE.
        outState.putBoolean("SINGLE",isSingleMode)
        outState.putBoolean(EXTRAS_CROP,isCrop)
    }

    /**
     * Intent extra keys read in onCreate and request codes that onRequestPermissionsResult uses to
     * tell the two permission requests apart.
     */
    companion object {
        const val LOG_TAG="ContentImageGrid"

        const val EXTRAS_TAKE_PICKERS = "TAKE"

        const val EXTRAS_IMAGES = "IMAGES"

        const val EXTRAS_SHOW_CAMERA = "CAMERA"

        const val EXTRAS_SINGLE_MODE = "SINGLE_MODE"

        const val EXTRAS_CROP = "CROP"

        const val REQUEST_PERMISSION_STORAGE = 0x01

        const val REQUEST_PERMISSION_CAMERA = 0x02
    }



}
