/*
 * Lists the picker's folders in a menu and marks one of them as chosen, by index. setSelectIndex
 * moves the mark and selectMedias answers that folder's media; updateAdapter swaps the list but
 * keeps the index.
 */
package cn.com.talletia.zui.widgets.imagepicker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import cn.com.talletia.android.glide.GlideOptions
import cn.com.talletia.android.glide.GlideUtils
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.imagepicker.entity.Folder
import cn.com.talletia.zui.widgets.imagepicker.entity.Media

/**
 * The folders of the picker's folder menu: cover, name and count, with a mark on the chosen one.
 */
class FolderAdapter(private var folders: ArrayList<Folder>, private val context: Context) : BaseAdapter() {

    private var selectIndex = 0

    /** The media of the chosen folder. */
    val selectMedias: ArrayList<Media>
        get() = if (selectIndex < folders.size) folders[selectIndex].medias else ArrayList()

    fun setSelectIndex(index: Int) {
        // Choosing the already marked folder again does not redraw the list.
        if (selectIndex != index) {
            selectIndex = index
            notifyDataSetChanged()
        }
    }

    fun updateAdapter(list: ArrayList<Folder>) {
        // The index is not reset, so if the new list is shorter than the index, no row is marked
        // and selectMedias is empty.
        folders = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = folders.size

    override fun getItem(position: Int): Folder = folders[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.adapter_folder_list_item, parent, false)
        val folder = getItem(position)
        view.findViewById<TextView>(R.id.tv_folder_name).text = folder.name
        view.findViewById<TextView>(R.id.tv_image_count).text =
            context.getString(R.string.folder_image_count, folder.medias.size)
        val cover = view.findViewById<ImageView>(R.id.iv_cover)
        // The cover is the first media with a path, skipping any entry with an empty path; when
        // there is none, no image is loaded.
        folder.medias.firstOrNull { it.path.isNotEmpty() }?.let {
            GlideUtils.loadImage(context, it.path, cover, GlideOptions.Builder().centerCrop().build())
        }
        view.findViewById<View>(R.id.iv_folder_check).visibility =
            if (position == selectIndex) View.VISIBLE else View.INVISIBLE
        return view
    }
}
