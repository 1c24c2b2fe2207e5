/*
 * Turns an error response body into an ErrorResponse. HTTP 502 always maps to a fixed user-facing
 * message without reading the body. Any other code is parsed from JSON with Gson, and its code and
 * message are appended to errorLog.
 */
package app.helpers

import com.google.gson.Gson
import cz.mitabex.innosvet.api.Response.ErrorResponse

object ErrorLogger {
    val errorLog: ArrayList<String> = arrayListOf()

    fun parseError(json: String, code: Int): ErrorResponse? {
        try {
            if (code == 502) {
                return ErrorResponse.fromHttpCode("Při ověření bezpečnosti vašeho připojení jsme identifikovali nižší úroveň zabezpečení. \n" +
                        "\n" +
                        "Pro otevření aplikace innosvět se přepněte na data od svého poskytovatele mobilních služeb nebo na jiného poskytovatele internetového připojení (ISP).", code)
            }
            val error = Gson().fromJson(json, ErrorResponse::class.java) as ErrorResponse
            errorLog.add("${error.errorCode}: ${error.errorMessage}")
            return error
        } catch (e: Exception) {
            // Parse failures end here and return null, including an empty body, for which Gson
            // yields null and the cast then throws. Callers must handle the missing error.
            return null
        }
    }
}
