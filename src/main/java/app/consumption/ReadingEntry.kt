/*
 * Holds one meter reading point. value and initialValue both start from the constructor value,
 * while consumption and the status flags start off and are set by callers. dayOfYear is derived
 * once from timestamp.
 */
package app.consumption

import cz.mitabex.innosvet.data.Reading
import java.io.Serializable
import java.util.Calendar

class ReadingEntry(value: Float, label: String?, val timestamp: Long) : Serializable {

    var consumption: Float = 0f
    var isEstimated: Boolean = false
    var isCorrected: Boolean = false
    var isPending: Boolean = false
    var initialValue: Float = value
    var note: String? = null
    var reading: Reading? = null
    var value: Float = value
    val label: String? = label
    val dayOfYear: Int

    init {
        // Calendar.getInstance uses the default time zone, so timestamps near midnight can map to
        // different days on different devices.
        Calendar.getInstance().also {
            it.timeInMillis = timestamp
        }.let {
            dayOfYear = it.get(Calendar.DAY_OF_YEAR)
        }
    }

    companion object {

    }

}
