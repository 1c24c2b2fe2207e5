/*
 * Models a list response of DunningData entries, each holding strings, flags and two nested result
 * sets, and adds a computed total of ZZDUNU2 over the entries whose ZZXDUNL flag is set.
 */
package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class DunningDataResponse : BaseResponse<DunningDataResponse.DunningData>(){
    /**
     * Recomputed on every read and returned as a Float string, so an empty list gives "0.0".
     * Entries flagged with "100.5", unflagged with "50" and flagged with "20" give "120.5". It
     * throws if getResults() is null, or if any flagged ZZDUNU2 is null or not numeric.
     */
    val allActiveZZDUNU2: String
        get() {
            var amount = 0f
            for (data in getResults()!!) {
                if (data.ZZXDUNL) {
                    // Unflagged entries are skipped before parsing, so their ZZDUNU2 may be null
                    // or non-numeric.
                    amount += data.ZZDUNU2!!.toFloat()
                }
            }
            return amount.toString()
        }

    class DunningData : Serializable {
        var AUSDT: String? = null
        var OWBANKL: String? = null
        var OWBANKN: String? = null
        var PGW_ACTIVE: Boolean = false
        var SMTPADR: String? = null
        var TELNRLG: String? = null
        var ZZARCHF: String? = null
        var ZZDUNHU: String? = null
        var ZZDUNHW: String? = null
        var ZZDUNKEY: String? = null
        var ZZDUNO2: String? = null
        var ZZDUNPU: String? = null
        var ZZDUNU2: String? = null
        var ZZVARS: String? = null
        var ZZXDUNL: Boolean = false
        var ZDunningDataWebaSet: ZDunningDataWebaSet? = null
        var ZDunningDataWebpSet: ZDunningDataWebpSet? = null
    }
    class ZDunningDataWebaSet : Serializable {
        var results: List<ZDunningDataWeba>? = null
    }
    class ZDunningDataWeba : Serializable {
        var ZZKINFT: String? = null
        var ZZKNFPR: String? = null
    }
    class ZDunningDataWebpSet: Serializable {
        var results: List<ZDunningDataWebp>? = null
    }
    class ZDunningDataWebp : Serializable {
        var CASPO: String? = null
        var FAEDN: String? = null
        var MBETM: String? = null
        var ZZDUNTFT: String? = null
        var ZZDUNU2: String? = null
        var ZZDUNVS: String? = null
    }
}
