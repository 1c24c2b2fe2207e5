/*
 * Holds an outage window as ISO date-time strings and tells whether a hard or a soft outage is in
 * effect at this moment. Both checks share the start date_from and differ only in which end date
 * they parse.
 */
package cz.mitabex.innosvet.api.Response

import app.helpers.DateUtils2

class OutageResponse {
    /**
     * Datum zacatku odstavky
     */
    var date_from: String? = null

    /**
     * Datum konce tvrde odstavky
     */
    var date_to_hard: String? = null
    /**
     * Datum konce mekke odstavky
     */
    var date_to_soft: String? = null
    /**
     * Duvod odstavky
     */
    var reason: String? = null

    /**
     * probíhá nyní tvrdá odstavka?
     * @return bool
     */
    val isHardOutage: Boolean
        get() {
            // Any failure to parse, including a missing date, is caught and turns the check into
            // false instead of an exception.
            try {
                val startTime = DateUtils2.parseIsoDateTime(date_from).timeInMillis
                val endTime = DateUtils2.parseIsoDateTime(date_to_hard).timeInMillis
                val now = System.currentTimeMillis()
                // The window includes its start and excludes its end: for 10:00 to 12:00 the
                // result is true at exactly 10:00 and false at exactly 12:00.
                return startTime <= now && endTime > now
            } catch (e: Exception) {
                return false
            }
        }

    /**
     * probíhá nyní měkká odstavka?
     * @return bool
     */
    val isSoftOutage: Boolean
        get() {
            // Works like the hard check but ends at date_to_soft, so the two results differ
            // whenever the end dates differ.
            try {
                val startTime = DateUtils2.parseIsoDateTime(date_from).timeInMillis
                val endTime = DateUtils2.parseIsoDateTime(date_to_soft).timeInMillis
                val now = System.currentTimeMillis()
                return startTime <= now && endTime > now
            } catch (e: Exception) {
                return false
            }
        }
}
