package cn.com.talletia.zmail.lib.calendar

/**
 * One calendar event of a [CalendarData] list.
 */
data class CalendarBean(val id: String, val title: String, val startTime: Long, val endTime: Long)
