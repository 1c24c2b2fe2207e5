/*
 * Uploads a reading request and emits loading, then the whole Retrofit Response as success, so
 * callers read the HTTP status themselves; thrown exceptions become error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.UploadReadingRequest
import cz.mitabex.innosvet.api.Response.ReadingResponse
import retrofit2.Response

suspend fun LiveDataScope<Resource<Response<ReadingResponse>>>.uploadReadingSetBlock(request:UploadReadingRequest) {
    emit(Resource.loading())
    try {
        val service =  Api.get()
        val response = service.uploadReadingSet(request)
        emit(Resource.success(response))
    } catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
