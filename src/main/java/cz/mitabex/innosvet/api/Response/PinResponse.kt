/*
 * Serializable record with a recipient, a session id and partner and contract identifiers, all
 * nullable strings. SendPinResponseResponse carries it as its single item.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class PinResponse : Serializable {
    var RECIPIENT: String? = null
    var SESSION_ID: String? = null
    var BUSINESS_PARTNER: String? = null
    var ISU_CONTRACT: String? = null
    var VARIABLE_SYMBOL: String? = null
    var TAXNUM: String? = null
    var STATUS: String? = null
    var POD: String? = null
}
