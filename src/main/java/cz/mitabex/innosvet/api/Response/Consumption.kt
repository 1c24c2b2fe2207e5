/*
 * Holds a deserialized consumption payload: top-level values kept as nullable strings plus nested
 * set wrappers, each wrapping a nullable results list of row objects. Read-only properties unwrap
 * those lists. Some use !!, so reading them requires the wrapper to be set, while others return
 * null when it is absent. Row classes that carry dates parse them to milliseconds on first request
 * through the shared parseDate helper and keep the value. Every class is Serializable, so the
 * whole tree can be serialized from the root.
 */
package cz.mitabex.innosvet.api.Response

import app.helpers.DateUtils2
import java.io.Serializable

class Consumption : Serializable {
    var BETRW_BBP_FAEL: String? = null
    var Begabrpe: String? = null
    var BetwrtBBP: String? = null
    var BetwrtBill: String? = null
    var BetwrtTotal: String? = null
    var Endabrpe: String? = null
    var HistAb: String? = null
    var VerbrTotal: String? = null
    var Waers: String? = null
    var ZConsumptionABLListSet: ConsumptionABLListSet? = null
    var ZConsumptionAddInfoSet: ConsumptionAddInfoSet? = null
    var ZConsumptionBBPMonthSet: ConsumptionMonthSet? = null
    var ZConsumptionBBPOldSet: ConsumptionBBPSet? = null
    var ZConsumptionBillMonthSet: ConsumptionMonthSet? = null
    var ZConsumptionDayActSet: ConsumptionDay? = null
    var ZConsumptionDayPrevSet: ConsumptionDay? = null
    var ZConsumptionInvoiceSet: ConsumptionInvoiceSet? = null

    /**
     * Throws NullPointerException when ZConsumptionABLListSet is null; a present wrapper with null
     * results yields null.
     */
    val consumptionABLListSetResult: List<ConsumptionABLListSetResult>? get() = ZConsumptionABLListSet!!.results

    /**
     * Safe-call variant: null when either the wrapper or its results list is missing.
     */
    val consumptionAddInfoSet: List<ConsumptionAddInfo>? get() = ZConsumptionAddInfoSet?.results

    /**
     * Same !! rule: needs ZConsumptionBillMonthSet to be set.
     */
    val consumptionBillMonthResults: List<ConsumptionMonthSetResult>? get() = ZConsumptionBillMonthSet!!.results

    /**
     * Exposes ZConsumptionBBPOldSet's rows under a different name; null when that wrapper is null.
     */
    val consumptionDeposits: List<ConsumptionBBP>? get() = ZConsumptionBBPOldSet?.results

    val consumptionInvoices: List<ConsumptionInvoice>? get() = ZConsumptionInvoiceSet?.results

    val consumptionBBPMonthResults: List<ConsumptionMonthSetResult>? get() = ZConsumptionBBPMonthSet!!.results

    /**
     * ZConsumptionDayActSet and ZConsumptionDayPrevSet both use ConsumptionDay, so current and
     * previous rows share one type; each getter needs its wrapper non-null.
     */
    val consumptionDayResults: List<ConsumptionDayResult>? get() = ZConsumptionDayActSet!!.results

    val consumptionDayPrevResults: List<ConsumptionDayResult>? get() = ZConsumptionDayPrevSet!!.results

    class ConsumptionABLListSet : Serializable {
        var results: List<ConsumptionABLListSetResult>? = null
    }

    class ConsumptionABLListSetResult : Serializable {
        var Date: String? = null
        var Zwart: String? = null
        var Zwstand: String? = null
        var Abltyp: String? = null
        /**
         * Cache for the parsed Date, where 0 means not parsed yet. It is public, so a positive
         * value set from outside is returned without parsing.
         */
        var timeStamp: Long = 0

        // Parses the date lazily and caches the result
        fun getTimeStampValue(): Long {
            // Only positive values count as cached: if parsing yields 0 or less, the next call
            // parses Date again.
            if (timeStamp > 0) {
                return timeStamp
            }
            // Date is passed as is, possibly null; parseDate decides the result.
            timeStamp = Consumption.parseDate(Date)
            return timeStamp

        }
    }

    class ConsumptionAddInfoSet : Serializable {
        var results: List<ConsumptionAddInfo>? = null
    }

    class ConsumptionAddInfo : Serializable {
        var BANK: String? = null
        var BBP_NO_MOD_MSG: String? = null
        var BBP_NO_MOD: Boolean = false
        var BBP_BETRW_ORG: Float = 0f
        var CALC_CONS_ART_EVAL: String? = null
        var CALC_CONS_EABL_DAYS: String? = null
        var HIST_AB: String? = null
        var NEW_BBP_BETRW_MAX: Float = 0f
        var NEW_BBP_BETRW_MIN: Float = 0f
        var NEW_BBP_DATUM: String? = null
    }

    class ConsumptionBBPListSet : Serializable

    class ConsumptionBBPSet : Serializable {
        var results: List<ConsumptionBBP>? = null
    }

    class ConsumptionBBP : Serializable {
        var FAEL_INT_CODE: String? = null
        var BETRW_TOT: String? = null
        var BETRW_UT: String? = null
        var BETRW_NO_UT: String? = null
        var LIST_NKMTY_TXT: String? = null
        var BLDAT: String? = null
        var FAEDN: String? = null
        var OBETW: String? = null
        var OPBEL: String? = null
        var ZZVARS: String? = null
        var ENDABRPE: String? = null
        var BEGABRPE: String? = null
        var ContractID: String? = null
        var sort: Int = 0
        var XFAEL: Boolean = false
        var PAYED_PART: Boolean = false
        var PAYED: Boolean = false
        var PREDPL: Boolean = false
    }

    class ConsumptionInvoiceSet : Serializable {
        var results: List<ConsumptionInvoice>? = null
    }

    class ConsumptionInvoice : Serializable {
        var BEGABRPE: String? = null
        var ENDABRPE: String? = null
        var OPBEL: String? = null
        var FAEDN: String? = null
        var BETRW_TOT: String? = null
        var ARCHIVED: Boolean = false
        var ContractID: String? = null
        var PAYED: Boolean = false
        var XFAEL: Boolean = false
        var ZZ_ADJREV: String? = null
        var sort: Int = 0
    }

    class ConsumptionMonthSet : Serializable {
        var results: List<ConsumptionMonthSetResult>? = null
    }

    class ConsumptionMonthSetResult : Serializable {
        var Ab: String? = null
        var Betrw: String? = null
        var Bis: String? = null
        var Herkunft: String? = null
        var Vertyp: String? = null
        /**
         * Separate caches for Ab and Bis, each filled independently by its own getter; private,
         * unlike the timeStamp fields of the other row classes.
         */
        private var abTimeStamp: Long = 0
        private var bisTimeStamp: Long = 0

        fun getFromTimeStamp(): Long {
            if (abTimeStamp > 0) {
                return abTimeStamp
            }
            abTimeStamp = parseDate(Ab)
            return abTimeStamp
        }

        fun getToTimeStamp(): Long {
            if (bisTimeStamp > 0) {
                return bisTimeStamp
            }
            bisTimeStamp = parseDate(Bis)
            return bisTimeStamp
        }
    }

    class ConsumptionDay : Serializable {
        var results: List<ConsumptionDayResult>? = null
    }

    class ConsumptionDayResult : Serializable {
        var Date: String? = null
        var VERBR_VT: String? = null
        var VERBR_NT: String? = null
        var Verbr: String? = null
        var Verbrtyp: String? = null
        var Vertyp: String? = null
        var timeStamp: Long = 0

        fun getTimeStampValue(): Long {
            // As with the other row classes, a result of 0 or less is not kept, so Date is
            // reparsed on every call.
            if (timeStamp > 0) {
                return timeStamp
            }
            timeStamp = parseDate(Date)
            return timeStamp
        }
    }

    companion object {

        /**
         * Single point through which every row class here converts date strings, delegating to
         * DateUtils2.parseMillis.
         */
        fun parseDate(date: String?): Long {
            return DateUtils2.parseMillis(date)
        }
    }
}
