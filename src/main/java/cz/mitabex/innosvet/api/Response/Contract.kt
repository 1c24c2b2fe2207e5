/*
 * Models one contract or supply point for a list screen, either from API fields that the no-arg
 * constructor leaves null or built locally from a SupplyPoint. Getters derive a priority rank from
 * the three billing flags, a display title with fallbacks, a type code and a view type, while
 * isCommodity, isEl and isGas classify by SPARTE. Several getters use !! and throw when the field
 * they finally return or test is null.
 */
package cz.mitabex.innosvet.api.Response

import android.text.TextUtils
import cz.mitabex.innosvet.data.SupplyPoint
import java.io.Serializable
import app.items.ListItem

class Contract : ListItem, Serializable {
    var PARTNER_ID: String? = null
    var SERVICE_GROUP: String? = null
    var DESCRIPTION: String? = null
    var CONTRACT_ID: String? = null
    var VSTELLE: String? = null
    var VSTELLE_NAME: String? = null
    var ADDRESS: String? = null
    var SPARTE: String? = null
    var X_BILL_FAEL: Boolean? = null
    var X_BBP_FAEL: Boolean? = null
    var XMAHN: Boolean? = null
    var NUM_MAHN: String? = null
    var NUM_BILL_FAEL: String? = null
    var NUM_BBP_FAEL: String? = null
    var TOTAL_QUANTITY: String? = null
    var TOTAL_QUANTITY_UNIT: String? = null
    var ITEM_GUID: String? = null
    var STATUS: String? = null
    var STATUS_TEXT: String? = null
    var OTH_ZZNKMTY: String? = null
    var OTH_TEXT: String? = null
    var SENZOR_ACTIVE: Boolean? = null
    var sensorMixSet: List<SensorMixSet>? = null
    var consumption: Consumption? = null

    var localSupplyPoint: SupplyPoint? = null
    var isLocal: Boolean = false

    var hasBillingError: Boolean = false

    constructor()

    /**
     * Local entries set all three flags to false so getOrder never meets a null, and set isLocal
     * so getViewType returns 9 and isVisible returns true without any STATUS_TEXT. ITEM_GUID is
     * the id passed through toLong then toString, so an id of 7 becomes "7".
     */
    constructor(supplyPoint: SupplyPoint, isEl: Boolean) {
        DESCRIPTION = supplyPoint.name
        ADDRESS = supplyPoint.adressLine
        SPARTE = if (isEl) SPARTE_EL else SPARTE_GAS
        X_BILL_FAEL = false
        X_BBP_FAEL = false
        XMAHN = false

        isLocal = true
        localSupplyPoint = supplyPoint

        SENZOR_ACTIVE = false
        ITEM_GUID = supplyPoint.id.toLong().toString()
        STATUS = STATUS_ACTIVE
    }

    /**
     * Ranks by flags, with earlier checks winning: XMAHN true gives 1; X_BBP_FAEL and X_BILL_FAEL
     * both true gives 2; only X_BBP_FAEL gives 3; only X_BILL_FAEL gives 4; none gives 5. A flag
     * that is null when it gets checked throws.
     */
    fun getOrder(): Int {
        if (XMAHN!!) {
            return 1
        } else if (X_BBP_FAEL!!) {
            if (X_BILL_FAEL!!) {
                return 2
            }
        }

        if (X_BBP_FAEL!!) {
            return 3
        } else if (X_BILL_FAEL!!) {
            return 4
        } else {
            return 5
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an empty VSTELLE_NAME falls back to
     * DESCRIPTION, then to VSTELLE, which throws if null.
     */
    fun getTitle(): String {
        if (!TextUtils.isEmpty(VSTELLE_NAME)) {
            return VSTELLE_NAME!!
        } else if (!TextUtils.isEmpty(DESCRIPTION)) {
            return DESCRIPTION!!
        } else return VSTELLE!!
    }

    fun getNonCommodityTitle(): String {
        if (!TextUtils.isEmpty(OTH_TEXT)) {
            return OTH_TEXT!!
        } else return DESCRIPTION!!
    }

    /**
     * Entries without SPARTE report OTH_ZZNKMTY instead; if both are null this throws.
     */
    fun getType(): String {
        if (!TextUtils.isEmpty(SPARTE)) {
            return SPARTE!!
        } else return OTH_ZZNKMTY!!
    }

    /**
     * isLocal is tested first, so a local electricity entry still gets 9, not 1.
     */
    override fun getViewType(): Int {
        if (isLocal) {
            return 9
        } else if (isCommodity()) {
            return 1
        } else return 2
    }

    override fun getContractId(): String {
        return CONTRACT_ID!!
    }

    fun isCommodity(): Boolean {
        return isEl() || isGas()
    }

    fun isEl(): Boolean {
        return SPARTE_EL == SPARTE
    }

    fun isGas(): Boolean {
        // Either gas code, SPARTE_GAS or SPARTE_GAS0, counts as gas.
        return SPARTE_GAS == SPARTE || SPARTE_GAS0 == SPARTE
    }

    fun isVisible(): Boolean {
        var status = STATUS
        var statusText = STATUS_TEXT

        // A remote contract is hidden if STATUS or STATUS_TEXT is null or empty; local entries are
        // always visible.
        if ((status == null || status.isEmpty() || statusText == null || statusText.isEmpty()) && !isLocal) {
            return false
        }

        return true
    }

    companion object {

        const val STATUS_ACTIVE = "A"
        const val STATUS_B = "B"
        const val STATUS_DEACTIVATED = "D"
        const val STATUS_DEACTIVATING = "VD"
        const val STATUS_INACTIVATION = "V"
        const val STATUS_INACTIVATION_FAILED = "R"
        const val STATUS_INACTIVATION_WAITING = "Q"
        const val STATUS_LASTCALL = "L"

        const val SPARTE_EL = "E2"
        const val SPARTE_GAS = "O2"
        const val SPARTE_GAS0 = "02"

        const val GROUP_DET_LEAS = "DET_LEAS"
        const val GROUP_LED_LEAS = "LED_LEAS"
        const val ASSISTANCE = "ASSISTANCE"
        const val GROUP_SPZ = "SPZ"
        const val GROUP_INSURANCE = "INSURANCE"
        const val GROUP_SENSOR = "SENSOR"
    }
}
