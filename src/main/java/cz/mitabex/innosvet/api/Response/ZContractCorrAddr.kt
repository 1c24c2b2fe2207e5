/*
 * Holds eleven nullable strings prefixed COR for one record. Each property has a private setter,
 * so other code can only read it, and it stays null unless it is written from inside the class or
 * by reflection.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep

@Keep
class ZContractCorrAddr {
    var CORSTREETNUM: String? = null
        private set
    var CORSTRNUMBER: String? = null
        private set
    var CORPOSTALCODE: String? = null
        private set
    var CORCITYPART: String? = null
        private set
    var CORCITY: String? = null
        private set
    var CORSTREET: String? = null
        private set
    var CORMAIL_ODPK: String? = null
        private set
    var CORTEL_ODPK: String? = null
        private set
    var CORNAME: String? = null
        private set
    var CORADDRESSALL: String? = null
        private set
    var CORPARTNER_ODPK: String? = null
        private set
}
