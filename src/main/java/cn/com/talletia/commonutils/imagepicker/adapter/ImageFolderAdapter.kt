/*
 * Supplies a BaseAdapter list of image folders for the picker, showing each folder's name, image
 * count and cover, plus a check mark on the selected folder. Rows are recycled through ViewHolder
 * objects stored in each row's tag. Covers are drawn by the image loader that ImagePicker
 * provides. Setting selectIndex redraws the list so that the check mark moves.
 */
package cn.com.talletia.commonutils.imagepicker.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import cn.com.talletia.app.base.R
import cn.com.talletia.commonutils.imagepicker.ImagePicker
import cn.com.talletia.commonutils.imagepicker.bean.ImageFolder
import cn.com.talletia.commonutils.imagepicker.util.Utils

class ImageFolderAdapter(
    val activity: Activity,
    folders: MutableList<ImageFolder>?
) : BaseAdapter() {
    private val imagePicker: ImagePicker = ImagePicker.INSTANCE
    private val itemWidth: Int = Utils.getImageItemWidth(activity)
    private val inflater: LayoutInflater =
        activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Assigning the same index again does nothing; only a real change triggers
     * notifyDataSetChanged.
     */
    var selectIndex = 0
        set(select) {
            if (field == select) {
                return
            } else {
                field = select
                notifyDataSetChanged()
            }
        }
    private var folders: MutableList<ImageFolder> = ArrayList()

    init {
        // A null or empty list leaves the adapter with no folders.
        if (folders != null && folders.isNotEmpty()) this.folders.addAll(folders)
    }

    fun refreshData(imageFolders: MutableList<ImageFolder>?) {
        // Null or empty input is ignored, and the folders already shown stay.
        if (imageFolders != null && imageFolders.isNotEmpty()) {
            folders.clear()
            folders.addAll(imageFolders)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return folders.size
    }

    override fun getItem(position: Int): ImageFolder {
        return folders[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, parentConvertView: View?, parent: ViewGroup): View {
        val convertView: View
        val holder: ViewHolder
        // A row is inflated only when there is no view to reuse. A reused view already carries its
        // ViewHolder in its tag, put there by the ViewHolder's init.
        if (parentConvertView == null) {
            convertView = inflater.inflate(R.layout.adapter_folder_list_item, parent, false)
            holder = ViewHolder(convertView)
        } else {
            convertView = parentConvertView
            holder = convertView.tag as ViewHolder
        }
        // 获取当前位置对应的Bucket对象
        val imageFolder = getItem(position)
        holder.nameView.text = imageFolder.name
        holder.countView.text =
            activity.getString(R.string.folder_image_count, imageFolder.images?.size)
        val imageLoader = imagePicker.getImageLoader()
        // A folder without a cover passes an empty path. If ImagePicker has no image loader,
        // nothing is drawn. Otherwise the cover is requested at itemWidth by itemWidth.
        val imagePath: String = imageFolder.cover?.path ?: ""
        imageLoader?.displayImage(
            activity,
            imagePath,
            holder.coverView,
            itemWidth,
            itemWidth
        )
        // INVISIBLE rather than GONE keeps the check mark's space, so selected and unselected rows
        // keep the same layout.
        holder.checkView.visibility =
            if (selectIndex == position) View.VISIBLE else View.INVISIBLE
        return convertView
    }

    /** 文件夹Bucket结构Item  */
    inner class ViewHolder(view: View) {
        var coverView: ImageView = view.findViewById(R.id.iv_cover) as ImageView
        var nameView: TextView = view.findViewById(R.id.tv_folder_name) as TextView
        var countView: TextView = view.findViewById(R.id.tv_image_count) as TextView
        var checkView: ImageView = view.findViewById(R.id.iv_folder_check) as ImageView

        init {
            // Stores the holder on its row so that getView can take it back from the tag when the
            // row is reused.
            view.tag = this
        }

    }
}
