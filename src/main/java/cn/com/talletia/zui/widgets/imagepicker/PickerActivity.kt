/*
 * Shows the device's media in a grid so the user can pick items, preview them, take a photo or
 * crop, and then returns the picks to the caller through setResult. onCreate stores the launch
 * intent, builds the views, the grid adapter and the folder popup, and then checks permissions.
 * Once permission is held, loadMedia starts a loader chosen by select_mode, with this activity as
 * its DataCallback, and onData fills the grid from the first folder. Child screens report back
 * through onActivityResult using request codes 200 (preview), 300 (camera) and 500 (crop). Every
 * exit path ends in done or a forwarded crop result, followed by finish.
 */
package cn.com.talletia.zui.widgets.imagepicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ListPopupWindow
import androidx.loader.app.LoaderManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.com.talletia.android.glide.GlideUtils
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.imagepicker.adapter.FolderAdapter
import cn.com.talletia.zui.widgets.imagepicker.adapter.MediaGridAdapter
import cn.com.talletia.zui.widgets.imagepicker.adapter.SpacingDecoration
import cn.com.talletia.zui.widgets.imagepicker.data.DataCallback
import cn.com.talletia.zui.widgets.imagepicker.data.ImageLoader
import cn.com.talletia.zui.widgets.imagepicker.data.MediaLoader
import cn.com.talletia.zui.widgets.imagepicker.data.VideoLoader
import cn.com.talletia.zui.widgets.imagepicker.entity.Folder
import cn.com.talletia.zui.widgets.imagepicker.entity.Media
import cn.com.talletia.zui.widgets.imagepicker.utils.FileUtils
import cn.com.talletia.zui.widgets.imagepicker.utils.LanguageUtils
import cn.com.talletia.zui.widgets.imagepicker.utils.ScreenUtils
import cn.com.talletia.zui.widgets.imagepicker.view.SuperCheckBox

import pub.devrel.easypermissions.EasyPermissions

/**
 * Acts as the picker screen and also as its own click, checkbox, permission and data callback, so
 * views, EasyPermissions and the loaders all call back into this one instance.
 */
class PickerActivity : AppCompatActivity(),DataCallback,View.OnClickListener,
        EasyPermissions.PermissionCallbacks, CompoundButton.OnCheckedChangeListener {

    /** gridview img inf itemList*/
    var imageList = ArrayList<Media>()

    var recyclerView: RecyclerView? = null

    //全选
    var done: TextView? = null

    //预览
    var preview: Button? = null

    //确认
    var upload: Button? = null

    var categoryBtn: Button? = null

    var originBtn: SuperCheckBox? = null

    var gridAdapter: MediaGridAdapter? = null

    var mFolderPopupWindow: ListPopupWindow? = null

    private  var folderAdapter: FolderAdapter? = null

    var argsIntent:Intent? = null

    /**
     * Handed to MediaGridAdapter in initRecyclerView; any message it posts refreshes the footer,
     * and the message content is ignored.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {

            super.handleMessage(msg)

            setButtonText()
        }
    }

    /**
     * Only the origin checkbox is handled: checking it lets setButtonText write the total size
     * into its label, and unchecking it restores the plain label.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.origin_btn) {
            if (isChecked) {
                setButtonText()
            } else {
                originBtn?.text = getString(R.string.origin_picture)
            }
        }
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.btn_back -> this@PickerActivity.finish()//关闭窗口
            // The popup is built in initFolderPopup during onCreate, so it exists before any click
            // can arrive.
            R.id.category_btn -> if (mFolderPopupWindow!!.isShowing) {//文件夹菜单
                mFolderPopupWindow!!.dismiss()
            } else {
                mFolderPopupWindow!!.show()
            }
            // Returns whatever the adapter currently holds as selected; done handles a null or
            // empty selection.
            R.id.upload -> done(this.gridAdapter?.selectMedias)//选择图片
            R.id.done -> {
                Toast.makeText(this,R.string.select_all, Toast.LENGTH_SHORT).show()
                this.gridAdapter?.selectAllMedias()
            }//全选
            // Preview needs at least one selected item; it passes the max count and the current
            // selection to PreviewActivity, whose answer comes back under request code 200.
            R.id.preview ->{
                //预览

                val selectMedias = this.gridAdapter?.selectMedias
                // A missing adapter selection counts as zero, so the toast is shown instead of
                // opening the preview.
                val size = if (selectMedias == null) 0 else selectMedias.size
                if (size <= 0) {
                    Toast.makeText(this,getString(R.string.select_null), Toast.LENGTH_SHORT).show()
                } else {
                    val preview = Intent(this@PickerActivity, PreviewActivity::class.java)

                    preview.putExtra("max_select_count", argsIntent!!.getIntExtra(
                        "max_select_count", PickerConfig.DEFAULT_SELECTED_MAX_COUNT))

                    preview.putExtra("pre_raw_List", this.gridAdapter?.selectMedias)

                    startActivityForResult(preview, 200)
                }
            }

            else -> {}
        }
    }

    /**
     * The order matters: argsIntent is set first because every init method dereferences it with
     * !!. The views are looked up before initTitles and updateFooterVisibility touch them. The
     * grid and folder adapters exist before the permission check, which can load media and reach
     * onData right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        
        LanguageUtils.setConfiguration(this)
        
        this.argsIntent = this.intent
        
        setContentView(R.layout.ui_media_picker_main)
        this.recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView
        findViewById<View>(R.id.btn_back)!!.setOnClickListener(this)
        this.done = findViewById<View>(R.id.done) as TextView
        this.upload = findViewById<View>(R.id.upload) as Button
        this.categoryBtn = findViewById<View>(R.id.category_btn) as Button
        this.originBtn = findViewById<View>(R.id.origin_btn) as SuperCheckBox
        this.preview = findViewById<View>(R.id.preview) as Button

        this.done?.setOnClickListener(this)
        this.upload?.setOnClickListener(this)
        this.categoryBtn?.setOnClickListener(this)
        this.preview?.setOnClickListener(this)
        this.originBtn?.setOnCheckedChangeListener(this)

        initTitles()

        updateFooterVisibility()

        initRecyclerView()

        initFolderPopup()

       checkStoragePermission()
    }

    /**
     * A plain RESULT_CANCELED from any child closes the picker as well. RESULT_CANCEL_CODE resets
     * the grid to imageList and clears the selection. Any other result is routed by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_CANCELED) {
            finish()
        } else if (resultCode == PickerConfig.RESULT_CANCEL_CODE) {
            //返回后刷新列表

            Log.e(PickerActivity::class.java.simpleName, "我是返回")

            this.gridAdapter?.updateAdapter(imageList)

            this.gridAdapter?.updateSelectAdapter(null)
        } else {

            when (requestCode) {

                //选择图片和全屏预览
                200 -> {
                    // The select_result extra may be absent, and a missing intent gives null; both
                    // cases flow into updateSelectAdapter or done unchanged.
                    val select: ArrayList<Media>? = if (data != null) data.getParcelableArrayListExtra<Media>(
                            "select_result") else null

                    when (resultCode) {
                        //全屏预览获取选择的图片
                        PickerConfig.RESULT_UPDATE_CODE -> {
                            // The preview changed the selection, so the adapter is synced to it
                            // and the footer counts are refreshed.
                            this.gridAdapter?.updateSelectAdapter(select)

                            setButtonText()
                        }
                        //全屏预览
                        PickerConfig.RESULT_CODE -> done(select)

                        else -> { }
                    }
                }
                //拍照返回
                300 ->{

                    Log.e(PickerActivity::class.java.simpleName,"拍照的图片是"+data)

                    // Camera result. With crop enabled, the first returned item's path goes to
                    // ImageCropActivity under request 500; otherwise the items are returned at
                    // once through done.
                    val select: ArrayList<Media>? = if (data == null) null else data.getParcelableArrayListExtra<Media>(
                            "select_result")

                    val cropEnabled: Boolean? =  this.isCropEnabled

                    val intent: Intent

                    if (cropEnabled!!) {
                        //拍照的进行裁剪
                        intent = Intent(this@PickerActivity, ImageCropActivity::class.java)

                        intent.putExtra("ImagePath", if (select !=  null) select[0]?.path else null)

                        startActivityForResult(intent, 500)//裁剪直接回复传递
                    } else {
                        //直接回复
                        this.done(select)
                    }
                }
                //裁剪界面返回
                500 ->{

                    Log.e(PickerActivity::class.java.simpleName,"裁剪后的的图片是"+data?.getStringExtra("extra_crop_path_result"))

                    // The crop screen's intent is forwarded unchanged as this activity's OK
                    // result, so the caller reads the crop extras directly, including
                    // extra_crop_path_result.
                    setResult(Activity.RESULT_OK, data)

                    finish()
                }

                else ->{}
            }


        }
    }

    /**
     * Index 0 is used both for the grid and for the category label, so the folder list must hold
     * at least one folder. The folder popup always receives the full list, even when setView skips
     * a refill.
     */
    override fun onData(it: ArrayList<Folder>) {

        setView(it)

        this.categoryBtn?.text = it[0].name

        this.folderAdapter?.updateAdapter(it)
    }

    override fun onDestroy() {

        // Releases Glide's in-memory image cache before the activity is torn down.
        GlideUtils.clearMemoryCache(this)
        super.onDestroy()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

        // A denial only shows a toast; no loader is started, so the grid stays empty.
        Toast.makeText(this,"---【onPermissionsDenied】---读取视频图片出错",Toast.LENGTH_SHORT)
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the results to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,(this))
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

        loadMedia()
    }

    /**
     * With zero selected, upload shows the image-only label, is not clickable, is dimmed to 0.9
     * alpha and uses the pressed background, and preview is disabled. Otherwise the label includes
     * the count, for example 3 selected gives document_upload_image formatted with 3.
     */
    fun setButtonText() {

        argsIntent!!.getIntExtra("max_select_count", PickerConfig.DEFAULT_SELECTED_MAX_COUNT)

        if (this.gridAdapter?.selectMedias?.size == 0) {

            this.upload?.text = getString(R.string.document_upload_image_only)

            this.upload?.isClickable = false

            this.upload?.alpha = 0.9f

            this.upload?.setBackgroundResource(R.drawable.ui_shape_bg_button_blue_gradient_pressed)

            this.preview?.isEnabled = false
        }
        else {
            this.upload?.text = getString(R.string.document_upload_image,this.gridAdapter?.selectMedias?.size)

            this.upload?.isClickable = true

            this.upload?.alpha = 1f

            this.upload?.setBackgroundResource(R.drawable.ui_action_btn)

            this.preview?.isEnabled = true
        }

        // The label shows the summed size fields of the selection, so items of 1000 and 2500 pass
        // 3500 to getSizeByUnit.
        if (this.originBtn?.isChecked == true) {

            var total: Long = 0

            val selectedMedias = this.gridAdapter?.selectMedias

            if (selectedMedias != null) {

                total = selectedMedias.sumOf { it.size }
            }

            this.originBtn?.text = getString(R.string.origin_picture_size, FileUtils().getSizeByUnit(total))
        }
    }

    /**
     * Collects each selected item's path in selection order. A null or empty selection leaves the
     * list empty, which takes the multi-selection branch and returns an empty path list.
     */
    fun done(result: ArrayList<Media>?) {

        val resultPath: MutableList<String> = ArrayList()

        if (result != null && !result.isEmpty()) {

            val size: Int = result.size

            for (i in 0 until size) {

                resultPath.add(result[i].path)
            }
        }

        // The extension check applies only when exactly one path is picked; a rejected file
        // returns early, so no result is set and finish is skipped.
        if ( resultPath.size == 1 ) {

            //单个选择,文档判断权限

            val fileUtils = FileUtils()

            // Only a single selection is checked against the allowed extensions. A rejected file
            // sets no result and keeps the picker open.
            if ( !fileUtils.isAllowUp(fileUtils.getFileExtension(resultPath[0])) ) {

                Toast.makeText(this,R.string.document_upload_file_not_allowed,Toast.LENGTH_SHORT).show()

                return
            }
            else {

                // A single accepted file is returned with the same three extras as the
                // multi-selection branch: the items, their paths, and whether the origin checkbox
                // is checked.
                val intent = Intent()

                intent.putParcelableArrayListExtra("select_result", result)

                intent.putStringArrayListExtra("select_path_result", resultPath as ArrayList<String>)

                intent.putExtra("select_origin", originBtn!!.isChecked)

                setResult(Activity.RESULT_OK, intent)
            }
        }
        else {

            //多个选择
            val intent = Intent()

            intent.putParcelableArrayListExtra("select_result", result)

            intent.putStringArrayListExtra("select_path_result", resultPath as ArrayList<String>)

            intent.putExtra("select_origin", originBtn!!.isChecked)

            setResult(Activity.RESULT_OK, intent)
        }

        // Reached by every path except a rejected single file, closing the picker with the OK
        // result just set.
        finish()
    }

    fun checkStoragePermission() {

        // Loads at once only when both storage read and camera are already held. Otherwise it asks
        // for storage read under request code 119, and the grant callback then calls loadMedia.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {

            loadMedia()
        }
        else {
            EasyPermissions.requestPermissions(this, getString(R.string.READ_EXTERNAL_STORAGE),
                    119, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }


    /**
     * True with crop function, false without
     */
    val isCropEnabled: Boolean
        get() = argsIntent!!.getBooleanExtra("crop", false)

    /**
     * True for single mode, false for multi mode
     */
    val isSingleMode: Boolean
        get() = argsIntent!!.getBooleanExtra("single_mode", false)

    /**
     * 初始化标题
     */
    fun initTitles() {

        // select_mode defaults to image and video; an unknown mode leaves both titles as inflated
        // from the layout.
        when (this.argsIntent!!.getIntExtra("select_mode", PickerConfig.PICKER_IMAGE_VIDEO)) {

            PickerConfig.PICKER_IMAGE -> {

                findViewById<TextView>(R.id.left_title).text = getString(R.string.select_image_title)

                findViewById<TextView>(R.id.tv_imagepicker_title).text = getString(R.string.all_image)
            }
            PickerConfig.PICKER_IMAGE_VIDEO -> {

                findViewById<TextView>(R.id.left_title).text = getString(R.string.pic_title_left)

                findViewById<TextView>(R.id.tv_imagepicker_title).text = getString(R.string.all_dir_name)
            }
            PickerConfig.PICKER_VIDEO -> {

                findViewById<TextView>(R.id.left_title).text = getString(R.string.select_video_title)

                findViewById<TextView>(R.id.tv_imagepicker_title).text = getString(R.string.all_video)
            }

            else -> {}
        }

        // The select-all control appears only in multi mode.
        if (!isSingleMode) {
            this.done!!.visibility = View.VISIBLE
        } else {
            this.done!!.visibility = View.GONE
        }
    }

    /////////////////////////////////////////////////刷新操作////////////////////////////////////////////////////////

    fun setView(it: ArrayList<Folder>) {

        // Only the first delivery fills the grid; later deliveries update just the folder list and
        // the label, so the user's current folder and selection are not reset.
        if (!this.imageList.isEmpty()) {
            return
        }

        // Assigned by reference, with no copy made, so the camera placeholder below is also
        // inserted into the first folder's own media list.
        var compareMedias: ArrayList<Media> = it[0].medias

        if (argsIntent!!.getBooleanExtra("show_camera", false)) {

            // A placeholder Media at position 0 stands for the camera tile when show_camera is
            // set.
            compareMedias.add(0, Media("", "", 0L, 0, 0L, 0, ""))
        }
        this.imageList = compareMedias
        this.gridAdapter?.updateAdapter(compareMedias)
        setButtonText()
        this.gridAdapter?.setOnItemClickListener(object : MediaGridAdapter.OnRecyclerViewItemClickListener{
            override fun onItemClick(view: View?, viewType: Int, data: Media?, members: ArrayList<Media>?) {

                // viewType 1 is the camera tile and opens TakePhotoActivity, whose result arrives
                // under request 300.
                if (viewType == 1) {
                    //点击相机
                    val intent = Intent(this@PickerActivity, TakePhotoActivity::class.java)

                    startActivityForResult(intent, 300)
                }
                else {
                    //点击文件
                    var intent: Intent? = null

                    // Crop takes precedence over single mode; in multi mode a tap only refreshes
                    // the footer.
                    if (isCropEnabled) {

                        intent = Intent(this@PickerActivity, ImageCropActivity::class.java)

                        intent.putExtra("ImagePath", if (data !=  null) data.path else null)

                        startActivityForResult(intent, 500)
                    } else if (isSingleMode) {
                        // In single mode a tap finishes the picker right away with the adapter's
                        // current selection.
                        done(gridAdapter?.selectMedias)
                    }
                    else {
                        setButtonText()
                    }
                }
            }

        })

    }

    fun initRecyclerView() {

        // The span count drives the layout manager, the spacing decoration and the adapter alike.
        val gridSpanCount = this.argsIntent!!.getIntExtra("grid_span_count", PickerConfig.DEFAULT_GRID_SPAN_COUNT)

        var gridLayoutManager = GridLayoutManager(this, gridSpanCount)

        recyclerView?.layoutManager = gridLayoutManager

        recyclerView?.addItemDecoration(SpacingDecoration(gridSpanCount, PickerConfig.GridSpace))

        recyclerView?.setHasFixedSize(true)

        val gridData: ArrayList<Media> = ArrayList()

        // Items in default_list start preselected, bounded by max_select_count and
        // max_select_size.
        val selectedMedias: ArrayList<Media>? = this.argsIntent!!.getParcelableArrayListExtra<Media>("default_list")

        val maxSelect: Int = this.argsIntent!!.getIntExtra("max_select_count", PickerConfig.DEFAULT_SELECTED_MAX_COUNT)

        val maxSize = this.argsIntent!!.getLongExtra("max_select_size", PickerConfig.DEFAULT_SELECTED_MAX_SIZE)

        // The adapter starts with an empty list that setView fills; the handler lets it report
        // selection changes back to setButtonText.
        this.gridAdapter = MediaGridAdapter(gridData, this, selectedMedias, maxSelect, maxSize, gridSpanCount, isSingleMode, handler)

        this.recyclerView?.adapter = gridAdapter
    }

    /**
     * 底部弹框所需适配器
     */
    fun initFolderPopup() {

        // Starts empty; onData supplies the folders once media has loaded.
        this.folderAdapter = FolderAdapter(ArrayList(), this)

        this.mFolderPopupWindow = ListPopupWindow(this)

        this.mFolderPopupWindow?.setBackgroundDrawable(ColorDrawable(-1))

        this.mFolderPopupWindow?.setAdapter(this.folderAdapter)

        // The popup takes 60% of the screen height, so a 2000-pixel screen gives 1200.
        this.mFolderPopupWindow?.height = (ScreenUtils.getScreenHeight(this) * 0.6).toInt()

        this.mFolderPopupWindow?.anchorView = findViewById(R.id.footer)

        this.mFolderPopupWindow?.isModal = true

        // Picking a folder marks it as selected, renames the category button, swaps the grid to
        // that folder's media and closes the popup.
        this.mFolderPopupWindow?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->

            folderAdapter?.setSelectIndex(position)

            categoryBtn?.text = folderAdapter!!.getItem(position).name

            gridAdapter?.updateAdapter(folderAdapter?.selectMedias)

            mFolderPopupWindow!!.dismiss()
        })
    }

    /**
     * 底部显示
     */
    fun updateFooterVisibility() {

        // The origin checkbox appears only when show_origin is set, and in single mode the whole
        // footer is hidden.
        val showOrigin: Boolean = argsIntent!!.getBooleanExtra("show_origin", false)

        this.originBtn?.visibility = if (showOrigin) View.VISIBLE else View.GONE

        if (isSingleMode) {
            findViewById<View>(R.id.footer).visibility = View.GONE
        } else {
            findViewById<View>(R.id.footer).visibility = View.VISIBLE
        }
    }

    /**
     * 加载图片资源
     */
    fun loadMedia() {

        // The mode doubles as the loader id. initLoader reuses an existing loader with the same
        // id, and an unknown mode starts nothing, so onData never fires.
        val mode: Int = this.argsIntent!!.getIntExtra("select_mode", PickerConfig.PICKER_IMAGE_VIDEO)

        when (mode) {
            //获取视频和图片文件
            PickerConfig.PICKER_IMAGE_VIDEO -> LoaderManager.getInstance(this).initLoader(mode, null, MediaLoader(this, this))
            //获取视频文件
            PickerConfig.PICKER_VIDEO -> LoaderManager.getInstance(this).initLoader(mode, null, VideoLoader(this, this))
            //获取图片文件
            PickerConfig.PICKER_IMAGE -> LoaderManager.getInstance(this).initLoader(mode, null, ImageLoader(this, this))

            else -> {}
        }
    }
}
