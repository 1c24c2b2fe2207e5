/*
 * Wraps a read-only, nullable list of ZContractDSL results.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep

@Keep
class ZContractDSLSet {
    var results: List<ZContractDSL>? = null
        private set
}
