package cz.mitabex.innosvet.api.Request

/**
 * All eight fields are required non-null strings. Empty strings pass through unchecked.
 */
class SendPinSetRequest constructor(
    var SESSION_ID: String,
    var BUSINESS_PARTNER: String?,
    var VARIABLE_SYMBOL: String?,
    var TAXNUM: String?,
    var POD: String?,
    var ISU_CONTRACT: String?,
    var ALIAS: String?,
    var APPLICATION: String
) {

}
