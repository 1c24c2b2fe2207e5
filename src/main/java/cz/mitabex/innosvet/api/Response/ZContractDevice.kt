package cz.mitabex.innosvet.api.Response

/**
 * Every value may be null. Setters are private, so code outside this class only reads them.
 */
class ZContractDevice {

    var EXT_UI: String? = null
        private set
    var PREMISE: String? = null
        private set
    var DISTRIBUTOR_NAME: String? = null
        private set
    var DIST_RATE_TYPE: String? = null
        private set
    var GOUR_TEXT: String? = null
        private set
    var JISTIC_FAZE_TEXT: String? = null
        private set
    var TYP_TARIFU_TEXT: String? = null
        private set

}
