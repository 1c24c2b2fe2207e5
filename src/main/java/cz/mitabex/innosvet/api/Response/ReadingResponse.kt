/*
 * Wraps a single result d, and getWarning reads its MSG_WARNING.
 */
package cz.mitabex.innosvet.api.Response

class ReadingResponse {
    /**
     * This is an inner class, so each instance belongs to a ReadingResponse. It is separate from
     * the package-level Result.
     */
    inner class Result {
        var ContractID: String? = null
        var MSG_WARNING: String? = null
    }

    var d: Result? = null

    fun getWarning(): String? {
        return d!!.MSG_WARNING
    }
}
