/*
 * A serializable billing record whose fields all default to null. Every field is a string except
 * ZBBPSViewListSet, which is a nested set type.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class BillingView : Serializable {

    var ABSZYK: String? = null

    var ABSZYKV: String? = null

    var BANKL: String? = null

    var BANKN: String? = null

    var BANKL_CUST: String? = null

    var BANKN_CUST: String? = null

    var IBAN: String? = null

    var BBP_BETRW_OLD: String? = null

    var BBP_BETRW_ORG: String? = null

    var BBP_NO_MOD: String? = null

    var BBP_NO_MOD_MSG: String? = null

    /**
     * The max and min limits are stored as strings, so comparing them or checking a value against
     * them needs parsing first.
     */
    var NEW_BBP_BETRW_MAX: String? = null
    var NEW_BBP_BETRW_MIN: String? = null
    var NEW_BBP_DATUM: String? = null

    var PREDPL_BETRW_DISC: String? = null

    var PYMET: String? = null

    var SWIFT: String? = null

    var WAERS: String? = null

    var CALLER: String? = null

    var VERTRAG: String? = null

    var ZBBPSViewListSet: ZBBPSViewListSet? = null
}
