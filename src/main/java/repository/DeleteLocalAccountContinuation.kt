/*
 * Follows the same loading, success, error sequence, but calls the API's local-account deletion
 * with the user's preferred_username attribute in the request.
 */
package repository

import androidx.lifecycle.LiveDataScope
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.DeleteLocalAccountRequest
import cz.mitabex.innosvet.api.Response.ConditionsResponse

suspend fun LiveDataScope<Resource<ConditionsResponse>>.DeleteLocalAccountContinuation() {
    try {
        emit(Resource.loading(data = null))

        val userMobile = AWSMobileClient.getInstance()
        val userAttributes = userMobile.userAttributes

        val userEmail = userAttributes["preferred_username"]!!

        // Any failure here or at the !! above skips the success emission and is emitted through
        // Resource.error instead.
        val response = Api.get().deleteLocalAccount(DeleteLocalAccountRequest(userEmail))

        emit(Resource.success(data = response))
    }catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
