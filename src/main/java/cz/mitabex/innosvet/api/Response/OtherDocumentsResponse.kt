package cz.mitabex.innosvet.api.Response

import java.io.Serializable

class OtherDocumentsResponse : BaseResponse<OtherDocumentsResponse.OtherDocument>() {

    /**
     * Entries are Serializable, and every field stays a raw string.
     */
    class OtherDocument: Serializable {
        var ZZVARS: String? = null
        var BETRZ: String? = null
        var CPUDT: String? = null
        var DOC_KEY: String? = null
        var DOC_TYPE: String? = null
        var SPART: String? = null
        var XBLNR: String? = null
    }
}
