/*
 * Sends a conditions request built from the partner to the API, emitting loading first and then
 * the response as success; any exception while building or sending becomes an error state.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.SetConditionsRequest
import cz.mitabex.innosvet.api.Response.ConditionsResponse

suspend fun LiveDataScope<Resource<ConditionsResponse>>.setElkoConditionsBlock(partner: String){
    emit(Resource.loading())
    try {
        val service = Api.get()
        val request = SetConditionsRequest(partner)
        val response = service.setElkoTermsAndCondition(request)

        emit(Resource.success(response))
    } catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
