/*
 * Specializes BaseResponse with the nested Meter element type. Meter is a Serializable record of
 * four publicly writable nullable strings: BIS, AB, METER_ID and ANLAGE.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class ZMeterHistorySetResponse : BaseResponse<ZMeterHistorySetResponse.Meter>() {
    class Meter : Serializable {
        var BIS: String? = null
        var AB: String? = null
        var METER_ID: String? = null
        var ANLAGE: String? = null
    }
}
