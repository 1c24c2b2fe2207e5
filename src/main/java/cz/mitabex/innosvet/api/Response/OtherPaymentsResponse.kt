/*
 * Models one kind of payment list from the API. BaseResponse is parameterised with OtherPayment,
 * whose plain nullable fields are filled from the response, plus two nested detail sets that each
 * wrap a results list. The only computed value is ZZAUGTP, which reads from the first entry of the
 * Asgl detail set instead of its own backing field. All the classes are Serializable so the items
 * can be passed on as serialized objects.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class OtherPaymentsResponse : BaseResponse<OtherPaymentsResponse.OtherPayment>() {
    class OtherPayment : Serializable {
        var STATUS: String? = null
        var PYMET: String? = null
        var ZZVARS: String? = null
        var PGW_ACTIVE: Boolean = false
        var FAEDN: String? = null
        var GBETW: String? = null
        var HTEXT: String? = null
        var ARCHIVE_EXIST: String? = null
        var ARCHIVE_DOC_TYPE: String? = null
        var ARCHIVE_DOC_KEY: String? = null
        var ARCHIVE_DOC_KEY_SK: String? = null
        var BANKL_OWN: String? = null
        var BANKN_OWN: String? = null
        var ISSUE_DATE: String? = null
        var OBETW: String? = null
        var VSTELLE: String? = null
        var SPARTE: String? = null

        var ZReceivableAsglDetailSet: ZReceivableAsglDetailSet? = null
        var ZReceivableClitDetailSet: ZReceivableClitDetailSet? = null

        /**
         * The getter ignores the stored value, so an assignment is never read back. It returns the
         * first Asgl detail's ZZAUGTP, or an empty string when the set is absent or its results
         * list is empty.
         */
        var ZZAUGTP: String? = ""
            get() {
                if (ZReceivableAsglDetailSet != null && !ZReceivableAsglDetailSet!!.results!!.isEmpty()) {
                    return ZReceivableAsglDetailSet!!.results!![0].ZZAUGTP!!
                }
                return ""
            }
    }

    class ZReceivableClitDetailSet : Serializable {
        var results: List<ZReceivableClit>? = null
    }

    class ZReceivableClit : Serializable {
        var TEXT: String? = null
        var BETRW: String? = null
        var FAEDN: String? = null
    }

    class ZReceivableAsglDetailSet : Serializable {
        var results: List<ZReceivableAsglDetail>? = null
    }

    class ZReceivableAsglDetail : Serializable {
        var ZZAUGTP: String? = null
    }
}
