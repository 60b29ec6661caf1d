/*
 * Holds a filter code together with a list of calendar beans, and treats two instances as equal
 * when their filter codes match and their lists have the same length with equal elements at every
 * index; the constants below are the filter codes.
 */
package cn.com.talletia.zmail.lib.calendar

data class CalendarData(val filterType: Int, val datas: List<CalendarBean>) {

    // 按顺序逐个比较列表中的元素
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (CalendarData::class.java != other?.javaClass) return false
        other as CalendarData
        if (filterType != other.filterType) return false
        if (datas == null && other.datas == null) return true
        if (datas != null && other.datas == null) return false
        if (datas == null && other.datas != null) return false
        // Differing sizes return false here, so the index loop below stays within both lists; two
        // empty lists with the same filter code are equal.
        if (datas.size != other.datas.size) return false
        for (i in 0 until datas.size) {
            if (datas[i] != other.datas[i]) return false
        }
        return true
    }
}

//事件列表过滤
const val EVENT_FILTER_ALL = 6401
const val EVENT_FILTER_HANDLED = 6402
const val EVENT_FILTER_UNHANDLE = 6403
