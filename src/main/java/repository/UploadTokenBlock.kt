/*
 * Posts the token with a fixed version string and emits whether the API reports that version as
 * supported, with no loading state.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.TokenRequest

suspend fun LiveDataScope<Boolean>.uploadTokenBlock(token: String) {
    try {
        val service =  Api.get()
        val request = TokenRequest(token, "2.2.9")
        val response = service.postToken(request)
        emit(response.isVersionSupported)
    } catch (exception: Exception) {
        // Any exception emits true, so a failed call reads the same as a supported version.
        emit(true)
    }
}
