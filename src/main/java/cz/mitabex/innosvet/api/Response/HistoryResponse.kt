/*
 * List response of History entries holding totals and a call date, with the date parsed to millis
 * on demand.
 */
package cz.mitabex.innosvet.api.Response

import app.helpers.DateUtils2

class HistoryResponse : BaseResponse<HistoryResponse.History>() {

    class History {
        var BETRW_TOT: String? = null
        var VERBR_TOT: String? = null
        var CALL_DATUM: String? = null
        var date: Long = 0
        /**
         * Parses CALL_DATUM on the first read and caches it in date, where 0 means not yet parsed.
         * A parse result of 0 is therefore parsed again on every read.
         */
        val dateLong: Long
            get() {
                if (date == 0L) {
                    date = DateUtils2.parseMillis(CALL_DATUM)
                }
                return date
            }
    }
}
