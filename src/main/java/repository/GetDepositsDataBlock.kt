/*
 * Streams the deposit billing data for one id into a LiveData scope as a loading resource, then a
 * success or error resource.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.DepositBillingViewResponse

internal suspend fun LiveDataScope<Resource<DepositBillingViewResponse>>.getDepositsDataBlock(id: String) {
    try {
        emit(Resource.loading())
        val service = Api.get()
        // A failure here or in Api.get() is emitted as an error.
        val response = service.getDepositsData(id)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
