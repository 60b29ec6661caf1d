package cn.com.talletia.commons.datetime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A point in time (now by default) and its display forms.
 */
class Moment(val time: Date = Date()) {

    fun display() = Display()

    inner class Display {
        /** Date and time to the second, usable in a file name: yyyy-MM-dd_HHmmss. */
        fun readableSeconds(): String = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(time)
    }
}
