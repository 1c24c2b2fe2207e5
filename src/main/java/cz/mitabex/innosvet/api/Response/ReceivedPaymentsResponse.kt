/*
 * List response whose items are ReceivedPayment records, each a Serializable group of four
 * nullable strings.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class ReceivedPaymentsResponse : BaseResponse<ReceivedPaymentsResponse.ReceivedPayment>() {
    class ReceivedPayment : Serializable {
        var ZZVARS: String? = null
        var PAYDT: String? = null
        var BETRW: String? = null
        var HTEXT: String? = null
    }
}
