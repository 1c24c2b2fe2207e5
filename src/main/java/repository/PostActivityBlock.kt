/*
 * Sends a ready-made CreateActivityRequest and streams the returned upload token into a LiveData
 * scope as a loading resource, then a success or error resource.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Response.UploadTokenResponse

internal suspend fun LiveDataScope<Resource<UploadTokenResponse>>.postActivityBlock(request: CreateActivityRequest) {
    try {
        emit(Resource.loading())
        val service = Api.get()
        // The request is passed through unchanged.
        val response = service.postActivity(request)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
