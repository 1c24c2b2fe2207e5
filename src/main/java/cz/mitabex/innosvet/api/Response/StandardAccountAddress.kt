/*
 * Serializable holder for a single optional AddressInfo.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class StandardAccountAddress : Serializable {

    var AddressInfo: AddressInfo? = null
}
