/*
 * Wraps a read-only, nullable list of ZContractDeviceGeraet results.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep

@Keep
class ZContractDeviceGeraetSet {
    var results: List<ZContractDeviceGeraet>? = null
        private set
}
