/*
 * Holds a service error as a code plus a localized message. It can also be built locally from an
 * HTTP status.
 */
package cz.mitabex.innosvet.api.Response

class ErrorResponse {
    var error: Error? = null

    /**
     * Throws if error is null.
     */
    val errorCode: String?
        get() = error!!.code

    /**
     * Throws if error or its message is null.
     */
    val errorMessage: String?
        get() = error!!.message!!.value

    class Error {
        var code: String? = null
        var message: Message? = null
    }

    class Message {
        var lang: String? = null
        var value: String? = null
    }

    companion object {

        /**
         * Turns an HTTP failure into the same shape: 404 becomes code "http404", the message goes
         * into value, and lang stays null.
         */
        fun fromHttpCode(message: String, code: Int): ErrorResponse {
            val errorResponse = ErrorResponse()
            val error = Error()
            error.code = "http$code"
            val errorMessage = Message()
            errorMessage.value = message
            error.message = errorMessage
            errorResponse.error = error
            return errorResponse
        }
    }
}
