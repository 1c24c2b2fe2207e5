/*
 * Emits loading, then the Elko record fetched by its ID, or any exception from the call as an
 * error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.ApiService
import cz.mitabex.innosvet.api.Response.ElkoResponse

suspend fun LiveDataScope<Resource<ElkoResponse>>.getElkoSuspend(
    elkoId: String,
) {
    emit(Resource.loading(null))
    // Api.get() sits inside the try, so its failures also become errors.
    try {
        val api: ApiService = Api.get()
        val data: ElkoResponse = api.getElko(
            elkoId
        )
        emit(Resource.success(data))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
