/*
 * Fills the request's user and email fields from the signed-in user's attributes and posts it. It
 * emits loading, then success for a 2xx response or error otherwise.
 */
package repository

import androidx.lifecycle.LiveDataScope
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.UserRequestCollectionRequest
import retrofit2.HttpException

suspend fun LiveDataScope<Resource<Any?>>.postUserRequestCollectionCoroutine(request: UserRequestCollectionRequest) {
    try {
        emit(Resource.loading(null))

        val userInfo: Map<String, String> = AWSMobileClient.getInstance().userAttributes

        // This changes the caller's request object in place. A missing attribute sets its field to
        // null.
        request.ZZIwelcomeUser = userInfo["preferred_username"]
        request.EmailAddress = userInfo["email"]

        val response = Api.get().postUserRequestCollection(request)
        // Non-2xx replies are turned into an HttpException rather than thrown.
        if (response.isSuccessful)
            emit(Resource.success(response))
        else
            emit(Resource.error(HttpException(response)))

    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
