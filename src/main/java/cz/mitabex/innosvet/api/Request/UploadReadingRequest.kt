/*
 * Starts with every field null except ABLESART, which defaults to "IS", so callers must set the
 * rest themselves. The companion constants give named values to assign to CALLER.
 */
package cz.mitabex.innosvet.api.Request

class UploadReadingRequest{
    var CALLER: String? = null // V jakem rezimu: KOOBCE, OSJMFA, BEGABL, MO3112

    var VERTRAG: String? = null
    var ZWSTAND: String? = null
    var ZWSTAND_NT: String? = null
    var ZWFAKT: String? = null
    var ADAT: String? = null  //  Date
    var GERAET: String? = null
    var I24_ABL_TYP: String? = null
    var TEST: String? = null

    var ABLESART: String? = "IS"

    companion object {
        const val BEGABL = "BEGABL"
        const val OSJMFA = "OSJMFA"
        const val KOOBCE = "KOOBCE"
        const val MO3112 = "MO3112"
    }

}
