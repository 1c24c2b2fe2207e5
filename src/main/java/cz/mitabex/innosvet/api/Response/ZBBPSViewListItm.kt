/*
 * Serializable line item whose eight fields are all nullable strings, left unparsed for the
 * caller.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class ZBBPSViewListItm : Serializable {

    var TEXT: String? = null
    var BETRW: String? = null
    var WAERS: String? = null
    var FAEDN: String? = null
    var VERTRAG: String? = null
    var CALLER: String? = null
    var BETRW_UT: String? = null
    var BETRW_TOT: String? = null
}
