/*
 * Feeds a RecyclerView grid of ImageItem tiles for the image picker, optionally with a camera tile
 * in front of the images. Camera mode, selection limit, multi-mode and the selected list all come
 * from the shared ImagePicker.INSTANCE. getItem and getItemCount shift positions by one whenever
 * the camera tile is shown. Clicking a thumbnail goes to the registered OnImageItemClickListener.
 * Clicking a check box changes the picker's selection through addSelectedImageItem. The camera
 * tile asks for the CAMERA permission before calling takePicture.
 */
package cn.com.talletia.commonutils.imagepicker.adapter

import android.Manifest
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.android.glide.GlideOptions
import cn.com.talletia.android.glide.GlideUtils
import cn.com.talletia.app.base.R
import cn.com.talletia.commonutils.imagepicker.ImagePicker
import cn.com.talletia.commonutils.imagepicker.bean.ImageItem
import cn.com.talletia.commonutils.imagepicker.ui.ImageBaseActivity
import cn.com.talletia.commonutils.imagepicker.util.Utils
import cn.com.talletia.commonutils.imagepicker.view.SuperCheckBox

class ContentImageRecyclerAdapter(
    private val activity: Activity,
    images: ArrayList<ImageItem>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_CAMERA = 0;//第一个条目是相机
        const val TYPE_ITEM = 1;//图片条目
    }

    /**
     * Holds its own copy of the items, so later changes to the caller's list do not reach the
     * adapter until refreshData is called.
     */
    private var images = mutableListOf<ImageItem>()//当前需要显示的所有的图片数据
    private val itemWidth: Int
    private val imagePicker: ImagePicker
    private val showCamera: Boolean//是否显示相机样式
    /**
     * Read from ImagePicker once, in init; both the limit check and each tile's checked state
     * compare against this list.
     */
    private val selectedImages: List<ImageItem>//已经选中的图片
    private var listener: OnImageItemClickListener? = null
    private val inflater: LayoutInflater

    init {
        // A null or empty list leaves images empty.
        if (images != null && images.isNotEmpty()) {
            this.images.clear()
            this.images.addAll(images)
        }
        itemWidth = computeItemWidth()
        imagePicker = ImagePicker.INSTANCE
        showCamera = imagePicker.isShowCamera()
        selectedImages = imagePicker.getSelectedImages()
        inflater = LayoutInflater.from(activity)
    }

    interface OnImageItemClickListener {
        fun onImageItemClick(view: View?, imageItem: ImageItem?, position: Int)
    }

    /**
     * With the camera tile shown, position 0 has no image and returns null, and position p maps to
     * images[p - 1], so position 3 gives images[2]. Without the camera tile, positions map
     * directly to indexes.
     */
    fun getItem(position: Int): ImageItem? {
        return if (showCamera) {
            when(position){
                0 -> null
                else -> images[position - 1]
            }
        }else
            images[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            TYPE_CAMERA -> {
                CameraViewHolder(inflater.inflate(R.layout.adapter_image_camera_item, parent, false))
            }
            else -> ImageViewHolder(inflater.inflate(R.layout.adapter_image_list_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CameraViewHolder -> {
                holder.bindCamera()
            }
            is ImageViewHolder -> {
                holder.bind(position)
            }
            else -> null
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            showCamera && position == 0 -> TYPE_CAMERA
            else -> TYPE_ITEM
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The camera tile is counted too: 5 images with the camera shown give 6 items.
     */
    override fun getItemCount(): Int {
        return if (showCamera) images.size + 1 else images.size
    }

    /**
     * 刷新数据
     * @param imageList
     */
    fun refreshData(imageList: ArrayList<ImageItem>?) {
        // Null or empty input is ignored, and the images already shown stay.
        if (imageList != null && imageList.size > 0) {
            images.clear()
            images.addAll(imageList)
            notifyDataSetChanged()
        }
    }

    /**
     * 动态调整ItemView的高度
     */
    private fun computeItemWidth(): Int {
        return Utils.getImageItemWidth(activity)
    }

    fun setOnImageItemClickListener(listener: OnImageItemClickListener?) {
        this.listener = listener
    }

    inner class CameraViewHolder(var mItemView: View) : RecyclerView.ViewHolder(mItemView) {
        fun bindCamera(){
            // The height is set to itemWidth so that the camera tile is as tall as the image
            // tiles.
            mItemView.layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                itemWidth
            )
            mItemView.tag = null
            // The click needs activity to be an ImageBaseActivity, because the cast throws
            // otherwise. Without the CAMERA permission, this click only requests it and takes no
            // picture.
            mItemView.setOnClickListener {
                //判断是否有相机权限
                if (!(activity as ImageBaseActivity).checkPermission(Manifest.permission.CAMERA)) {
                    //没有权限则申请权限
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CAMERA),
                        2
                    )
                } else {
                    imagePicker.takePicture(activity, ImagePicker.REQUEST_CODE_TAKE)
                }
            }
        }
    }

    inner class ImageViewHolder(var rootView: View) : RecyclerView.ViewHolder(rootView) {
        var ivThumb: ImageView = rootView.findViewById(R.id.iv_thumb) as ImageView
        var mask: View = rootView.findViewById(R.id.mask)
        var cbCheck: SuperCheckBox = rootView.findViewById(R.id.cbCheck) as SuperCheckBox

        init {
            // The height is set once per holder in init rather than on each bind, because it does
            // not depend on position.
            rootView.layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                itemWidth
            )
        }

        /**
         * position is the adapter position, so when the camera tile is shown it is one more than
         * the index into images. That adapter position is the value the listener and
         * addSelectedImageItem receive.
         */
        fun bind(position: Int){
            val imageItem = getItem(position)
            //处理单选和多选状态
            ivThumb.setOnClickListener {
                listener?.onImageItemClick(rootView, imageItem, position)
            }

            // If the box reads checked and the selection already holds selectLimit items, a toast
            // shows the limit and the box and mask are reset. For example, with a limit of 9 and 9
            // images selected, checking another image is undone. Otherwise the item's checked
            // state goes to ImagePicker and the mask follows it.
            cbCheck.setOnClickListener {
                //是否选择超过了最大数量
                val selectLimit = imagePicker.getSelectLimit()
                if (cbCheck.isChecked && selectedImages.size >= selectLimit) {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(
                            R.string.select_limit,
                            "" + selectLimit
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    cbCheck.isChecked = false
                    mask.visibility = View.GONE
                } else {
                    // getItem returns null only for the camera position, which binds a
                    // CameraViewHolder, so an ImageViewHolder always has an item here. The check
                    // still keeps the call non-null.
                    if (imageItem != null)
                        imagePicker.addSelectedImageItem(position, imageItem, cbCheck.isChecked)
                    mask.visibility = if (cbCheck.isChecked) View.VISIBLE else View.GONE

                }
            }

            // In multi mode, the check box and mask are set again on every bind from whether
            // selectedImages contains this item, so a recycled holder never shows another item's
            // state. In single mode the box is hidden.
            if (imagePicker.isMultiMode()) {
                cbCheck.visibility = View.VISIBLE
                //根据是否多选，显示或隐藏checkbox
                if (selectedImages.contains(imageItem)) {
                    //设置选中状态
                    mask.visibility = View.VISIBLE
                    cbCheck.isChecked = true
                } else {
                    //反选状态
                    mask.visibility = View.GONE
                    cbCheck.isChecked = false
                }
            } else {
                cbCheck.visibility = View.GONE
            }

            // The thumbnail is loaded only for a real item, with a placeholder shown while it
            // loads and a fallback drawable if loading fails.
            imageItem?.also {
                //显示图片
                GlideUtils.loadImage(
                    activity,
                    imageItem.path,
                    ivThumb,
                    GlideOptions.Builder()
                        .placeHolderResId(R.drawable.default_image)
                        .errorResId(R.drawable.jmui_fetch_failed)
                        .centerCrop()
                        .noDiskCacheEnable()
                        .build()
                )
            }
        }
    }
}
