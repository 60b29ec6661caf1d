/*
 * Supplies ListView rows from a list of SectionListData, and each row shows only the entry's
 * header letter. getView reuses recycled rows through a ViewHolder kept in the view's tag. It
 * shows the letter only when it differs from the previous row's letter, so the list must already
 * be ordered with equal headers next to each other.
 */
package com.talletia.smarthome.ui.fttrnode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.talletia.smarthome.R

class IndexListAdapter(context: Context?, list: MutableList<SectionListData>) : BaseAdapter() {
    private var list: MutableList<SectionListData>
    private val inflater: LayoutInflater

    init {
        this.list = list
        inflater = LayoutInflater.from(context)
    }

    inner class ViewHolder {
        var tv_header_word: TextView? = null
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

    /**
     * Visibility is decided by comparing each position with position - 1. For headers A, A, B,
     * rows 0 and 2 show their letter and row 1 is GONE. It is set on every call because a recycled
     * row may still carry the state of the row it showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        var holder: ViewHolder? = null

        var headerWord: String? = null
        if (convertView == null) {
            holder = ViewHolder()
            view = inflater.inflate(R.layout.list_index, null)
            holder.tv_header_word = view.findViewById<View>(R.id.tv_header_word) as TextView
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        //显示headerWord
        headerWord = list.get(position).getHeaderWord()
        holder.tv_header_word!!.text = headerWord
        //根据headerWord，确定是否需要隐藏
        if (position == 0) {
            holder.tv_header_word!!.visibility = View.VISIBLE
        } else if (headerWord == list.get(position - 1).getHeaderWord()) {
            holder.tv_header_word!!.visibility = View.GONE
        } else {
            holder.tv_header_word!!.visibility = View.VISIBLE
        }
        return view
    }

    /**
     * Only the reference is swapped, and the ListView redraws only after notifyDataSetChanged is
     * called on this adapter.
     */
    public fun setList(newList: MutableList<SectionListData>) {
        this.list = newList
    }
}
