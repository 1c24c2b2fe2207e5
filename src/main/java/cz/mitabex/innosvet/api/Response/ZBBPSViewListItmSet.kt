/*
 * Wraps ZBBPSViewListItm entries under results, which stays null when absent.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class ZBBPSViewListItmSet : Serializable {
    var results: List<ZBBPSViewListItm>? = null
}
