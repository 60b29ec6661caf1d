/*
 * Drives the picker's grid and owns the current selection in selectMedias. A tap on a media runs
 * toggle, which checks canAdd against the count and total size limits and posts message 0 to the
 * handler on a change; then the whole grid is redrawn and the listener is told. selectAllMedias
 * fills the selection in list order, and updateSelectAdapter replaces it from outside.
 */
package cn.com.talletia.zui.widgets.imagepicker.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.android.glide.GlideOptions
import cn.com.talletia.android.glide.GlideUtils
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.imagepicker.entity.Media
import cn.com.talletia.zui.widgets.imagepicker.utils.FileUtils
import cn.com.talletia.zui.widgets.imagepicker.view.SuperCheckBox

/**
 * The picker's grid: the camera tile (a media with an empty path, view type 1) and the media
 * (view type 0), each with a selection box. A selection stays within maxSelect items and
 * maxSize bytes in all; in single mode a tap selects that item alone. Every change of the
 * selection is posted to the handler, every tap told to the listener.
 */
class MediaGridAdapter(
    private var medias: ArrayList<Media>,
    private val context: Context,
    selected: ArrayList<Media>?,
    private val maxSelect: Int,
    private val maxSize: Long,
    private val spanCount: Int,
    private val isSingleMode: Boolean,
    private val handler: Handler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnRecyclerViewItemClickListener {
        fun onItemClick(view: View?, viewType: Int, data: Media?, members: ArrayList<Media>?)
    }

    /**
     * This is a copy, so changes here do not touch the caller's list; a null argument starts it
     * empty.
     */
    val selectMedias: ArrayList<Media> = ArrayList(selected ?: emptyList())
    private var listener: OnRecyclerViewItemClickListener? = null

    fun setOnItemClickListener(listener: OnRecyclerViewItemClickListener) {
        this.listener = listener
    }

    fun updateAdapter(list: ArrayList<Media>?) {
        medias = list ?: ArrayList()
        notifyDataSetChanged()
    }

    /** Replaces the selection (null clears it). */
    fun updateSelectAdapter(list: ArrayList<Media>?) {
        selectMedias.clear()
        list?.let { selectMedias.addAll(it) }
        notifyDataSetChanged()
    }

    /** Selects the shown media in order, as far as the count and size limits allow. */
    fun selectAllMedias() {
        for (media in medias) {
            // No toasts are shown here, and each media is tried in turn, so a smaller one can
            // still fit after a larger one is refused: with 10 bytes allowed and 8 selected, sizes
            // 3 then 1 skip the 3 and add the 1.
            if (media.path.isNotEmpty() && !selectMedias.contains(media) && canAdd(media, false)) {
                selectMedias.add(media)
            }
        }
        notifyDataSetChanged()
        // Message 0 is sent even when nothing was added.
        handler.sendEmptyMessage(0)
    }

    private fun canAdd(media: Media, tell: Boolean): Boolean {
        val message = when {
            // The count is checked before the size, and the size sum includes the candidate:
            // selected sizes 4 and 3 plus a candidate of 5 against maxSize 10 give 12, so the add
            // is refused.
            selectMedias.size >= maxSelect -> context.getString(R.string.msg_amount_limit, maxSelect)
            selectMedias.sumOf { it.size } + media.size > maxSize ->
                context.getString(R.string.msg_size_limit, FileUtils().getSizeByUnit(maxSize))
            else -> return true
        }
        if (tell) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return false
    }

    /** Toggles one media; false when a limit refused it. */
    private fun toggle(media: Media): Boolean {
        if (selectMedias.contains(media)) {
            selectMedias.remove(media)
        } else {
            // The snapshot lets a refused add restore the selection after single mode has cleared
            // it.
            val previous = ArrayList(selectMedias)
            // In single mode the list is emptied first, so the count check sees 0 and the new
            // media replaces the old one; tapping the selected media still removes it.
            if (isSingleMode) selectMedias.clear()
            if (!canAdd(media, true)) {
                selectMedias.clear()
                selectMedias.addAll(previous)
                return false
            }
            selectMedias.add(media)
        }
        handler.sendEmptyMessage(0)
        return true
    }

    override fun getItemViewType(position: Int): Int = if (medias[position].path.isEmpty()) 1 else 0

    override fun getItemCount(): Int = medias.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each row's height is the screen width divided by spanCount, for example 1080 / 4 = 270
        // pixels.
        val size = parent.resources.displayMetrics.widthPixels / spanCount
        val layout = if (viewType == 1) R.layout.ui_media_grid_camera else R.layout.ui_media_grid_item
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, size)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val media = medias[position]
        val view = holder.itemView
        if (media.path.isEmpty()) {
            // The camera tile only reports its tap, with type 1 and no media.
            view.setOnClickListener { listener?.onItemClick(it, 1, null, selectMedias) }
            return
        }
        val check = view.findViewById<SuperCheckBox>(R.id.cb_media_check)
        val mask = view.findViewById<View>(R.id.view_media_mask)
        val selected = selectMedias.contains(media)
        check.isChecked = selected
        check.visibility = if (isSingleMode) View.GONE else View.VISIBLE
        mask.visibility = if (selected) View.VISIBLE else View.GONE
        GlideUtils.loadImage(context, media.path, view.findViewById<ImageView>(R.id.iv_media_image),
            GlideOptions.Builder().placeHolderResId(R.drawable.default_image).centerCrop().build())
        val onTap = View.OnClickListener {
            toggle(media)
            // The grid is redrawn and the listener is told even when a limit refused the tap.
            notifyDataSetChanged()
            listener?.onItemClick(it, 0, media, selectMedias)
        }
        check.setOnClickListener(onTap)
        view.setOnClickListener(onTap)
    }
}
