/*
 * Specializes BaseResponse with the nested PremSet element type. PremSet is a Serializable record
 * of three publicly writable nullable strings: VERTRAG, ANLAGE and SPARTE.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class ZPremSetResponse : BaseResponse<ZPremSetResponse.PremSet>() {
    class PremSet : Serializable {
        var VERTRAG: String? = null
        var ANLAGE: String? = null
        var SPARTE: String? = null
    }
}
