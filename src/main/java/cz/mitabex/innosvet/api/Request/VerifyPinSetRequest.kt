/*
 * Holds a session ID and auth code for a request; APPLICATION defaults to "IWEL".
 */
package cz.mitabex.innosvet.api.Request

class VerifyPinSetRequest(

    var SESSION_ID: String?,

    var AUTH_CODE: String?,

    var APPLICATION: String? = "IWEL"
)
