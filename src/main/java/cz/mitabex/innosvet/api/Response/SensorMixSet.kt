/*
 * Holds one reading record whose ABLTYP is compared against the companion type codes.
 * timeStampValue turns the DATUM string into milliseconds with DateUtils2 and keeps the result in
 * timeStamp, so later reads skip parsing.
 */
package cz.mitabex.innosvet.api.Response

import app.helpers.DateUtils2
import java.io.Serializable

class SensorMixSet : Serializable {
    var timeStamp: Long = 0

    var ABLTYP: String? = null
    var SCHAEKZ: Boolean = false
    var DATUM: String? = null
    var VERBR: String? = null
    var ZWSTAND: String? = null
    var DIST_DISPATCHED: Boolean = false
    var ZWART: String? = null

    var ACTIVATION: Boolean = false

    /**
     * An exact, case-sensitive match, so a null or lowercase ABLTYP is not a sensor.
     */
    val isSensor: Boolean
        get() = ABLTYP == TYPE_SENSOR

    // Parsed from DATUM on first use and cached in timeStamp
    val timeStampValue: Long
        get() {
            // Zero marks an unparsed value, so a DATUM that parses to 0 or less is parsed again on
            // each read.
            if (timeStamp > 0) return timeStamp
            timeStamp = DateUtils2.parseMillis(DATUM)
            return timeStamp
        }

    companion object {
        const val TYPE_SENSOR = "S"
        const val TYPE_CUSTOMER = "Z"
        const val TYPE_DISTRIBUTOR = "D"

        const val ZWART_VT = "VT"
        const val ZWART_NT = "NT"
        const val TYPE_INTERPOL = "I"
    }
}
