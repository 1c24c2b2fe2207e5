/*
 * Asks the API to delete the signed-in user's account, emitting loading first, then success with
 * the response or error with any caught exception.
 */
package repository

import androidx.lifecycle.LiveDataScope
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.DeleteAccountRequest
import cz.mitabex.innosvet.api.Response.ConditionsResponse

suspend fun LiveDataScope<Resource<ConditionsResponse>>.DeleteAccountContinuation() {
    try {
        emit(Resource.loading(data = null))

        val userMobile = AWSMobileClient.getInstance()
        val userAttributes = userMobile.userAttributes

        // A missing attribute makes !! throw, which the catch turns into an error emission.
        val userEmail = userAttributes["preferred_username"]!!

        val response = Api.get().deleteAccount(DeleteAccountRequest(userEmail))

        emit(Resource.success(data = response))
    }catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
