/*
 * Has the same fields as ZContractDevice, except that GERAET replaces EXT_UI and PREMISE. All of
 * them are read-only outside the class and null until set.
 */
package cz.mitabex.innosvet.api.Response

class ZContractDeviceGeraet {

    var GERAET: String? = null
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
