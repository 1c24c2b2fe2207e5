/*
 * Token and Version are both required mutable strings.
 */
package cz.mitabex.innosvet.api.Request

class TokenRequest constructor(
    var Token: String,
    var Version: String
) {

}
