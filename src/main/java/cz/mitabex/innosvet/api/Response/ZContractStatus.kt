/*
 * Read-only status record made of STATUS_ID, STATUS_TEXT and DATUM, each a nullable string.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep

@Keep
class ZContractStatus {
    var STATUS_ID: String? = null
        private set
    var STATUS_TEXT: String? = null
        private set
    var DATUM: String? = null
        private set
}
