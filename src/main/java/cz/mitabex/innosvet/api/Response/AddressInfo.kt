/*
 * A serializable holder for one nullable ShortForm string.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class AddressInfo : Serializable {
    var ShortForm: String? = null
}
