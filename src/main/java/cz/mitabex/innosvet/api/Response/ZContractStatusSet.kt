/*
 * Wraps a read-only, nullable list of ZContractStatus results.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep

@Keep
class ZContractStatusSet {
    var results: List<ZContractStatus>? = null
        private set
}
