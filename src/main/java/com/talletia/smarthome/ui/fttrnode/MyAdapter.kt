/*
 * Feeds a ListView with one row per SectionListData, showing the area name under a header letter
 * and a divider. The letter and divider appear only at the start of each letter group. Rows are
 * recycled through a ViewHolder stored in the view tag. setList replaces the backing list without
 * notifying the view, so callers must order the list by header and call notifyDataSetChanged
 * themselves.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.talletia.smarthome.R

class MyAdapter(context: Context?, list: MutableList<SectionListData>) : BaseAdapter() {
    private var list: MutableList<SectionListData>
    private val inflater: LayoutInflater

    init {
        this.list = list
        inflater = LayoutInflater.from(context)
    }

    inner class ViewHolder {
        var tv_word: TextView? = null
        var tv_name: TextView? = null
        var tv_divider: TextView? = null
    }


    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        var holder: ViewHolder? = null

        var headerWord: String? = null
        // A fresh row is inflated only when there is no view to recycle. A recycled view must
        // carry the ViewHolder tag set here, or the cast below fails.
        if (convertView == null) {
            holder = ViewHolder()
            view = inflater.inflate(R.layout.list_item, null)
            holder.tv_word = view.findViewById<View>(R.id.tv_word) as TextView
            holder.tv_divider = view.findViewById<View>(R.id.tv_divider) as TextView
            holder.tv_name = view.findViewById<View>(R.id.tv_name) as TextView
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        //显示headerWord
        headerWord = list.get(position).getHeaderWord()
        holder!!.tv_word!!.text = headerWord
        // This is skipped when the inflated layout has no tv_name view, which leaves only the
        // header letter and divider showing.
        if (holder.tv_name != null) {
            holder.tv_name?.setText(list[position].areaName)
        }

        //根据headerWord，确定是否需要隐藏
        if (position == 0) {
            holder.tv_word!!.visibility = View.VISIBLE
            holder.tv_divider!!.visibility = View.VISIBLE
        } else if (headerWord == list.get(position - 1).getHeaderWord()) {
            holder.tv_word!!.visibility = View.GONE
            holder.tv_divider!!.visibility = View.GONE
        } else {
            holder.tv_word!!.visibility = View.VISIBLE
            holder.tv_divider!!.visibility = View.VISIBLE
        }

        return view
    }

    public fun setList(newList: MutableList<SectionListData>) {
        this.list = newList
    }

}
