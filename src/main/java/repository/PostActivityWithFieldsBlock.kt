/*
 * Builds an activity request from separate fields, posts it, and streams the upload token result
 * into a LiveData scope as resources.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Response.UploadTokenResponse

internal suspend fun LiveDataScope<Resource<UploadTokenResponse>>.postActivityWithFieldsBlock(
        type: String, description: String, subject: String, note: String?, dateFrom: String, dateTo: String) {
    try {
        emit(Resource.loading())
        // A null note is sent as an empty string, and the fifth argument stays null.
        val request = CreateActivityRequest(type, description, subject, note ?: "", null, dateFrom, dateTo)
        val service = Api.get()
        val response = service.postActivity(request)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
