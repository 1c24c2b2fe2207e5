/*
 * Specializes BaseResponse with the nested ZEvalAblPortal element type. The class adds no members
 * of its own, so any list handling comes from BaseResponse.
 */
package cz.mitabex.innosvet.api.Response

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class ZEvalAblPortalSetResponse : BaseResponse<ZEvalAblPortalSetResponse.ZEvalAblPortal>() {
    /**
     * Serializable bag of 33 nullable String properties. Unlike the private-setter classes nearby,
     * every property here has a public setter, so any caller may change it.
     */
    class ZEvalAblPortal : Serializable {
        var KOFIZ: String? = null
        var ABLESTYP: String? = null
        var VOR_ABL_EXISTS: String? = null
        var BEG_ABL_EXISTS: String? = null
        var VOR_ABL_ZWSTAND: String? = null
        var BEG_ABL_ZWSTAND: String? = null
        var ABLTYP: String? = null
        var PERIOD_OPENED: String? = null
        var BEG_ABL_OBLIG: String? = null
        var FAKTURIERT: String? = null
        var BEGABRPE: String? = null
        var DATUM: String? = null
        var TARIFART: String? = null
        var BEG_ABL_DATUM: String? = null
        var BEG_ABL_TYP: String? = null
        var PERIOD_BIS: String? = null
        var SPART: String? = null
        var POF_BILLING: String? = null
        var ZWSTAND: String? = null
        var VOR_ABL_DATUM: String? = null
        var PERIOD_GRUND: String? = null
        var GERAET: String? = null
        var PERIOD_AB: String? = null
        var ZWFAKT: String? = null
        var VERTRAG: String? = null
        var MR_EXISTS: String? = null
        var BEG_ABL_ZWSTAND_NT: String? = null
        var VOR_ABL_ZWSTAND_NT: String? = null
        var ZWSTAND_NT: String? = null
        var I24_ABL_TYP: String? = null
        var EXT_UI: String? = null
        var PARTNER: String? = null
        var CALLER: String? = null

        /**
         * Plain string equality against "40". KOFIZ "40" gives false, while "41", " 40" and null
         * all give true, since null != "40" holds in Kotlin.
         */
        val isMO: Boolean
            get() = KOFIZ != "40"
    }
}
