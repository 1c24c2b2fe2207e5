package cz.mitabex.innosvet.api.Request

/**
 * SESSION_ID and APPLICATION are required; the other six may be null. Empty strings pass through unchecked.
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
