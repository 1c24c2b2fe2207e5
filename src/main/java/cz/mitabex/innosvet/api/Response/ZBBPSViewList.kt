/*
 * Serializable record of uppercase string and boolean fields, plus a nested ZBBPSViewListItmSet of
 * line items. Amounts and dates stay strings, so any parsing is left to the caller.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class ZBBPSViewList : Serializable {
    /**
     * The only lowercase field, defaulting to 0, kept apart from the uppercase data fields.
     */
    var sort: Int = 0

    var VERTRAG: String? = null
    var ZZVARS: String? = null
    var WAERS: String? = null
    var XFAEL: Boolean = false
    var FAEDN: String? = null
    var XPYOR: String? = null
    /**
     * The items sit under results inside this wrapper, so either level can be null.
     */
    var ZBBPSViewListItmSet: ZBBPSViewListItmSet? = null
    var XMAHN: Boolean = false
    var OBETW: String? = null
    var BETRW_UT: String? = null
    var CALLER: String? = null
    var PREDPL: Boolean = false
    var PAYED: Boolean = false
    var PAYED_PART: Boolean = false
    var EDITABLE: Boolean = false
    var BETRW_TOT: String? = null
    var BETRW_NO_UT: String? = null
    var PAYDT: String? = null
    var STATUS: String? = null
    var FAEL_INT_CODE: String? = null
}
