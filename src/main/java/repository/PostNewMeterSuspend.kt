/*
 * Posts a new meter request and emits loading, then success or error depending on the raw Retrofit
 * response.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.ApiService
import cz.mitabex.innosvet.api.Request.NewMeterRequest
import retrofit2.HttpException
import retrofit2.Response

suspend fun LiveDataScope<Resource<Response<*>>>.postNewMeterSuspend(
    newMeterRequest: NewMeterRequest
) {
    emit(Resource.loading(null))
    try {
        val api: ApiService = Api.get()
        val data: Response<*> = api.postNewMeter(newMeterRequest)
        // A non-2xx reply does not throw here, so it is wrapped in HttpException to reach
        // observers as an error, like thrown failures.
        if (data.isSuccessful) {
            emit(Resource.success(data))
        } else {
            emit(Resource.error<Response<*>>(HttpException(data)))
        }
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
