/*
 * Wraps a single nullable URL string as the BaseResponse payload.
 */
package cz.mitabex.innosvet.api.Response

class ConditionsResponse : BaseResponse<ConditionsResponse.Conditions>() {
    class Conditions {
        var URL: String? = null
    }
}
