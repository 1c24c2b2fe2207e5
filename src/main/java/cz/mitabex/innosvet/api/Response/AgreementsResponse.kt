/*
 * Models a list response of Agreement records nested under d.results through BaseResponse. Each
 * agreement can hold an item set and a detail set, and each item can hold its own
 * ZInstPlnItemsClitSet. Every *Set class wraps a nullable results list, and every class is
 * Serializable, so the whole tree serializes together.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class AgreementsResponse : BaseResponse<AgreementsResponse.Agreement>() {

    class ZInstPlnDetailSet : Serializable {
        var results: List<ZInstPlnDetail>? = null
    }

    class ZInstPlnItemsSet : Serializable {
        var results: List<ZInstPlnItem>? = null
    }

    class ZInstPlnItemsClitSet : Serializable {
        var results: List<ZInstPlnItemsClit>? = null
    }

    /**
     * This is the element type getResults returns. Both nested sets may be null, and so may their
     * results lists, so check each level before reading.
     */
    class Agreement : Serializable {
        var HTEXT: String? = null
        var STATUS: String? = null
        var ZZVARS: String? = null
        var ZZSKUDT: String? = null
        var BETRW: String? = null
        var ZInstPlnItemsSet: ZInstPlnItemsSet? = null
        var ZInstPlnDetailSet: ZInstPlnDetailSet? = null
        var ARCHIVE_DOC_TYPE: String? = null
        var ARCHIVE_DOC_KEY: String? = null
        var ARCHIVE_EXIST: String? = null
    }

    /**
     * One entry inside an agreement's ZInstPlnItemsSet, with its own nested ZInstPlnItemsClitSet.
     */
    class ZInstPlnItem : Serializable {
        var FAEDN: String? = null
        var BANKL_OWN: String? = null
        var BANKN_OWN: String? = null
        var STATUS: String? = null
        var OBETW: String? = null
        var GBETW: String? = null
        var KEY_ZZVARS_INSTPLN: String? = null
        var ZInstPlnItemsClitSet: ZInstPlnItemsClitSet? = null
        var ARCHIVE_DOC_TYPE: String? = null
        var ARCHIVE_DOC_KEY: String? = null
        var ARCHIVE_EXIST: String? = null
        /**
         * This is the only non-string field here, and it stays 0 unless something assigns it.
         */
        var sort: Int = 0
    }

    class ZInstPlnItemsClit : Serializable {
        var BETRW: String? = null
        var TEXT: String? = null
        var FAEDN: String? = null
    }

    class ZInstPlnDetail : Serializable {
        var TEXT: String? = null
        var FAEDN: String? = null
        var BETRO: String? = null
        var ZZVARS: String? = null
    }
}
