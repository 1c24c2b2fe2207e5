/*
 * Only BP is required; TERMS_ID defaults to "ELKO" and VERSION to "V1".
 */
package cz.mitabex.innosvet.api.Request

class SetConditionsRequest constructor(
    var BP: String,
    var TERMS_ID: String = "ELKO",
    var VERSION: String = "V1"
) {

}
