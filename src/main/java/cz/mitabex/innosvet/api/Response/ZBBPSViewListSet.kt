/*
 * Serializable holder for a nullable, publicly writable list of ZBBPSViewList results.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class ZBBPSViewListSet : Serializable {
    var results: List<ZBBPSViewList>? = null
}
