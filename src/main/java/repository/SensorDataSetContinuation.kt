/*
 * Loads the sensor data set for one local number, emitting loading, then success with the API
 * response or error with any exception thrown.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.SensorDataResponse

suspend fun LiveDataScope<Resource<SensorDataResponse>>.SensorDataSetContinuation(localNumber: String) {
    try {
        emit(Resource.loading(data = null))

        val response = Api.get().getSensorDataSet(localNumber)

        emit(Resource.success(data = response))
    }catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
