/*
 * Shows VersionInfoItem rows in a RecyclerView through ListAdapter, which diffs each submitted
 * list against the previous one with DIFF to decide which rows to rebind. Clicking a bound row
 * sends two intent extras to RNVersionDetailActivity: the whole AppVersionInfo passed to the
 * constructor and that row's own item. The constructor's context both inflates rows and starts the
 * activity.
 */
package cn.com.talletia.rn.activities

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.rn.R
import cn.com.talletia.router.appupdate.AppVersionInfo
import cn.com.talletia.router.appupdate.VersionInfoItem

/**
 * The versions of an app's history, one row each (version name and publish time). A row opens that version's
 * details.
 */
class HistoryAdapter(private val versionInfo: AppVersionInfo, private val context: Context) :
    ListAdapter<VersionInfoItem, HistoryAdapter.ViewHolder>(DIFF) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val versionName: TextView = view.findViewById(R.id.history_item_version_name)
        val publishTime: TextView = view.findViewById(R.id.history_item_publish_time)
    }

    /**
     * attachToRoot is false because the parent supplies only layout params; RecyclerView adds the
     * row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.rn_history_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.versionName.text = item.versionName
        holder.publishTime.text = item.publishTime
        // The listener is set again at every bind, so a recycled row always opens the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, RNVersionDetailActivity::class.java)
            // The detail screen gets both the app's whole version info and the one version that
            // was tapped, under these two keys.
            intent.putExtra("APP_VERSION_INFO", versionInfo)
            intent.putExtra("APP_VERSION_INFO_ITEM", item)
            context.startActivity(intent)
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<VersionInfoItem>() {
            // Items with the same id count as the same row, so a changed row is rebound in place
            // instead of removed and re-added. The contents check uses equals, and a row is
            // redrawn only when equals reports a difference.
            override fun areItemsTheSame(oldItem: VersionInfoItem, newItem: VersionInfoItem) = oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: VersionInfoItem, newItem: VersionInfoItem) = oldItem == newItem
        }
    }
}
