/*
 * Builds one supply point's reading history either from backend sensor-mix rows or from stored
 * local readings. Both factories feed every row through add(), which files it under its month key.
 * add() merges rows of the same timestamp and label into one ReadingEntry and updates the earliest
 * entry as rows arrive. monthCount measures from that entry to the now fixed at construction.
 */
package app.consumption

import app.helpers.DateUtils2
import cz.mitabex.innosvet.api.Response.SensorMixSet
import cz.mitabex.innosvet.api.Response.SensorMixSetResponse
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import java.io.Serializable
import java.util.Calendar

/**
 * Meter readings of one supply point grouped by month under "<zero-based month>_<year>" keys. Rows
 * of one date and reading type make one entry: the VT state goes into initialValue, the NT state
 * into consumption, and value is their sum.
 */
class ConsumptionDetails private constructor(private val now: Long, private val dualTariff: Boolean) : Serializable {

    /**
     * LinkedHashMap keeps months in the order their first row arrived, and getReadingsByMonth()
     * hands them out in that order.
     */
    private val readingsByMonth = LinkedHashMap<String, MutableList<ReadingEntry>>()

    /** The earliest reading, or null when there is none. */
    var startReading: ReadingEntry? = null
        private set

    /** Months from the earliest reading's month to the month of now, both counted; 0 without readings. */
    val monthCount: Int get() = startReading?.let { DateUtils2.monthsBetween(it.timestamp, now) + 1 } ?: 0

    fun getReadingsByMonth(): Map<String, MutableList<ReadingEntry>> = readingsByMonth

    /**
     * Scans every month's entries and returns null when there are none.
     */
    fun getLatestReading() = readingsByMonth.values.flatten().maxByOrNull { it.timestamp }

    /** The first reading taken on the calendar day of date. */
    fun readingForDate(date: Long) = readingsByMonth.values.flatten().firstOrNull { DateUtils2.isSameDay(it.timestamp, date) }

    fun hasTwoTariffs() = dualTariff

    private fun add(timestamp: Long, label: String?, state: Float, isNt: Boolean): ReadingEntry {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        // Calendar.MONTH is zero-based, so a March reading is filed under "2_" followed by its
        // year.
        val month = readingsByMonth.getOrPut("${calendar[Calendar.MONTH]}_${calendar[Calendar.YEAR]}") { ArrayList() }
        // If findPoint returns an entry for this month, timestamp and label, that entry is reused.
        // Otherwise a new entry with value 0 is appended, so the VT and NT rows of one reading can
        // fill a single entry.
        val entry = ConsumptionHistory.findPoint(month, timestamp, label) ?: ReadingEntry(0f, label, timestamp).also { month.add(it) }
        if (isNt) entry.consumption = state else entry.initialValue = state
        // The sum is recomputed on every add. After VT 1200 and NT 300 the value is 1500,
        // whichever row came first.
        entry.value = entry.initialValue + entry.consumption
        // Only a strictly earlier timestamp replaces the start, so among equal timestamps the
        // first entry added stays.
        if (startReading == null || timestamp < startReading!!.timestamp) startReading = entry
        return entry
    }

    companion object {
        fun fromSensorMix(response: SensorMixSetResponse?, now: Long): ConsumptionDetails {
            val rows = response?.getResults().orEmpty()
            // The tariff mode is decided once from all rows: a single NT row makes the details
            // dual-tariff.
            val details = ConsumptionDetails(now, rows.any { it.ZWART == SensorMixSet.ZWART_NT })
            for (row in rows) {
                val isNt = row.ZWART == SensorMixSet.ZWART_NT
                val entry = details.add(row.timeStampValue, row.ABLTYP, row.ZWSTAND!!.toFloat(), isNt)
                entry.isEstimated = row.SCHAEKZ
                entry.isPending = row.ACTIVATION
                entry.isCorrected = row.ABLTYP == SensorMixSet.TYPE_INTERPOL
                // a sensor reading also shows the day's consumption of its main (VT) register
                if (row.isSensor && !isNt) entry.note = row.VERBR
            }
            return details
        }

        /** Local readings are customer readings ("Z") and keep their stored Reading. */
        fun forSupplyPoint(supplyPoint: SupplyPoint): ConsumptionDetails {
            val details = ConsumptionDetails(System.currentTimeMillis(), supplyPoint.isHasNT)
            for (reading in Reading.getForSupplyPoint(supplyPoint)) {
                // Each stored Reading adds its VT value and then its NT value with the same date
                // and label, so both calls address one entry.
                details.add(reading.date, "Z", reading.value, false)
                // The Reading is attached to the entry returned by the NT call.
                details.add(reading.date, "Z", reading.valueNT, true).reading = reading
            }
            return details
        }
    }
}
