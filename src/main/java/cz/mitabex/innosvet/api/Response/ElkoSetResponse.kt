/*
 * List response of Elko entries, each a type, a partner and a validity range kept as raw strings.
 */
package cz.mitabex.innosvet.api.Response

class ElkoSetResponse : BaseResponse<ElkoSetResponse.Elko>() {
    class Elko {
        var ElkoType: String? = null
        var Partner: String? = null
        var ValidDateFrom: String? = null
        var ValidDateTo: String? = null
    }
}
