/*
 * Read-only NAME and DESCRIPTION pair with a derived title.
 */
package cz.mitabex.innosvet.api.Response

import android.text.TextUtils
import androidx.annotation.Keep

@Keep
class ZContractDSL {
    var NAME: String? = null
        private set
    var DESCRIPTION: String? = null
        private set
    /**
     * Gives DESCRIPTION when it is non-null and non-empty, otherwise NAME. If NAME is null in that
     * case, the !! throws.
     */
    val title: String
        get() = if (!TextUtils.isEmpty(DESCRIPTION)) {
            DESCRIPTION!!
        } else NAME!!
}
