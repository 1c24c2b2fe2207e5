/*
 * Loads the PIN set for the signed-in user by reading the preferred_username attribute from
 * AWSMobileClient and filtering the API query by that alias. It emits loading, then success or
 * error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.GetPinSetResponse

class PinSetFlow {
    suspend fun load(scope: LiveDataScope<Resource<GetPinSetResponse>>) {
        try {
            scope.emit(Resource.loading())
            val userAttributes = AWSMobileClient.getInstance().userAttributes
            // A missing attribute gives null, which the string template writes as the text null
            // inside the filter.
            val userId = userAttributes["preferred_username"]
            val filter = "(ALIAS eq '${userId}')"
            val service = Api.get()
            val result = service.getPinSet(filter = filter)
            scope.emit(Resource.success(data = result))
        } catch (e: Exception) {
            scope.emit(Resource.error(e))
        }
    }
}
