/*
 * Requests received payments matching any account ID in the group, emitting loading, then success
 * with the response or error with the exception.
 */
package repository

import androidx.lifecycle.LiveDataScope
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.ReceivedPaymentsResponse

suspend fun LiveDataScope<Resource<ReceivedPaymentsResponse>>.GetReceivedPaymentsContinuation(accountGroup: AccountGroup) {
    try {
        emit(Resource.loading(data = null))

        var filter = "("

        for(account in accountGroup.accountsList) filter += "GPART eq '${account.AccountID}' or "
        // strip the trailing " or "
        if(filter.length > 1) filter = filter.substring(0,filter.length-4)
        filter += ")"

        val response = Api.get().getReceivedPayments(filter)

        emit(Resource.success(data = response))
    }catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
