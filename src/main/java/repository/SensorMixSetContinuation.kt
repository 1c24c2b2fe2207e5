/*
 * Loads the sensor mix set for a local number; observers see loading first, then either success
 * carrying the response or error carrying the caught exception.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.SensorMixSetResponse

suspend fun LiveDataScope<Resource<SensorMixSetResponse>>.SensorMixSetContinuation(localNumber: String) {
    try {
        emit(Resource.loading(data = null))

        val response = Api.get().getSensorMixSet(localNumber)

        emit(Resource.success(data = response))

    }catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
