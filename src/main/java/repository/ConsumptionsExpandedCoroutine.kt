/*
 * Emits loading, then the consumption data fetched for a contract ID as success, or any thrown
 * exception as an error, into the LiveData scope.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.ConsumptionResponse

suspend fun LiveDataScope<Resource<ConsumptionResponse>>.consumptionsExpandedCoroutine(contractId: String) {
    try {
        emit(Resource.loading())
        val response = Api.get().getConsumption(contractId)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
