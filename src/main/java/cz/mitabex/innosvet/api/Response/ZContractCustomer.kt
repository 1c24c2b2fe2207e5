/*
 * Read-only record of eight nullable CUST strings. Private setters mean values can only arrive
 * through the class itself or by reflection, and each one is null until then.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep

@Keep
class ZContractCustomer {
    var CUSTNAME: String? = null
        private set
    var CUSTADDRESS: String? = null
        private set
    var CUSTTEL1: String? = null
        private set
    var CUSTBIRTHDATE: String? = null
        private set
    var CUSTEMAIL: String? = null
        private set
    var CUSTIC: String? = null
        private set
    var CUSTNAME2: String? = null
        private set
    var CUSTNUMB: String? = null
        private set
}
