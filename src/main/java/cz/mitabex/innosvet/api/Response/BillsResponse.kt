/*
 * Holds a bill response as nested serializable data classes. BillsData is the payload type passed
 * to BaseResponse and holds a nullable ZBillDetail. That detail holds a nullable
 * ZBillDetailAusglSet, which wraps a list of ZBillDetailAusgl entries. Every field is a mutable
 * var with a default, so instances can be filled property by property. firstAUGTP walks this chain
 * with safe calls, so a missing level at any depth gives null.
 */
package cz.mitabex.innosvet.api.Response

import util.ListUtils
import java.io.Serializable

/**
 * All nested classes implement Serializable too, because serializing a response walks into each
 * non-null nested object.
 */
class BillsResponse : BaseResponse<BillsResponse.BillsData>(), Serializable {

    class BillsData : Serializable {
        var OPBEL: String? = null
        var BEGABRPE: String? = null
        var ENDABRPE: String? = null

        var BLDAT: String? = null
        var CALLER: String? = null
        var VERTRAG: String? = null
        var WAERS: String? = null

        var OBETW: String? = null
        var CBETW: String? = null
        var BETRW_TOT: String? = null

        var FAEDN: String? = null
        var PREPL_NEDOPL: String? = null

        var AUGDT: String? = null
        /**
         * These flags are nullable yet default to false, so null appears only when it is assigned.
         */
        var XFAEL: Boolean? = false
        var XMAHN: Boolean? = false
        var PAYED: Boolean? = false
        var INV_TYPE: String? = null
        var ZZVARS: String? = null
        var ZZ_ADJREV: String? = null


        var IND_EDOX: Boolean? = false
        var ZBillDetail: ZBillDetail? = null

        var STOKZ: Boolean? = false
        var STATUS: String? = null

        fun firstAUGTP(): String? {
            // AUGTP is taken only when ZBillDetailAusglSet holds exactly one entry, otherwise null
            return ZBillDetail?.ZBillDetailAusglSet?.results?.takeIf {
                // Two entries give null rather than the first AUGTP, and an empty list gives null
                // as well.
                it.size == 1
            }?.let { ListUtils.firstItem(it) }?.AUGTP
        }
    }

    class ZBillDetail : Serializable {
        var OPBEL: String? = null
        var BLDAT: String? = null
        var VERTRAG: String? = null
        var WAERS: String? = null
        var CALLER: String? = null

        var STO_OPBEL: String? = null
        var BEGABRPE: String? = null
        var ENDABRPE: String? = null
        var OBETW: String? = null
        var BETRW_TOT: String? = null
        var RPNUM: String? = null
        var RBETW: String? = null
        var RBETH: String? = null
        var FAEDN: String? = null
        var PREPL_NEDOPL: String? = null
        var ZBillDetailAusglSet: ZBillDetailAusglSet? = null
        /**
         * Flags here are non-null Booleans, unlike the nullable ones in BillsData.
         */
        var IND_EDOX =
          false

        var ARCHIVED = false
        var PAYED = false
        var PGW_ACTIVE = false
        var XMAHN = false
        var XFAEL = false
        var STATUS: String? =
          null
        var INV_TYPE: String? = null
        var PYMET: String? = null
        var KURZ: String? = null
        var BANKN: String? = null
        var BANKN_CUST: String? = null
        var SWIFT: String? = null


        var IBAN: String? = null
        var BANKL: String? = null
        var BANKL_CUST: String? = null
        var ZZVARS: String? = null
        var ZZ_ADJREV: String? = null


    }


    class ZBillDetailAusglSet : Serializable {
        /**
         * A null or empty list makes firstAUGTP return null.
         */
        var results: List<ZBillDetailAusgl>? = null
    }

    class ZBillDetailAusgl : Serializable {
        var AUGTP: String? = null
        var AUGDT: String? = null
        var AUGBW: String? = null
        var ZAHLWEG_TXT: String? =
          null
    }
}
