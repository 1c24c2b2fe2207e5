/*
 * Posts an acceptance of conditions and streams the returned account into a LiveData scope as a
 * loading resource, then a success or error resource.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.AcceptConditionsRequest
import cz.mitabex.innosvet.api.Response.AccountResponse

internal suspend fun LiveDataScope<Resource<AccountResponse>>.postAcceptConditionsBlock() {
    try {
        emit(Resource.loading())
        val service = Api.get()
        // The request is built with no arguments, so callers supply nothing.
        val response = service.postAcceptConditions(AcceptConditionsRequest())
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
