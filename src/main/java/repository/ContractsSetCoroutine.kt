/*
 * Emits loading, then the contract set fetched for a set ID as success, or any thrown exception as
 * an error, into the LiveData scope.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.ContractsSetResponse

suspend fun LiveDataScope<Resource<ContractsSetResponse>>.contractsSetCoroutine(setId: String) {
    try {
        emit(Resource.loading())
        val response = Api.get().getContractSet(setId)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
