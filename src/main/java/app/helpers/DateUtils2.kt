/*
 * Stateless date helpers built on Calendar and epoch milliseconds, using the device's default time
 * zone. They count days and months between timestamps, compare calendar days, and parse three text
 * formats: "dd.MM.yyyy", ISO-like "yyyy-MM-ddTHH:mm[:ss]" with an optional one-digit hour, and the
 * "/Date(millis+offset)/" wrapper. Each call creates its own Calendar instances, so no state is
 * shared.
 */
package app.helpers

import java.util.Calendar

object DateUtils2 {

    /**
     * Returns number of days between two date points
     * @param startMillis timestamp
     * @param endMillis timestamp
     * @return Number of days between startMillis and endMillis
     */
    fun daysBetween(startMillis: Long, endMillis: Long): Int {
        var timestamp1 = startMillis
        var timestamp2 = endMillis
        // Swaps the two arguments so that their order does not matter and the result is never
        // negative.
        if (timestamp2 <= timestamp1) {
            val swap = timestamp1
            timestamp1 = timestamp2
            timestamp2 = swap
        }

        // Integer division counts only whole 24-hour spans, so 36 hours gives 1. Calendar days and
        // daylight-saving shifts are not considered.
        return ((timestamp2 - timestamp1) / 1000 / 60 / 60 / 24).toInt()
    }

    fun isSameDay(date1: Long, date2: Long): Boolean {
        val currDate = Calendar.getInstance()

        val objDate = Calendar.getInstance()
        objDate.timeInMillis = date1

        currDate.timeInMillis = date2

        // Year and day-of-year are read in the default time zone, so two instants can count as the
        // same day in one zone and as different days in another.
        val yearCompare = currDate.get(Calendar.YEAR) == objDate.get(Calendar.YEAR)
        val dayCompare = currDate.get(Calendar.DAY_OF_YEAR) == objDate.get(Calendar.DAY_OF_YEAR)

        return yearCompare && dayCompare

    }

    /**
     * @param millis timestamp
     * @return true if the day of month is greater than 15
     */
    fun isDayOfMonthAfter15(millis: Long): Boolean {
        val date = Calendar.getInstance()
        date.timeInMillis = millis
        // True from the 16th day of the month onward.
        return date.get(Calendar.DAY_OF_MONTH) > 15
    }

    /**
     * Returns number of months between two date points
     * @param startMillis timestamp
     * @param endMillis timestamp
     * @return Number of months between startMillis and endMillis
     */
    fun monthsBetween(startMillis: Long, endMillis: Long): Int {
        val start = Calendar.getInstance()
        start.timeInMillis = startMillis

        val end = Calendar.getInstance()
        end.timeInMillis = endMillis

        val year = end.get(Calendar.YEAR) - start.get(Calendar.YEAR)

        // Counts calendar month boundaries and ignores the day. Jan 31 to Feb 1 gives 1, and the
        // result is negative when end precedes start.
        return year * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH)
    }

    fun parseDottedDate(time: String?): Calendar {
        val cal = Calendar.getInstance()
        if (time == null) {
            // A null input returns the current time, with its time of day untouched.
            return cal
        }

        val y = time.trim { it <= ' ' }

        // Expects "dd.MM.yyyy" at fixed offsets; a shorter or non-numeric string throws.
        val year = y.substring(6, 10).toInt()
        val month = y.substring(3, 5).toInt() - 1
        val day = y.substring(0, 2).toInt()

        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, day)

        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        return cal
    }


    /**
     * Převede formát "2018-01-28T13:25:50" nebo "2018-01-28T1:25:50"  na calendar
     * @param time
     */
    fun parseIsoDateTime(time: String?): Calendar {
        val cal = Calendar.getInstance()
        if (time == null) {
            return cal
        }

        val y = time.trim { it <= ' ' }

        val year = y.substring(0, 4).toInt()
        val month = y.substring(5, 7).toInt() - 1
        val day = y.substring(8, 10).toInt()
        // Reads the two characters after "T". A colon among them means a one-digit hour. For
        // example, "T1:25:50" gives hh "1:", and then hours 1, minutes 25 and seconds 50.
        val hh: String = y.substring(11, 13)
        val hours: Int
        var minutes: Int
        val seconds: Int

        if (hh.contains(":")) {
            hours = y.substring(11, 12).toInt()
            minutes = y.substring(13, 15).toInt()
            seconds = y.substring(16, 18).toInt()
        } else {
            hours = y.substring(11, 13).toInt()
            minutes = y.substring(14, 16).toInt()
            // Seconds are optional: "2018-01-28T13:25" has length 16, so seconds become 0.
            seconds = if (y.length > 16) {
                y.substring(17, 19).toInt()
            } else {
                0
            }
        }

        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, day)

        cal.set(Calendar.HOUR_OF_DAY, hours)
        cal.set(Calendar.MINUTE, minutes)
        cal.set(Calendar.SECOND, seconds)
        cal.set(Calendar.MILLISECOND, 0)

        return cal
    }

    fun parseMillis(time: String?): Long {
        //  /Date(1495613053480+0200)/
        time?.substring(6, 19)?.toLong()?.let { return it }

        return 0
    }

    fun toMillis(time: String?) = parseMillis(time)


}
